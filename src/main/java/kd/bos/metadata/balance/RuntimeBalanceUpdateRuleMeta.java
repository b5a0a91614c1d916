/*
 * Row object for t_bal_UpdateRule, the runtime copy of a balance update rule built by
 * BalanceUpdateRuleMetadata.buildRuntimeMetadata. It carries only the id, the number, the balance
 * table and source bill numbers, and the rule's XML. Unlike the design row, it has no devType,
 * masterId, isv or bizappId.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.metadata.DbTable;

/**
 * The runtime row of a balance update rule; data is the rule's XML.
 */
@DbTable("t_bal_UpdateRule")
public class RuntimeBalanceUpdateRuleMeta {

    private String id;
    private String number;
    private String balanceTableNumber;
    private String sourceEntityNumber;
    /**
     * The same XML that the design row's data gets.
     */
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
