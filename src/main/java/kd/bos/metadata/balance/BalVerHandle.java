/*
 * Records a version row in T_BAL_BALANCE_VER each time a balance rule is enabled, disabled or has
 * its metadata saved. For enable and disable, the rule's stored bal_balanceinfo record is turned
 * into JSON and written with an empty change list. For a metadata save, the new metadata is built
 * into the same JSON shape and compared key by key with the stored record, giving the base_defs
 * and dim_defs change lists. The datarisk flag is set only when BalVerUtil.filterUpdatedBal finds
 * the rule in t_bal_occurred_dbs. For a metadata save it also needs at least one changed item
 * marked risky. Both entry points catch and log every exception, so a failed version write never
 * stops the enable, disable or save.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 平衡规则版本处理
 *
 */
public class BalVerHandle {
    private static final Log LOG = LogFactory.getLog(BalVerHandle.class);

    public BalVerHandle() {

    }

    // 启用、禁用时保存版本
    public void trySaveBalVer4Op(String realOpName, List<String> switchedBals) {
        // A null or empty list writes nothing, so no ids are generated and no IN filter is built
        // from an empty list.
        if (switchedBals == null || switchedBals.isEmpty()) {
            return;
        }
        try {
            // Any other operation name falls through both branches and records no version.
            if ("enable".equals(realOpName)) {
                this.doSaveBalVer4Op(switchedBals, BalVerUtil.DEF_ENABLE);
            } else if ("disable".equals(realOpName)) {
                this.doSaveBalVer4Op(switchedBals, BalVerUtil.DEF_DISABLE);
            }
        } catch (Exception ex) {
            // 对主功能不造成影响
            LOG.error("trySaveBalVer4Op error, bals = " + switchedBals + ", opKey = " + realOpName, ex);
        }
    }

    // 元数据保存时，保存版本
    void trySaveBalVer4Meta(RuntimeBalanceInfoMeta newInfo) {
        // This reads the stored bal_balanceinfo row as the old side of the comparison.
        // BalanceFormMetaDaoPlugin.endTransaction calls it before it deletes and re-saves the
        // balance info records.
        try {
            this.doSaveBalVer4Meta(newInfo);
        } catch (Exception ex) {
            // 对元数据保存的主功能不造成影响
            LOG.error("trySaveBalVer4Meta error, bal = " + newInfo.getNumber(), ex);
        }
    }

    // 检查是否有定义的回算风险
    private boolean checkRisk(JSONObject info) {
        // Returns true if any entry in either change list has def_risk set; a missing list counts
        // as no risk.
        return BalVerUtil.checkRisk(info, "base_defs") || BalVerUtil.checkRisk(info, "dim_defs");
    }

    /**
     * Loads all rules in one query and keys them by number; a rule with no stored row has no entry
     * in the map.
     */
    private Map<String, JSONObject> loadBalInfo(List<String> bals) {
        QFilter fs = new QFilter("number", "in", bals);
        DynamicObjectCollection balList = QueryServiceHelper.query("bal_balanceinfo",
                "number,bizappid.number,balancetype,tablename,sysstatus,snapshotpolicy,updatepolicy,fields,pluginclass",
                new QFilter[] {fs});
        Map<String, JSONObject> result = new HashMap<>(balList.size());
        for (DynamicObject bal : balList) {
            result.put(bal.getString("number"), buildBalInfoJSON(bal));
        }
        return result;
    }

    /**
     * Returns null when the balance table has no stored record yet. doSaveBalVer4Meta treats that
     * as a newly added table.
     */
    private JSONObject loadBalInfo(String balName) {
        QFilter fs = new QFilter("number", "=", balName);
        DynamicObject data = QueryServiceHelper.queryOne("bal_balanceinfo",
            "number,bizappid.number,balancetype,tablename,sysstatus,snapshotpolicy,updatepolicy,fields,pluginclass",
            new QFilter[] {fs});
        return data == null ? null : this.buildBalInfoJSON(data);
    }

    /**
     * Produces the same keys as buildNewInfoJson, because buildBalBaseDef compares the two objects
     * by key name. The stored fields JSON string is parsed into a Map so that buildBalDimDef can
     * compare it entry by entry.
     */
    private JSONObject buildBalInfoJSON(DynamicObject bal) {
        JSONObject info = new JSONObject();
        info.put("bizappid", bal.getString("bizappid.number"));
        info.put("balancetype", bal.getString("balancetype"));
        info.put("tablename", bal.getString("tablename"));
        info.put("sysstatus", bal.getString("sysstatus"));
        info.put("snapshotpolicy", bal.getString("snapshotpolicy"));
        info.put("updatepolicy", bal.getString("updatepolicy"));
        info.put("fields", SerializationUtils.fromJsonString(bal.getString("fields"), Map.class));
        info.put("pluginclass", bal.getString("pluginclass"));
        return info;
    }

    // 操作平衡规则版本记录
    private void doSaveBalVer4Op(List<String> bals, String defType) {
        Map<String, JSONObject> balInfos = loadBalInfo(bals);
        // One query decides the risk flag for every rule in the list.
        Set<String> result = BalVerUtil.filterUpdatedBal(bals);

        List<Object[]> params = new ArrayList<>(bals.size());
        Date now = new Date();
        // Ids are indexed in step with bals, so ids[i] belongs to bals.get(i).
        long[] ids = DB.genGlobalLongIds(bals.size());
        long user = RequestContext.getOrCreate().getCurrUserId();
        for (int i = 0; i < bals.size(); i++) {
            String bal = bals.get(i);
            String dataRisk = result.contains(bal) ? "1" : "0";
            // The sixth value is the empty change list, because enable and disable record a
            // snapshot without a comparison.
            params.add(new Object[] {ids[i], bal, dataRisk, defType, balInfos.get(bal).toJSONString(), "", user, now});
        }
        this.batchSaveBalVer(params);
    }

    // 更新平衡规则版本记录
    private void doSaveBalVer4Meta(RuntimeBalanceInfoMeta newMeta) {
        String balName = newMeta.getNumber();

        JSONObject newInfo = this.buildNewInfoJson(newMeta);
        // A null result takes the new-table branch below.
        JSONObject oldInfo = loadBalInfo(balName);
        JSONObject defInfo = new JSONObject();
        // A new balance table never carries data risk and has no base_defs or dim_defs.
        if (oldInfo == null) {
            defInfo.put("deftype", BalVerUtil.DEF_ADD);
            defInfo.put("datarisk", false);
        } else {
            defInfo.put("deftype", BalVerUtil.DEF_MODIFY);
            this.buildBalBaseDef(oldInfo, newInfo, defInfo);
            this.buildBalDimDef(oldInfo, newInfo, defInfo);

            Set<String> bals = new HashSet<>(2);
            bals.add(balName);
            // filterUpdatedBal returns only the names present in t_bal_occurred_dbs, so the set is
            // empty when the rule has no recorded data.
            bals = BalVerUtil.filterUpdatedBal(bals);
            // Both conditions must hold. For example, a rule with data whose only change is
            // updatepolicy gets a non-risky entry, so datarisk is false.
            defInfo.put("datarisk", bals.contains(balName) && checkRisk(defInfo));
        }

        // Both branches put datarisk as a boolean, so getBoolean is never reached without the key.
        String dataRisk = defInfo.getBoolean("datarisk") ? "1" : "0";
        Object[] param = new Object[] {DB.genGlobalLongId(), balName, dataRisk, defInfo.getString("deftype"),
            newInfo.toJSONString(), defInfo.toJSONString(), RequestContext.getOrCreate().getCurrUserId(), new Date()};
        List<Object[]> params = new ArrayList<>(1);
        params.add(param);
        this.batchSaveBalVer(params);
    }

    /**
     * An entry is added only for an item whose old and new values differ. Changes to
     * snapshotpolicy and updatepolicy are recorded as not risky; the other five items are risky.
     */
    private void buildBalBaseDef(JSONObject oldInfo, JSONObject newInfo, JSONObject defInfo) {
        JSONArray baseDefs = new JSONArray();
        addDefInfo(baseDefs, oldInfo, newInfo, "bizappid", true);
        addDefInfo(baseDefs, oldInfo, newInfo, "balancetype", true);
        addDefInfo(baseDefs, oldInfo, newInfo, "tablename", true);
        addDefInfo(baseDefs, oldInfo, newInfo, "snapshotpolicy", false);
        addDefInfo(baseDefs, oldInfo, newInfo, "sysstatus", true);
        addDefInfo(baseDefs, oldInfo, newInfo, "updatepolicy", false);
        addDefInfo(baseDefs, oldInfo, newInfo, "pluginclass", true);

        defInfo.put("base_defs", baseDefs);
    }

    private void addDefInfo(JSONArray baseDefs, JSONObject oldVal, JSONObject newVal, String item, boolean risk) {
        addDefInfo(baseDefs, oldVal.getString(item), newVal.getString(item), item, risk);
    }

    /**
     * Objects.equals treats two nulls as equal, so an item absent on both sides adds no entry.
     */
    private void addDefInfo(JSONArray baseDefs, String oldVal, String newVal, String item, boolean risk) {
        if (!Objects.equals(oldVal, newVal)) {
            baseDefs.add(BalVerUtil.buildDefInfo(oldVal, newVal, item, risk));
        }
    }

    private JSONObject buildNewInfoJson(RuntimeBalanceInfoMeta newMeta) {
        JSONObject info = new JSONObject();
        // The id is turned into an app number to match the stored bizappid.number it is compared
        // against. An app not found in the cache gives null.
        info.put("bizappid", this.getAppNumber(newMeta.getBizAppId()));
        info.put("balancetype", newMeta.getBalanceType());
        info.put("tablename", newMeta.getTableName());
        info.put("sysstatus", newMeta.getSysStatus());
        info.put("snapshotpolicy", newMeta.getSnapshotPolicy());
        info.put("updatepolicy", newMeta.getUpdatePolicy());
        info.put("fields", this.buildBalDimMap(newMeta));
        info.put("pluginclass", newMeta.getPluginClass());
        return info;
    }

    private String getAppNumber(String id) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(
                id,
                "bos_devportal_bizapp",
                "id,number");
        return app == null ? null : app.getString("number");
    }

    /**
     * The column order must match the eight values built in both doSave methods: id, rule number,
     * risk flag, change type, rule JSON, change JSON, user, time.
     */
    private void batchSaveBalVer(List<Object[]> params) {
        String insertSql = "INSERT INTO T_BAL_BALANCE_VER "
            + "(FID, fbal, fdatarisk, fdeftype,fbalinfo_tag, fdefinfo_tag,fcreater,fcreatedate) "
            + "values (?,?,?,?,?,?,?,?)";

        BalVerUtil.batchSaveByNewTx(insertSql, params);
    }

    private Map<String, String> buildBalDimMap(RuntimeBalanceInfoMeta info) {
        // 从xml读取
        Map<String, String> oldMap = SerializationUtils.fromJsonString(info.getFieldsXML(), Map.class);
        // A null parse result becomes an empty map, so buildBalDimDef can iterate the new fields
        // without a null check.
        return oldMap == null ? new HashMap<>() : oldMap;
    }

    private void buildBalDimDef(JSONObject oldInfo, JSONObject newInfo, JSONObject defInfo) {
        JSONArray dimDefs = new JSONArray();

        // Worked example: old {a:x, b:y} and new {a:x, c:z}. The first loop drops a without an
        // entry and records c as "" to z. The second loop records b as y to "". Every dimension
        // change is marked risky.
        Map<String, String> oldMap = (Map<String, String>)oldInfo.get("fields");
        if (oldMap == null) {
            oldMap = new HashMap<>();
        }
        Map<String, String> newMap = (Map<String, String>)newInfo.get("fields");
        for (Map.Entry<String, String> entry : newMap.entrySet()) {
            String key = entry.getKey();
            // Each key matched in the new map is removed here, so the second loop sees only the
            // dimensions that were dropped. This alters the fields map held inside oldInfo.
            String val = oldMap.remove(key);
            addDefInfo(dimDefs, val == null ? "" : val, entry.getValue(), key, true);
        }
        for (Map.Entry<String, String> entry : oldMap.entrySet()) {
            String key = entry.getKey();
            addDefInfo(dimDefs, oldMap.get(key), "", key, true);
        }

        defInfo.put("dim_defs", dimDefs);
    }
}
