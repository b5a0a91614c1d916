/*
 * Wraps a BalanceUpdateRuleElement as platform metadata and turns it into the rows that store it.
 * buildDesignRow and buildRuntimeMetadata both copy the id, the number, the balance table and the
 * source bill. Both also serialize the whole metadata object to XML through
 * BalanceUpdateRuleTemplate. The design row also carries devType, masterId, isv and bizappId.
 * getBuildErrors runs the element's check and keeps only its Errors.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.botp.CheckMessage;
import kd.bos.entity.botp.CheckMessageType;
import kd.bos.entity.botp.CheckResult;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * The metadata of a balance update rule. devType "0" is an original rule, "2" an extension of the
 * rule masterId.
 */
public class BalanceUpdateRuleMetadata extends AbstractMetadata {

    /**
     * Created with the metadata, so getRuleElement is non-null until setRuleElement is given null.
     */
    private BalanceUpdateRuleElement ruleElement = new BalanceUpdateRuleElement();

    public BalanceUpdateRuleElement getRuleElement() {
        return ruleElement;
    }

    public void setRuleElement(BalanceUpdateRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    @Override
    public String getModelType() {
        return "BalanceUpdateModel";
    }

    @Override
    public DesignBalanceRuleMeta buildDesignRow() {
        DesignBalanceRuleMeta designMeta = new DesignBalanceRuleMeta();
        designMeta.setId(getId());
        designMeta.setNumber(getNumber());
        designMeta.setDevType(getDevType());
        designMeta.setMasterId(getMasterId());
        designMeta.setIsv(getIsv());
        designMeta.setBizappId(getBizappId());
        designMeta.setBalanceTableNumber(ruleElement.getBalanceTableNumber());
        designMeta.setSourceEntityNumber(ruleElement.getSourceEntityNumber());
        // The XML covers this whole metadata object, not just the rule element, and it is produced
        // afresh on each call.
        designMeta.setData(new BalanceUpdateRuleTemplate().buildDiffXml(this, null, true));
        return designMeta;
    }

    public List<RuntimeBalanceUpdateRuleMeta> buildRuntimeMetadata() {
        RuntimeBalanceUpdateRuleMeta runtimeMeta = new RuntimeBalanceUpdateRuleMeta();
        runtimeMeta.setId(getId());
        runtimeMeta.setNumber(getNumber());
        runtimeMeta.setBalanceTableNumber(ruleElement.getBalanceTableNumber());
        runtimeMeta.setSourceEntityNumber(ruleElement.getSourceEntityNumber());
        runtimeMeta.setData(new BalanceUpdateRuleTemplate().buildDiffXml(this, null, true));
        // Always exactly one runtime row per rule.
        return Collections.singletonList(runtimeMeta);
    }

    /**
     * The Error messages of the rule's check, as level-2 errors; warnings are left out.
     */
    public List<ErrorInfo> getBuildErrors() {
        CheckResult checkResult = new CheckResult();
        ruleElement.check(null, checkResult);
        List<ErrorInfo> errors = new ArrayList<>();
        for (CheckMessage msg : checkResult.getMessages()) {
            if (msg.getMsgType() == CheckMessageType.Error) {
                // A missing rollback operation is only a Warning, so it never appears here. Each
                // of the three Error checks that fails becomes one entry, giving at most three.
                errors.add(new ErrorInfo(2, msg.getMessage()));
            }
        }
        return errors;
    }
}
