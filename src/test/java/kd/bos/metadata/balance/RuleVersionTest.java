/*
 * Checks the version log that BalanceUpdateRuleWriter.save writes into t_bal_updaterule_ver when a
 * rule is saved again. The log holds the deftype, the datarisk flag, the version numbers and, in a
 * JSON definition column, the differences per area. The filter, map and logic helpers fill the
 * data filter, field mapping and logic settings of a rule element built by
 * BalanceUpdateRuleTest.rule. The tests read the results back through json, defs and col, which
 * they inherit from BalanceDbTest. Data risk depends on a row in t_bal_occurred_dbs for the
 * balance table, which the tests insert between saves.
 */
package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;

class RuleVersionTest extends BalanceDbTest {

    private static void filter(BalanceUpdateRuleElement element, String compareType, String... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setLeftBracket("(");
        row.setFieldName("billstatus");
        row.setCompareType(compareType);
        row.setRightBracket(")");
        for (String value : values) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(value);
            row.getValue().add(filterValue);
        }
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        BalanceCondition balanceCondition = new BalanceCondition();
        balanceCondition.setFilterCondition(condition);
        element.getDfPolicy().setBalanceCondition(balanceCondition);
    }

    private static void map(BalanceUpdateRuleElement element, String target, String source, String expression) {
        BalanceFieldMapItem item = new BalanceFieldMapItem();
        item.setTargetField(target);
        // A mapping with a source field shows in the diff text as src = field, and one with only
        // an expression shows as expr = expression.
        item.setValType(source != null ? "0" : "6");
        item.setSourceField(source);
        if (expression != null) {
            BalanceFormula formula = new BalanceFormula();
            formula.setExpression(expression);
            item.setExpr(formula);
        }
        element.getFieldMapPolicy().getBalanceFieldMapItems().add(item);
    }

    private static void logic(BalanceUpdateRuleElement element, String col, String src) {
        BalanceLogicConf conf = new BalanceLogicConf();
        conf.setLogicCol(col);
        conf.setLogicSrc(src);
        element.getLogicConfs().add(conf);
    }

    @Test
    void modifiedRuleRecordsBaseFilterFieldMapAndLogicDiffs() {
        BalanceUpdateRuleMetadata oldRule = BalanceUpdateRuleTest.rule("r1", "0", "audit", "unaudit");
        BalanceUpdateRuleElement oldElement = oldRule.getRuleElement();
        oldElement.setReadableType("1");
        filter(oldElement, "67", "C");
        map(oldElement, "qty", "entry.qty", null);
        map(oldElement, "material", "entry.material", null);
        map(oldElement, "amount", null, "qty*price");
        logic(oldElement, "owner", "org");
        logic(oldElement, "keeper", "x");
        BalanceUpdateRuleWriter.save(oldRule);
        // Occurred data for bal_stock is recorded before the second save, which is what lets that
        // save be flagged as a data risk.
        sql("insert into t_bal_occurred_dbs (fbal) values ('bal_stock')");

        BalanceUpdateRuleMetadata newRule = BalanceUpdateRuleTest.rule("r1", "0", "save", "unaudit");
        // Setting an isv yields the base diff isv:null>isv1.
        newRule.setIsv("isv1");
        BalanceUpdateRuleElement newElement = newRule.getRuleElement();
        // Raising the original version to 2 gives the second version row fver 2 after fbeforever
        // 1.
        newElement.setOriVersion(2);
        newElement.setReadableType("2");
        filter(newElement, "17", "C", "D");
        map(newElement, "qty", "entry.qty2", null);
        map(newElement, "amount", null, "qty*price");
        map(newElement, "total", null, "a+b");
        logic(newElement, "owner", "org2");
        logic(newElement, "stock", "y");
        BalanceUpdateRuleWriter.save(newRule);

        JSONObject defInfo = json("select fdefinfo_tag from t_bal_updaterule_ver order by fid");
        // F marks a save of a rule that already has a version row, against B for the first save.
        assertEquals("F", defInfo.getString("deftype"));
        assertTrue(defInfo.getBooleanValue("datarisk"));
        // Diffs in each area are sorted by key and written old>new. The update entry carries a
        // trailing ! while isv and readabletype do not, and the next test shows that only the
        // update change raises data risk.
        assertEquals(Arrays.asList("isv:null>isv1", "readabletype:1>2", "update:audit>save!"), defs(defInfo, "base_defs"));
        // The filter diff renders the rows as text: compare type 67 with one value as = C, and
        // compare type 17 with two values as in C,D.
        assertEquals(Arrays.asList("datafilter:( billstatus = C ) >( billstatus in C,D ) !"), defs(defInfo, "filter_defs"));
        // Mapped fields compare by target: material was removed, qty changed its source and total
        // was added. amount has the same expression on both sides and gives no entry.
        assertEquals(Arrays.asList("material:src = entry.material>!", "qty:src = entry.qty>src = entry.qty2!",
            "total:>expr = a+b!"), defs(defInfo, "colmap_defs"));
        // Logic settings compare by column: keeper was removed, owner changed its source and stock
        // was added.
        assertEquals(Arrays.asList("keeper:x>!", "owner:org>org2!", "stock:>y!"), defs(defInfo, "logic_defs"));
        assertEquals(Arrays.asList("1|0", "2|1"), col("select fver || '|' || fbeforever from t_bal_updaterule_ver order by fid"));
    }

    @Test
    void dataRiskNeedsOccurredDataAndARiskyChange() {
        BalanceUpdateRuleWriter.save(BalanceUpdateRuleTest.rule("r1", "0", "audit", "unaudit"));
        // The update changes before any occurred data exists, so this version row is F0.
        BalanceUpdateRuleWriter.save(BalanceUpdateRuleTest.rule("r1", "0", "save", "unaudit"));
        sql("insert into t_bal_occurred_dbs (fbal) values ('bal_stock')");
        BalanceUpdateRuleMetadata readable = BalanceUpdateRuleTest.rule("r1", "0", "save", "unaudit");
        // Only the readable type changes here, and that stays F0 even with occurred data.
        readable.getRuleElement().setReadableType("2");
        BalanceUpdateRuleWriter.save(readable);
        // Changing the update back after data has occurred gives F1.
        BalanceUpdateRuleWriter.save(BalanceUpdateRuleTest.rule("r1", "0", "audit", "unaudit"));

        assertEquals(Arrays.asList("B0", "F0", "F0", "F1"), col("select fdeftype || fdatarisk from t_bal_updaterule_ver order by fid"));
    }
}
