/*
 * Stand-in for the platform: stores which operations of a bill run a business rule, replacing
 * what the bill had for that rule.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class OpBizRuleSetWriter {

    public static void saveOpBizRuleSet(String entityNumber, String ruleName, List<String> opKeys) {
        try (TXHandle tx = TX.required("saveOpBizRuleSet")) {
            DB.execute(DBRoute.meta, "delete from t_meta_opbizruleset where FEntityNumber = ? and FRuleName = ?",
                new SqlParameter[] {new SqlParameter("FEntityNumber", 12, entityNumber), new SqlParameter("FRuleName", 12, ruleName)});
            List<Object[]> rows = new ArrayList<>(opKeys.size());
            for (String opKey : opKeys) {
                rows.add(new Object[] {entityNumber, ruleName, opKey});
            }
            DB.executeBatch(DBRoute.meta, "insert into t_meta_opbizruleset (FEntityNumber, FRuleName, FOpKey) values (?, ?, ?)", rows);
        }
    }
}
