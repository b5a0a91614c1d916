/*
 * Row object for T_BAL_BalanceInfo_L, holding a balance table's name. Its id equals the info row's
 * id, which links the two rows.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.metadata.DbTable;

/**
 * The name row of a balance table's info.
 */
@DbTable("T_BAL_BalanceInfo_L")
public class RuntimeBalanceInfoMetaL {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
