/*
 * Row object for T_BAL_BalanceInfo, one row per balance table, filled by
 * BalanceEntity.buildBalanceInfoMeta from the entity's settings and field list. The id is the
 * entity metadata's id, and number is the balance entity's key. The table's name is kept apart, in
 * the RuntimeBalanceInfoMetaL row with the same id. That builder sets neither status nor
 * modifierId or modifyDate, so whoever saves the row must fill them.
 */
package kd.bos.metadata.balance;

import java.util.Date;

import kd.bos.dataentity.metadata.DbTable;

/**
 * The stored info of a balance table; fieldsXML maps each field's key to its column.
 */
@DbTable("T_BAL_BalanceInfo")
public class RuntimeBalanceInfoMeta {

    private String id;
    private String number;
    private String bizAppId;
    private String balanceType;
    private String tableName;
    /**
     * Not filled by the builder. The tests expect a status set on a saved row to survive a later
     * save of the same table.
     */
    private String sysStatus;
    private String custStatus;
    private String snapshotPolicy;
    private String updatePolicy;
    /**
     * JSON text despite its name, for example {"qty":"fqty","price":"fprice"} for a quantity field
     * and a price field.
     */
    private String fieldsXML;
    private String pluginClass;
    /**
     * A primitive, so it is 0 until set. The tests expect the saving user's id, 7, in FModifierId.
     */
    private long modifierId;
    private Date modifyDate;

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

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public void setSnapshotPolicy(String snapshotPolicy) {
        this.snapshotPolicy = snapshotPolicy;
    }

    public String getUpdatePolicy() {
        return updatePolicy;
    }

    public void setUpdatePolicy(String updatePolicy) {
        this.updatePolicy = updatePolicy;
    }

    public String getFieldsXML() {
        return fieldsXML;
    }

    public void setFieldsXML(String fieldsXML) {
        this.fieldsXML = fieldsXML;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
