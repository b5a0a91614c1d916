/*
 * Validates balance update rules only for the enable operation. For each entity it loads the rule
 * metadata by primary key and runs the rule element's own check. It reports only Error-type
 * messages against that entity.
 */
package kd.bos.metadata.balance;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CheckMessage;
import kd.bos.entity.botp.CheckMessageType;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

class RuleEnabledChecker extends AbstractValidator {

    /**
     * Set once in initializeConfiguration; it stays false for any operation key other than
     * "enable", compared case-insensitively.
     */
    private boolean check = false;

    @Override
    public void initializeConfiguration() {

        super.initializeConfiguration();

        if (StringUtils.equalsIgnoreCase("enable", getOperateKey())) {
            check = true;
        }
    }

    public void validate() {

        if (!check) {
            return;
        }

        String ruleId;
        BalanceUpdateRuleMetadata ruleMeta;
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            ruleId = (String) dataEntity.getDataEntity().getPkValue();
            ruleMeta = reader.loadMeta(ruleId, true);

            CheckResult checkResult = new CheckResult();
            // A fresh CheckResult per entity keeps one rule's messages from leaking into another's
            // report.
            ruleMeta.getRuleElement().check(null, checkResult);

            if (!checkResult.isPass()) {
                for (CheckMessage msg : checkResult.getMessages()) {
                    // Warnings and other non-error message types are dropped, so they do not block
                    // enabling.
                    if (msg.getMsgType() == CheckMessageType.Error) {
                        // The check point's full path is used as the message key for the entity.
                        addMessage(dataEntity, msg.getCheckPoint().getFullPoint(), msg.getMessage(), ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
