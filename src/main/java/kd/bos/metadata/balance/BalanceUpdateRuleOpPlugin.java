/*
 * Reacts to enable, disable and delete operations on balance update rules. It loads the id, dev
 * type, master, app and source entity fields, and adds RuleEnabledChecker for enable and
 * RuleDeleteChecker for delete. Inside the operation transaction each of the three operations
 * saves a rule version first. Enable and disable then write status "1" or "2" to the status table,
 * while delete removes the rules, rebinds operations for each affected source entity and drops
 * their status rows. After the transaction, enable and disable rebuild runtime metadata once per
 * distinct rule, using the master id for rules whose dev type is "2".
 */
package kd.bos.metadata.balance;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class BalanceUpdateRuleOpPlugin extends AbstractOperationServicePlugIn {

    private static final String KEY_FID = "fid";
    private static final String KEY_DEVTYPE = "devtype";
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_BIZAPP = "bizappid";
    private static final String KEY_SOURCEENTITYNUMBER = "sourceentitynumber";
    /**
     * Status table written directly by updateCustStatus and deleteCustStatus; FCustStatus gets "1"
     * on enable and "2" on disable.
     */
    private static final String TABLE_CUSTSTATUS = "T_BAL_UpdateRuleDesign_S";
    private static final String ENABLE_STR = "enable";

    /**
     * These keys supply the source entity that beginOperationTransaction reads, and the dev type
     * and master that endOperationTransaction reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(KEY_FID);
        e.getFieldKeys().add(KEY_DEVTYPE);
        e.getFieldKeys().add(KEY_MASTERID);
        e.getFieldKeys().add(KEY_BIZAPP);
        e.getFieldKeys().add(KEY_SOURCEENTITYNUMBER);
    }

    /**
     * Operation types other than enable and delete, compared ignoring case, get no validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        final String opType = (String) operateMeta.get("type");
        if(StringUtils.equalsIgnoreCase(ENABLE_STR, opType)){
            e.addValidator(new RuleEnabledChecker());
        } else if (StringUtils.equalsIgnoreCase("delete", opType)) {
            getOption().setVariableValue("ignorerefentityids", "bal_updaterule_ver");
            e.addValidator(new RuleDeleteChecker());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Source entity ids go into a set, so an entity shared by several deleted rules is rebound
        // once; rules without a source entity add nothing.
        Set<String> entityNames = new HashSet<>(16);
        List<String> ruleIds = new ArrayList<>(16);
        for (DynamicObject obj : e.getDataEntities()) {
            ruleIds.add((String)obj.getPkValue());
            if(obj.getDynamicObject(KEY_SOURCEENTITYNUMBER) != null){
                entityNames.add(obj.getDynamicObject(KEY_SOURCEENTITYNUMBER).getString("id"));
            }
        }

        final String opType = (String) operateMeta.get("type");
        // In each branch the version is saved before status rows change or rules are deleted.
        if(StringUtils.equalsIgnoreCase(ENABLE_STR, opType)){
            //启用时保存版本
            new BalRuleVerHandle().trySaveRuleVer4Op(ruleIds, BalVerUtil.DEF_ENABLE);
            updateCustStatus(ruleIds, "1");
        } else if (StringUtils.equalsIgnoreCase("disable", opType)) {
            //禁用时保存版本
            new BalRuleVerHandle().trySaveRuleVer4Op(ruleIds, BalVerUtil.DEF_DISABLE);
            updateCustStatus(ruleIds, "2");
        } else if (StringUtils.equalsIgnoreCase("delete", opType)) {
            //删除时保存版本
            new BalRuleVerHandle().trySaveRuleVer4Op(ruleIds, BalVerUtil.DEF_DELETE);
            // Rules are deleted before updateRuleBizOp, so the per-entity rule lists are read
            // after the deletion has run.
            BalanceUpdateRuleWriter.delete(ruleIds.toArray(new String[0]));
            updateRuleBizOp(entityNames);
            deleteCustStatus(ruleIds);
        }
    }

    /**
     * For each entity, re-reads its runtime rules and rewrites its operation bindings from them;
     * an empty set does nothing.
     */
    private void updateRuleBizOp(Set<String> entityNames){
        List<BalanceUpdateRuleElement> rules = null;
        for(String entityName: entityNames){
            rules = BalanceUpdateRuleReader.loadRulesBySrcBill(entityName);
            BalanceUpdateRuleWriter.updateRuleBizOp(entityName, rules);
        }
    }

    /**
     * Ids are gathered in a set so each target is rebuilt once: extension rules E1 and E2 with
     * master M, plus an ordinary rule R, give rebuilds for M and R only.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 启用、禁用引起的重新生成运行时元数据
        if(StringUtils.equals(ENABLE_STR, (String) operateMeta.get("type")) ||
            StringUtils.equals("disable", (String) operateMeta.get("type"))){
            Set<String> masterIds = new HashSet<>();
            for(DynamicObject dataEntity : e.getDataEntities()){
                String ruleId = (String)dataEntity.getPkValue();
                String devType = dataEntity.getString(KEY_DEVTYPE);
                DynamicObject masterObj = dataEntity.getDynamicObject(KEY_MASTERID);
                // A blank dev type, any value other than "2", or a missing master falls back to
                // the rule's own id.
                if(StringUtils.isNotBlank(devType) && devType.equals("2") && masterObj != null){
                    masterIds.add((String) masterObj.getPkValue());
                } else {
                    masterIds.add(ruleId);
                }
            }
            for(String ruleId: masterIds){
                // 重新生成运行时元数据
                BalanceUpdateRuleWriter.rebuildRuntimeMetaById(ruleId);
            }
        }
    }

    /**
     * Upserts one status for many ids in at most three statements: an IN query finds existing
     * rows, then batch inserts cover the rest and batch updates cover those found. For ids [a, b,
     * c] where only b has a row, a and c are inserted and b is updated. An empty list returns at
     * once.
     */
    private void updateCustStatus(List<String> ruleIds, String status) {
        if (ruleIds.isEmpty()) {
            return;
        }

        String sqlExists = "select FID from " + TABLE_CUSTSTATUS + " where FId in (%s) ";
        List<String> list = new ArrayList<>(10);
        SqlParameter[] params = new SqlParameter[ruleIds.size()];
        for (int i = 0; i < ruleIds.size(); i++) {
            list.add("?");
            params[i] = new SqlParameter(":FId" + i, Types.VARCHAR, ruleIds.get(i));
        }
        sqlExists = String.format(sqlExists, StringUtils.join(list.toArray(), ","));
        ResultSetHandler<Set<String>> action = rs -> {
            Set<String> idSet = new HashSet<>(16);
            while (rs.next()) {
                idSet.add(rs.getString(1));
            }
            return idSet;
        };
        Set<String> existsRuleIds = DB.query(DBRoute.meta, sqlExists, params, action);

        List<String> insertRuleIds = new ArrayList<>();
        for (String ruleId : ruleIds) {
            if (!existsRuleIds.contains(ruleId)) {
                insertRuleIds.add(ruleId);
            }
        }

        if (!insertRuleIds.isEmpty()) {
            String strInsertSQL = "INSERT INTO " + TABLE_CUSTSTATUS + " (FID, FCustStatus) VALUES (?, ?) ";
            List<Object[]> insertParams = new ArrayList<>(10);
            for (String ruleId : insertRuleIds) {
                SqlParameter[] sqlParams = new SqlParameter[2];
                sqlParams[0] = new SqlParameter(":FId", Types.VARCHAR, ruleId);
                sqlParams[1] = new SqlParameter(":FCustStatus", Types.CHAR, status);
                insertParams.add(sqlParams);
            }
            DB.executeBatch(DBRoute.meta, strInsertSQL, insertParams);
        }

        if (!existsRuleIds.isEmpty()) {
            String strUpdateSQL = "Update " + TABLE_CUSTSTATUS + " SET FCustStatus = ? WHERE FID = ? ";
            List<Object[]> updateParams = new ArrayList<>(existsRuleIds.size());
            // Looping over the returned set updates each existing id once.
            for (String ruleId : existsRuleIds) {
                SqlParameter[] sqlParams = new SqlParameter[2];
                sqlParams[0] = new SqlParameter(":FCustStatus", Types.CHAR, status);
                sqlParams[1] = new SqlParameter(":FId", Types.VARCHAR, ruleId);
                updateParams.add(sqlParams);
            }
            DB.executeBatch(DBRoute.meta, strUpdateSQL, updateParams);
        }
    }

    /**
     * All status rows for the ids are removed in one IN delete; the early return avoids building
     * an empty IN ().
     */
    private void deleteCustStatus(List<String> ruleIds) {
        if (ruleIds.isEmpty()) {
            return;
        }
        String sql = "DELETE FROM " + TABLE_CUSTSTATUS + " " + "WHERE FID IN (%s)";
        List<String> list = new ArrayList<>(10);
        SqlParameter[] params = new SqlParameter[ruleIds.size()];
        for (int i = 0; i < ruleIds.size(); i++) {
            list.add("?");
            params[i] = new SqlParameter(":FId" + i, Types.VARCHAR, ruleIds.get(i));
        }
        sql = String.format(sql, StringUtils.join(list.toArray(), ","));
        DB.execute(DBRoute.meta, sql, params);
    }

}
