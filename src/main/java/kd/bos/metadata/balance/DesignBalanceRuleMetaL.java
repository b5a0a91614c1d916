package kd.bos.metadata.balance;

import kd.bos.dataentity.metadata.DbTable;

/**
 * The name row of a balance update rule's design row.
 */
@DbTable("T_BAL_UpdateRuleDesign_L")
public class DesignBalanceRuleMetaL {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
