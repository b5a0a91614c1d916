package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * Refuses to delete an original rule that still has extension rules. An extension rule (devType
 * "2") may always be deleted.
 */
class RuleDeleteChecker extends AbstractValidator {

    @Override
    public void validate() {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject rule = dataEntity.getDataEntity();
            if (!"2".equals(rule.getString("devtype")) && reader.hadExtRules((String) rule.getPkValue())) {
                addMessage(dataEntity, "delete", ResManager.loadKDString("规则存在扩展规则，不能删除。",
                    "RuleDeleteChecker_0", Constant.SYS_TYPE), ErrorLevel.Error);
            }
        }
    }
}
