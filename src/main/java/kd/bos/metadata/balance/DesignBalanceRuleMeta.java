/*
 * Row object for the T_BAL_UpdateRuleDesign table, filled by
 * BalanceUpdateRuleMetadata.buildDesignRow. Besides the rule's XML, it keeps the balance table and
 * source bill numbers as columns of their own, plus devType, masterId, isv and bizappId. Every
 * property is a string.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.metadata.DbColumn;
import kd.bos.dataentity.metadata.DbTable;

/**
 * The design row of a balance update rule; data is the rule's XML.
 */
@DbTable("T_BAL_UpdateRuleDesign")
public class DesignBalanceRuleMeta {

    private String id;
    private String number;
    private String devType;
    /**
     * Set from the rule metadata's master id, which that class's doc ties to extension rules whose
     * devType is "2".
     */
    private String masterId;
    private String isv;
    private String bizappId;
    private String balanceTableNumber;
    private String sourceEntityNumber;
    /**
     * The java.beans XML of the whole rule metadata, as written by BalanceUpdateRuleTemplate.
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

    /**
     * The annotation stores devType in the FType column instead of a column named after the
     * property.
     */
    @DbColumn("FType")
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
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
