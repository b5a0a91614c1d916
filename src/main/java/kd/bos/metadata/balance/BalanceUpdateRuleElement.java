/*
 * Holds the settings of one balance update rule and checks that the required ones are set. These
 * cover the balance table and source bill it links, the operations that update and roll back, the
 * period and date fields, the logic columns, the field maps and a row filter. check runs
 * checkBlank over four properties and adds a message to the CheckResult for each blank one, so one
 * call can report several problems at once. The logic list and both policies start as new
 * instances, so a new rule returns an object for them unless a setter puts null in.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CheckMessage;
import kd.bos.entity.botp.CheckMessageType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceLogicConf;

/**
 * A balance update rule: which operations of the source bill update the balance table, and how.
 * update and rollback are operation keys; custStatus "1" means enabled.
 */
public class BalanceUpdateRuleElement {

    /**
     * Also copied by BalanceUpdateRuleMetadata into its own column of both the design row and the
     * runtime row, next to the rule's XML.
     */
    private String balanceTableNumber;
    /**
     * Like the balance table number, this is copied to its own column of the design and runtime
     * rows.
     */
    private String sourceEntityNumber;
    private String update;
    private String rollback;
    private String updateType;
    private String periodQtyType;
    private String sysStatus;
    private String readableType;
    private String periodFilterType;
    private String periodField;
    private String bizDateField;
    private String yearField;
    private String monthField;
    /**
     * Starts empty rather than null so callers can add to it directly. setLogicConfs replaces the
     * list itself and keeps the caller's list without copying it.
     */
    private List<BalanceLogicConf> logicConfs = new ArrayList<>();
    /**
     * Created with the rule, so getFieldMapPolicy never returns null for a rule built here. Its
     * item list also starts empty.
     */
    private BalanceFieldMapPolicy fieldMapPolicy = new BalanceFieldMapPolicy();
    /**
     * A new data filter policy has no condition, which per its own doc takes every source row.
     */
    private BalanceDataFilterPolicy dfPolicy = new BalanceDataFilterPolicy();
    /**
     * Primitive longs, so both versions are 0 until set.
     */
    private long oriVersion;
    private long extVersion;
    private String custStatus;

    /**
     * A blank balance table, source bill or update operation is an Error; a blank rollback
     * operation is a Warning. The context is not read: its one caller passes null.
     */
    public void check(Object context, CheckResult result) {
        // Each check is independent and none stops the others. A rule missing all four values
        // yields four messages in this order: balance table, source bill, update, then rollback.
        checkBlank(result, balanceTableNumber, "balanceTableNumber", CheckMessageType.Error,
            ResManager.loadKDString("请设置余额表。", "BalanceUpdateRuleElement_0", Constant.SYS_TYPE));
        checkBlank(result, sourceEntityNumber, "sourceEntityNumber", CheckMessageType.Error,
            ResManager.loadKDString("请设置源单。", "BalanceUpdateRuleElement_1", Constant.SYS_TYPE));
        checkBlank(result, update, "update", CheckMessageType.Error,
            ResManager.loadKDString("请设置更新操作。", "BalanceUpdateRuleElement_2", Constant.SYS_TYPE));
        checkBlank(result, rollback, "rollback", CheckMessageType.Warning,
            ResManager.loadKDString("未设置回滚操作。", "BalanceUpdateRuleElement_3", Constant.SYS_TYPE));
    }

    /**
     * point names the property that failed, so a caller can tie each message back to it. A value
     * that is not blank adds nothing.
     */
    private void checkBlank(CheckResult result, String value, String point, CheckMessageType type, String message) {
        if (StringUtils.isBlank(value)) {
            result.addMessage(new CheckMessage(new CheckPoint(point), type, message));
        }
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

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getRollback() {
        return rollback;
    }

    public void setRollback(String rollback) {
        this.rollback = rollback;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getPeriodQtyType() {
        return periodQtyType;
    }

    public void setPeriodQtyType(String periodQtyType) {
        this.periodQtyType = periodQtyType;
    }

    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    public String getReadableType() {
        return readableType;
    }

    public void setReadableType(String readableType) {
        this.readableType = readableType;
    }

    public String getPeriodFilterType() {
        return periodFilterType;
    }

    public void setPeriodFilterType(String periodFilterType) {
        this.periodFilterType = periodFilterType;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public String getYearField() {
        return yearField;
    }

    public void setYearField(String yearField) {
        this.yearField = yearField;
    }

    public String getMonthField() {
        return monthField;
    }

    public void setMonthField(String monthField) {
        this.monthField = monthField;
    }

    public List<BalanceLogicConf> getLogicConfs() {
        return logicConfs;
    }

    /**
     * Keeps the given list instance rather than a copy, so later changes to that list show through
     * this rule.
     */
    public void setLogicConfs(List<BalanceLogicConf> logicConfs) {
        this.logicConfs = logicConfs;
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    /**
     * Replaces the policy object itself; the caller's object is kept, not copied.
     */
    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    public BalanceDataFilterPolicy getDfPolicy() {
        return dfPolicy;
    }

    public void setDfPolicy(BalanceDataFilterPolicy dfPolicy) {
        this.dfPolicy = dfPolicy;
    }

    public long getOriVersion() {
        return oriVersion;
    }

    public void setOriVersion(long oriVersion) {
        this.oriVersion = oriVersion;
    }

    public long getExtVersion() {
        return extVersion;
    }

    public void setExtVersion(long extVersion) {
        this.extVersion = extVersion;
    }

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }
}
