/*
 * Checks how balance update rules of bill im_bill on table bal_stock move through their lifecycle.
 * BalanceUpdateRuleWriter.save stores design rows, a status row, a runtime row, a version-log row
 * and the bill's operation bindings. BalanceUpdateRuleReader reads them back, and the operation
 * plugin runs enable, disable and delete by key. Each test builds rules with the shared rule
 * helper, which RuleVersionTest also calls, then reads tables directly through the sql and col
 * helpers it inherits from BalanceDbTest. Several tests empty the runtime table t_bal_UpdateRule
 * first, so any runtime rows found afterwards can only come from the call under test.
 */
package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class BalanceUpdateRuleTest extends BalanceDbTest {

    /** A rule of bill im_bill on balance table bal_stock; devType "2" extends rule r1. */
    static BalanceUpdateRuleMetadata rule(String id, String devType, String update, String rollback) {
        BalanceUpdateRuleMetadata meta = new BalanceUpdateRuleMetadata();
        meta.setId(id);
        meta.setNumber("no_" + id);
        meta.setDevType(devType);
        meta.setMasterId("2".equals(devType) ? "r1" : null);
        BalanceUpdateRuleElement element = meta.getRuleElement();
        element.setBalanceTableNumber("bal_stock");
        element.setSourceEntityNumber("im_bill");
        element.setUpdate(update);
        element.setRollback(rollback);
        // Status "1" is the enabled one: the enable test reads it back after enable, and "2" after
        // disable, so every rule built here starts enabled unless a test sets another status.
        element.setCustStatus("1");
        // The first save records this original version 1 as fver in the version log, with
        // fbeforever 0.
        element.setOriVersion(1);
        return meta;
    }

    private static List<String> op(String opKey, String... ids) {
        // Runs the operation on form bal_updaterule and returns its messages; the tests treat an
        // empty list as success and an entry starting with Error as a refusal.
        return new BalanceUpdateRuleOpPlugin().runOperation(opKey, "bal_updaterule", (Object[]) ids);
    }

    private static List<String> runtimeRows() {
        // Sorted ids of the runtime rows; a test that empties this table first can see which rules
        // a call rebuilt.
        return col("select FId from t_bal_UpdateRule order by FId");
    }

    @Test
    void saveStoresRuleRowsVersionAndBindsBillOperations() {
        // The bill's design row gives it subsystem 30 and app app_im, which save copies onto the
        // rule: the app goes into the design row and the subsystem is read back by loadMeta.
        sql("insert into t_meta_entitydesign (FNumber, FSubsysId, FBizAppId) values ('im_bill', 30, 'app_im')");
        assertEquals(Boolean.TRUE, BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit")).get("success"));

        assertEquals(Arrays.asList("no_r1|0|app_im"), col("select FNumber || '|' || FType || '|' || FBizappId from T_BAL_UpdateRuleDesign"));
        assertEquals(30, new BalanceUpdateRuleReader().loadMeta("r1", false).getSubSysId());
        assertEquals(Arrays.asList("1"), col("select FCustStatus from T_BAL_UpdateRuleDesign_S where FId = 'r1'"));
        assertEquals(Arrays.asList("no_r1"), col("select FNumber from t_bal_UpdateRule where FId = 'r1'"));
        // One version row: rule r1, deftype B for a first save, no data risk, version 1 after 0,
        // creator 7.
        assertEquals(Arrays.asList("r1|B|0|1|0|7"), col("select fruleid || '|' || fdeftype || '|' || fdatarisk || '|' || fver"
            + " || '|' || fbeforever || '|' || fcreater from t_bal_updaterule_ver"));
        // Both the update and the rollback operation of the rule are bound to the bill under the
        // rule name CallBalanceUpdate.
        assertEquals(Arrays.asList("audit", "unaudit"), col("select FOpKey from t_meta_opbizruleset"
            + " where FEntityNumber = 'im_bill' and FRuleName = 'CallBalanceUpdate' order by FOpKey"));
    }

    @Test
    void readerFindsRulesByNumberBillAndBalanceTable() {
        // r2 is an extension of r1; r3 is a second plain rule on the same bill and balance table.
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        BalanceUpdateRuleWriter.save(rule("r2", "2", "submit", "unsubmit"));
        BalanceUpdateRuleWriter.save(rule("r3", "0", "audit", "unaudit"));

        assertEquals("r1", BalanceUpdateRuleReader.getIdByNumber("no_r1"));
        assertEquals("no_r2", BalanceUpdateRuleReader.getNumberById("r2"));
        assertEquals("r1", new BalanceUpdateRuleReader().loadMeta("r2", false).getMasterId());
        assertTrue(new BalanceUpdateRuleReader().hadExtRules("r1"));
        assertFalse(new BalanceUpdateRuleReader().hadExtRules("r3"));
        // runtime lookups leave the extension out
        assertEquals(Arrays.asList("r1", "r3"), BalanceUpdateRuleReader.loadRuleIdsBySrcBill("im_bill", true));
        // With false the extension counts too, giving all three ids.
        assertEquals(3, BalanceUpdateRuleReader.loadRuleIdsByBalance("bal_stock", false).size());
        assertEquals("audit", BalanceUpdateRuleReader.loadRulesByBalance("bal_stock").get(0).getUpdate());
        // Only r1 and r3: the extension is left out here as well.
        assertEquals(2, BalanceUpdateRuleReader.loadRulesBySrcBill("im_bill").size());
        // An unknown id gives null, not an empty result.
        assertNull(BalanceUpdateRuleReader.loadRules("nosuch"));
    }

    @Test
    void enableAndDisableRecordVersionStatusAndRebuildRuntime() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        // With the runtime table emptied, the row checked after disable can only have been rebuilt
        // by that call.
        sql("delete from t_bal_UpdateRule");

        assertEquals(Collections.emptyList(), op("disable", "r1"));
        assertEquals(Arrays.asList("2"), col("select FCustStatus from T_BAL_UpdateRuleDesign_S where FId = 'r1'"));
        assertEquals(Arrays.asList("r1"), runtimeRows());
        assertEquals(Collections.emptyList(), op("enable", "r1"));
        assertEquals(Arrays.asList("1"), col("select FCustStatus from T_BAL_UpdateRuleDesign_S where FId = 'r1'"));
        // Each call appends a version row: B for the save, then D for disable and C for enable, in
        // order of their ids.
        assertEquals(Arrays.asList("B", "D", "C"), col("select fdeftype from t_bal_updaterule_ver order by fid"));
    }

    @Test
    void enableIsRefusedOnErrorButNotOnWarning() {
        // r1 lacks an update operation and r2 lacks a rollback one; both are saved with status 2
        // so that enable has something to change.
        BalanceUpdateRuleMetadata noUpdate = rule("r1", "0", null, "unaudit");
        noUpdate.getRuleElement().setCustStatus("2");
        BalanceUpdateRuleWriter.save(noUpdate);
        BalanceUpdateRuleMetadata noRollback = rule("r2", "0", "audit", null);
        noRollback.getRuleElement().setCustStatus("2");
        BalanceUpdateRuleWriter.save(noRollback);

        List<String> messages = op("enable", "r1");
        assertEquals(1, messages.size());
        // A missing update is an error: enable returns one message and r1 stays at status 2.
        assertTrue(messages.get(0).startsWith("Error r1 update"));
        // A missing rollback does not block enable: no message comes back and r2 moves to status
        // 1.
        assertEquals(Collections.emptyList(), op("enable", "r2"));
        assertEquals(Arrays.asList("r1:2", "r2:1"), col("select FId || ':' || FCustStatus from T_BAL_UpdateRuleDesign_S order by FId"));
    }

    @Test
    void buildErrorLeavesPreviousRuntimeRows() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        // Saving r1 again with an empty update overwrites the design data, but the runtime build
        // fails, so the runtime row keeps the update audit from the first save.
        BalanceUpdateRuleWriter.save(rule("r1", "0", "", "unaudit"));

        assertTrue(col("select FData from t_bal_UpdateRule where FId = 'r1'").get(0).contains("<string>audit</string>"));
        assertFalse(col("select FData from T_BAL_UpdateRuleDesign where FId = 'r1'").get(0).contains("<string>audit</string>"));
    }

    @Test
    void extensionSaveAndDeleteRebuildTheMaster() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        // With the runtime table empty, saving extension r2 is what brings back r1's row; the
        // extension gets no runtime row of its own.
        sql("delete from t_bal_UpdateRule");
        BalanceUpdateRuleWriter.save(rule("r2", "2", "submit", "unsubmit"));
        assertEquals(Arrays.asList("r1"), runtimeRows());

        sql("delete from t_bal_UpdateRule");
        // Deleting the extension also rebuilds r1, and it removes only r2's design row.
        assertEquals(Collections.emptyList(), op("delete", "r2"));
        assertEquals(Arrays.asList("r1"), runtimeRows());
        assertEquals(Arrays.asList("r1"), col("select FId from T_BAL_UpdateRuleDesign"));
    }

    @Test
    void deleteIsRefusedWhileExtensionsRemainAndRebindsTheBill() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        BalanceUpdateRuleWriter.save(rule("r2", "2", "submit", "unsubmit"));
        BalanceUpdateRuleWriter.save(rule("r3", "0", "save", "audit"));
        // r1 and r3 both bind audit, yet audit is listed once; submit and unsubmit of extension r2
        // are not bound.
        assertEquals(Arrays.asList("audit", "save", "unaudit"), col("select FOpKey from t_meta_opbizruleset order by FOpKey"));

        // r1 cannot be deleted while r2 extends it; r3 has no extensions and is deleted.
        assertTrue(op("delete", "r1").get(0).startsWith("Error r1"));
        assertEquals(Collections.emptyList(), op("delete", "r3"));

        assertEquals(Arrays.asList("r1", "r2"), col("select FId from T_BAL_UpdateRuleDesign order by FId"));
        assertEquals(Arrays.asList("r1", "r2"), col("select FId from T_BAL_UpdateRuleDesign_S order by FId"));
        assertEquals(Arrays.asList("r1"), runtimeRows());
        // The deleted rule keeps its version log, with an E row after its B row.
        assertEquals(Arrays.asList("E"), col("select fdeftype from t_bal_updaterule_ver where fruleid = 'r3' and fdeftype <> 'B'"));
        // Bindings are rebuilt from the rules that remain: save goes with r3, while audit stays
        // because r1 still uses it.
        assertEquals(Arrays.asList("audit", "unaudit"), col("select FOpKey from t_meta_opbizruleset order by FOpKey"));
    }

    @Test
    void rebuildByNumberRewritesRuntimeRowsAndRefusesUnknownNumbers() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        sql("delete from t_bal_UpdateRule");

        // Rebuilds the runtime row of the rule found by this number, here r1.
        BalanceUpdateRuleWriter.rebuildRuntimeMetaByNumber("no_r1");
        assertEquals(Arrays.asList("r1"), runtimeRows());
        // An unknown number throws, and the message names that number.
        KDException e = assertThrows(KDException.class, () -> BalanceUpdateRuleWriter.rebuildRuntimeMetaByNumber("nosuch"));
        assertTrue(e.getMessage().contains("nosuch"));
    }

    @Test
    void disabledExtensionsAreThoseWithAStatusOtherThanEnabled() {
        BalanceUpdateRuleWriter.save(rule("r1", "0", "audit", "unaudit"));
        BalanceUpdateRuleWriter.save(rule("r2", "2", "submit", "unsubmit"));
        op("disable", "r2");

        // Of the given ids only r2 comes back: r1 is a master rule and r9 has no rule rows at all.
        assertEquals(new HashSet<>(Arrays.asList("r2")),
            new BalanceUpdateRuleMetaDaoPlugin().loadDisableExtend(new HashSet<>(Arrays.asList("r1", "r2", "r9"))));
    }
}
