/*
 * Records version history rows for balance update rules in t_bal_updaterule_ver. One entry point
 * handles a batch of rule ids after an operation and the other handles a single saved metadata;
 * both build parameter rows and pass them to BalVerUtil.batchSaveByNewTx. Both entry points log
 * any Exception instead of rethrowing it. For a single save, the stored metadata with the same id
 * is loaded and compared with the new one across base attributes, the data filter, field mappings
 * and logic columns, and the result becomes a JSON definition record. A row's data-risk flag can
 * be "1" only when its balance table is among those returned by BalVerUtil.filterUpdatedBal.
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
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.balance.policy.BalanceLogicConf;

import org.apache.commons.lang3.StringUtils;

class BalRuleVerHandle {

    private static final Log LOG = LogFactory.getLog(BalRuleVerHandle.class);

    /**
     * Entry point for an operation on many rules. It returns without doing anything when the ids
     * are null or empty or defType is null, and it logs any Exception from the save rather than
     * rethrowing it, so the caller gets no failure signal.
     */
    void trySaveRuleVer4Op(List<String> ruleIds, String defType) {
        if (ruleIds == null || ruleIds.isEmpty() || defType == null) {
            return;
        }
        try {
            doSaveRuleVer4Op(ruleIds, defType);
        } catch (Exception e) {
            LOG.error("trySaveRuleVer4Op error, rulesIds = " + ruleIds + ", defType = " + defType, e);
        }
    }

    /**
     * Entry point for one rule being saved. The previous version is read by the same id inside
     * doSaveRuleVer4Meta, so the diff is only meaningful while that read still returns the prior
     * rule.
     */
    void trySaveRuleVer4Meta(BalanceUpdateRuleMetadata meta) {
        if (meta == null) return;
        try {
            doSaveRuleVer4Meta(meta);
        } catch (Exception e) {
            LOG.error("trySaveRuleVer4Meta error, ruleId = " + meta.getId(), e);
        }
    }

    /**
     * Loads each rule by id and keeps only those whose balance table number is not blank. It then
     * writes one row per kept rule, using defType as given, the current version as both fver and
     * fbeforever, and no definition info.
     */
    private void doSaveRuleVer4Op(List<String> ruleIds, String defType) {
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        List<BalanceUpdateRuleMetadata> metas = new ArrayList<>(ruleIds.size());
        Set<String> bals = new HashSet<>(16);
        for (String ruleId : ruleIds) {
            BalanceUpdateRuleMetadata meta = reader.loadMeta(ruleId, false);
            String balName = getBalanceTableNumber(meta);
            if (StringUtils.isNotBlank(balName)) {
                metas.add(meta);
                bals.add(balName);
            }
        }
        // Narrows the set to the tables that filterUpdatedBal reports; a rule is flagged "1" only
        // if its table is still in this set.
        bals = BalVerUtil.filterUpdatedBal(bals);
        Date now = new Date();
        // Generates one id per kept rule, and ids[i] pairs with metas.get(i), so the array must be
        // sized from the filtered list.
        long[] ids = DB.genGlobalLongIds(metas.size());
        List<Object[]> params = new ArrayList<>(metas.size());
        long user = RequestContext.getOrCreate().getCurrUserId();
        BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        for (int i = 0; i < metas.size(); i++) {
            BalanceUpdateRuleMetadata meta = metas.get(i);
            if (meta == null) continue;
            String balName = getBalanceTableNumber(meta);
            long ver = getMetaVer(meta);
            // The same buildDiffXml(meta, null, true) call in both paths produces the stored
            // ruleInfo snapshot.
            String ruleInfo = template.buildDiffXml(meta, null, true);
            String dataRisk = bals.contains(balName) ? "1" : "0";
            // The element order must match the column list in batchSaveRuleVer: id, rule id, dev
            // type, isv, def type, data risk, version, before-version, rule info, def info,
            // creator, create time.
            params.add(new Object[] { ids[i], meta.getId(), meta.getDevType(), meta.getIsv(), defType, dataRisk, ver, ver, ruleInfo, null, user, now });
        }
        batchSaveRuleVer(params);
    }

    /**
     * Returns null when meta or its rule element is null, which the caller treats as blank and
     * skips.
     */
    private String getBalanceTableNumber(BalanceUpdateRuleMetadata meta) {
        return meta == null || meta.getRuleElement() == null ? null : meta.getRuleElement().getBalanceTableNumber();
    }

    /**
     * Requires a non-null rule element on newMeta; any exception raised here is logged by
     * trySaveRuleVer4Meta.
     */
    private void doSaveRuleVer4Meta(BalanceUpdateRuleMetadata newMeta) {
        Set<String> bals = new HashSet<>(2);
        bals.add(newMeta.getRuleElement().getBalanceTableNumber());
        bals = BalVerUtil.filterUpdatedBal(bals);
        // A null result means the rule has no stored version, which checkDefs records as an add
        // and getMetaVer turns into before-version 0.
        BalanceUpdateRuleMetadata oldMeta = new BalanceUpdateRuleReader().loadMeta(newMeta.getId(), false);
        // The boolean tells checkDefs whether this rule's balance table passed filterUpdatedBal.
        JSONObject result = checkDefs(oldMeta, newMeta, bals.contains(newMeta.getRuleElement().getBalanceTableNumber()));
        long id = DB.genGlobalLongId();
        String ruleId = newMeta.getId();
        BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        String ruleInfo = template.buildDiffXml(newMeta, null, true);
        String dataRisk = result.getBooleanValue("datarisk") ? "1" : "0";
        // Def type and datarisk come from checkDefs, and the whole diff JSON is stored as the
        // definition info.
        Object[] param = new Object[] { id, ruleId, newMeta.getDevType(), newMeta.getIsv(), result.getString("deftype"), dataRisk, getMetaVer(newMeta), getMetaVer(oldMeta), ruleInfo, result.toJSONString(), RequestContext.getOrCreate().getCurrUserId(), new Date() };
        List<Object[]> params = new ArrayList<>(1);
        params.add(param);
        batchSaveRuleVer(params);
    }

    /**
     * For a new rule, the record holds only deftype ADD and a datarisk equal to updated. For an
     * existing rule, it holds deftype MODIFY plus the base_defs, filter_defs, colmap_defs and
     * logic_defs arrays, and datarisk is true only when updated is true and BalVerUtil.checkRisk
     * finds risk in one of those arrays.
     */
    private JSONObject checkDefs(BalanceUpdateRuleMetadata oldMeta, BalanceUpdateRuleMetadata newMeta, boolean updated) {
        final JSONObject info = new JSONObject();
        if (oldMeta == null) {
            info.put("deftype", BalVerUtil.DEF_ADD);
            info.put("datarisk", updated);
        } else {
            info.put("deftype", BalVerUtil.DEF_MODIFY);
            BalanceUpdateRuleElement oldRule = oldMeta.getRuleElement();
            BalanceUpdateRuleElement newRule = newMeta.getRuleElement();
            buildBaseCheckInfo(info, oldRule, newRule);
            buildFilterCheckInfo(info, oldRule, newRule);
            buildColMapCheckInfo(info, oldRule, newRule);
            buildLogicColCheckInfo(info, oldRule, newRule);
            // Appends the isv comparison into base_defs as a non-risky entry, so it must run after
            // buildBaseCheckInfo has stored that array.
            buildRuleBaseCheckInfo(info.getJSONArray("base_defs"), oldMeta.getIsv(), newMeta.getIsv(), "isv", false);
            // Because of the &&, checkRisk is not evaluated when the table was not updated.
            info.put("datarisk", updated && checkRisk(info));
        }
        return info;
    }

    /**
     * Each attribute adds an entry only when its old and new values differ; among these
     * attributes, only readabletype is passed with risk false.
     */
    private void buildBaseCheckInfo(JSONObject totalInfo, BalanceUpdateRuleElement oldRule, BalanceUpdateRuleElement newRule) {
        JSONArray baseDefs = new JSONArray();

        buildRuleBaseCheckInfo(baseDefs, oldRule.getBalanceTableNumber(), newRule.getBalanceTableNumber(), "bal", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getSourceEntityNumber(), newRule.getSourceEntityNumber(), "bill", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getUpdate(), newRule.getUpdate(), "update", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getRollback(), newRule.getRollback(), "rollback", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getUpdateType(), newRule.getUpdateType(), "updatetype", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getPeriodQtyType(), newRule.getPeriodQtyType(), "periodqtytype", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getSysStatus(), newRule.getSysStatus(), "sysstatus", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getReadableType(), newRule.getReadableType(), "readabletype", false);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getPeriodFilterType(), newRule.getPeriodFilterType(), "periodpolicy", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getPeriodField(), newRule.getPeriodField(), "periodfieldname", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getBizDateField(), newRule.getBizDateField(), "bizdatefieldname", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getYearField(), newRule.getYearField(), "yearfieldname", true);
        buildRuleBaseCheckInfo(baseDefs, oldRule.getMonthField(), newRule.getMonthField(), "monthfieldname", true);

        totalInfo.put("base_defs", baseDefs);
    }



    /**
     * Matches logic columns by their logicCol key. Each new column removes its old match from the
     * map, so the entries left afterwards are deleted columns, which are reported with a null new
     * side.
     */
    private void buildLogicColCheckInfo(JSONObject totalInfo, BalanceUpdateRuleElement oldRule,
                                          BalanceUpdateRuleElement newRule) {
        Map<String, BalanceLogicConf> logicColMap = getLogicCols(oldRule);
        JSONArray defs = new JSONArray();

        List<BalanceLogicConf> newCols = newRule.getLogicConfs();
        BalanceLogicConf oldLogic;
        for (BalanceLogicConf item : newCols) {
            oldLogic = logicColMap.remove(item.getLogicCol());
            buildLogicColItemCheckInfo(defs, oldLogic, item);
        }

        for (BalanceLogicConf logic : logicColMap.values()) {
            buildLogicColItemCheckInfo(defs, logic, null);
        }

        totalInfo.put("logic_defs", defs);
    }

    /**
     * Compares one target field's mapping through its getSrcColOrExpr text. A mapping of another
     * value type yields null and is ignored when it is added or removed. When a mapping changes
     * between such a type and a source field or expression, null appears as one side of the entry.
     */
    private void buildColMapItemCheckInfo(JSONArray defs, BalanceFieldMapItem oldItem, BalanceFieldMapItem newItem) {
        if (oldItem == null) {
            if (newItem != null) { //新增字段映射
                String srcColOrExpr = getSrcColOrExpr(newItem); //新增映射关系，无需设置新前值类型
                if (srcColOrExpr != null) {
                    defs.add(buildRuleDefInfo4ColMap("", srcColOrExpr, newItem.getTargetField(), "", newItem.getValType()));
                }
            }
        } else {
            if (newItem != null) {
                String oldSrcColOrExpr = getSrcColOrExpr(oldItem);
                String newSrcColOrExpr = getSrcColOrExpr(newItem);
                if (!Objects.equals(oldSrcColOrExpr, newSrcColOrExpr)) {
                    defs.add(buildRuleDefInfo4ColMap(oldSrcColOrExpr, newSrcColOrExpr, newItem.getTargetField(),
                            oldItem.getValType(), newItem.getValType()));
                }//else 相同，无变化
            } else { //删除原本有的字段映射
                String srcColOrExpr = getSrcColOrExpr(oldItem);
                if (srcColOrExpr != null) {
                    defs.add(buildRuleDefInfo4ColMap(srcColOrExpr, "", oldItem.getTargetField(), oldItem.getValType(), ""));
                }
            }
        }
    }

    /**
     * Adds old and new value types to a standard def entry; every field-mapping entry is built
     * with risk true.
     */
    private JSONObject buildRuleDefInfo4ColMap(String oldVal, String newVal, String item, String oldValType, String newValType) {
        JSONObject info = BalVerUtil.buildDefInfo(oldVal, newVal, item, true);
        info.put("old_val_type", oldValType);
        info.put("new_val_type", newValType);
        return info;
    }

    /**
     * Keys the old logic confs by logicCol; if two confs share a key, the later one replaces the
     * earlier one and only it is compared.
     */
    private Map<String, BalanceLogicConf> getLogicCols(BalanceUpdateRuleElement oldRule) {
        List<BalanceLogicConf> logicConf = oldRule.getLogicConfs();
        Map<String, BalanceLogicConf> map = new HashMap<>(logicConf.size());
        for (BalanceLogicConf item : logicConf) {
            map.put(item.getLogicCol(), item);
        }
        return map;
    }

    /**
     * Keys the old mappings by target field; a duplicated target keeps only the last item.
     */
    private Map<String, BalanceFieldMapItem> getMapCols(BalanceUpdateRuleElement oldRule) {
        BalanceFieldMapPolicy policy = oldRule.getFieldMapPolicy();
        List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
        Map<String, BalanceFieldMapItem> map = new HashMap<>(items.size());
        for(BalanceFieldMapItem item : items) {
            map.put(item.getTargetField(), item);
        }
        return map;
    }

    /**
     * For example, value type "0" with source field qty gives "src = qty", and type "6" with a
     * null formula gives "expr = null".
     */
    private String getSrcColOrExpr(BalanceFieldMapItem newItem) {
        String valType = newItem.getValType();
        // "0": 源字段映射, "6": 表达式
        if ("0".equals(valType)) {
            return "src = " + newItem.getSourceField();
        } else if ("6".equals(valType)) {
            BalanceFormula expr = newItem.getExpr();
            return "expr = " + (expr == null ? "null" : expr.getExpression());
        }
        return null;
    }

    private void buildLogicColItemCheckInfo(JSONArray defs, BalanceLogicConf oldLogic, BalanceLogicConf newLogic) {
        if (oldLogic == null) {
            if (newLogic != null) { //新增逻辑列
                defs.add(BalVerUtil.buildDefInfo("", newLogic.getLogicSrc(), newLogic.getLogicCol(), true));
            }
        } else {
            if (newLogic != null) {
                String oldLogicSrc = oldLogic.getLogicSrc();
                String newLogicSrc = newLogic.getLogicSrc();
                if (!Objects.equals(oldLogicSrc, newLogicSrc)) {
                    defs.add(BalVerUtil.buildDefInfo(oldLogic.getLogicSrc(), newLogic.getLogicSrc(), newLogic.getLogicCol(), true));
                } //else 相同，不变化
            } else {//删除原本有的逻辑列
                defs.add(BalVerUtil.buildDefInfo(oldLogic.getLogicSrc(), "", oldLogic.getLogicCol(), true));
            }
        }
    }

    /**
     * Uses a null-aware comparison: two nulls count as equal, while null against "" counts as a
     * change. For example, update "A" to "B" adds one entry with item "update".
     */
    private void buildRuleBaseCheckInfo(JSONArray baseDefs, String oldVal, String newVal, String item, boolean risk) {
        if (!Objects.equals(oldVal, newVal)) {
            baseDefs.add(BalVerUtil.buildDefInfo(oldVal, newVal, item, risk));
        }
    }

    /**
     * Compares the rendered filter text and adds at most one entry, under item datafilter, marked
     * risky.
     */
    private void buildFilterCheckInfo(JSONObject totalInfo, BalanceUpdateRuleElement oldRule,
                                      BalanceUpdateRuleElement newRule) {
        String oldFs = getExpression(oldRule);
        String newFs = getExpression(newRule);
        JSONArray info = new JSONArray(1);
        if (!Objects.equals(oldFs, newFs)) {
            info.add(BalVerUtil.buildDefInfo(oldFs, newFs,  "datafilter", true));
        }
        totalInfo.put("filter_defs", info);
    }

    /**
     * Returns null when the data filter policy has no balance condition; the policy object itself
     * must be present.
     */
    private String getExpression(BalanceUpdateRuleElement rule) {
        BalanceDataFilterPolicy dfPolicy = rule.getDfPolicy();
        BalanceCondition cd = dfPolicy.getBalanceCondition();
        if (cd != null) {
            return getExpression(cd.getFilterCondition());
        }
        return null;
    }

    /**
     * Concatenates the rows in order. An empty row list yields "" rather than null, so an absent
     * filter and an empty filter compare as different.
     */
    private String getExpression(FilterCondition cd) {
        if (cd != null) {
            List<SimpleFilterRow> filterRow = cd.getFilterRow();
            StringBuilder expr = new StringBuilder();
            int len = filterRow.size();
            for (int i = 0; i < len; i++) {
                expr.append(getExpression(filterRow.get(i), i == len - 1));
            }
            return expr.toString();
        }
        return null;
    }

    /**
     * For example, "(", qty, compare type "21", value 5, ")" and logic "0" on a row that is not
     * last give "( qty > 5 ) and ". Any logic other than "0" gives "or ", and the last row gets no
     * connector.
     */
    private String getExpression(SimpleFilterRow row, boolean isLast) {
        if (row != null) {
            return row.getLeftBracket() + " " //括号
                    + row.getFieldName() + " " //字段名
                    + buildCpStr(row.getCompareType()) + " "//比较器
                    + buildValStr(row.getValue()) + " "//值
                    + row.getRightBracket() + " "//右括号
                    + (isLast ? "" : "0".equals(row.getLogic()) ? "and " : "or "); //逻辑连接符
        }
        return "";
    }

    /**
     * Translates compare-type codes into operator symbols for the diff text; codes not listed pass
     * through unchanged, and null becomes "".
     */
    private String buildCpStr(String cp) {
        //转换比较符
        if (cp != null) {
            switch (cp) {
                case "67": return "=";
                case "83": return "!=";
                case "21": return ">";
                case "65": return ">=";
                case "36": return "<";
                case "19": return "<=";
                case "17": return "in";
                case "34": return "not in";
                case "59": return "like";
                case "58": return "not like";
                default: return cp;
            }
        } else {
            return "";
        }
    }

    /**
     * Joins the values with commas so that multi-value comparisons render as one list; an empty
     * list gives "".
     */
    private String buildValStr(List<FilterValue> vals) {
        StringBuilder valStr = new StringBuilder();
        int i = 0;
        for (FilterValue val : vals) {
            if (i > 0) { //in类型，是多个值，用逗号隔开
                valStr.append(",");
            }
            valStr.append(val.getValue());
            i++;
        }
        return valStr.toString();
    }

    /**
     * Uses the same remove-then-leftover matching as the logic columns, keyed by target field;
     * entries left in colsMap are mappings that the new rule dropped.
     */
    private void buildColMapCheckInfo(JSONObject totalInfo, BalanceUpdateRuleElement oldRule,
                                      BalanceUpdateRuleElement newRule) {
        Map<String, BalanceFieldMapItem> colsMap = getMapCols(oldRule);
        BalanceFieldMapPolicy policy = newRule.getFieldMapPolicy();
        BalanceFieldMapItem oldItem;
        JSONArray defs = new JSONArray();
        List<BalanceFieldMapItem> items = policy.getBalanceFieldMapItems();
        for (BalanceFieldMapItem item : items) {
            oldItem = colsMap.remove(item.getTargetField());
            buildColMapItemCheckInfo(defs, oldItem, item);
        }

        for (BalanceFieldMapItem item : colsMap.values()) {
            buildColMapItemCheckInfo(defs, item, null);
        }

        totalInfo.put("colmap_defs", defs);
    }

    /**
     * Returns true on the first of the four diff arrays that BalVerUtil.checkRisk reports as
     * risky.
     */
    private boolean checkRisk(JSONObject info) {
        return BalVerUtil.checkRisk(info, "base_defs")
                || BalVerUtil.checkRisk(info, "filter_defs")
                || BalVerUtil.checkRisk(info, "colmap_defs")
                || BalVerUtil.checkRisk(info, "logic_defs");
    }

    /**
     * The twelve placeholders follow the order in which both callers fill each Object[].
     */
    private void batchSaveRuleVer(List<Object[]> params) {
        String insertVerSql =
                "insert into t_bal_updaterule_ver (fid,fruleid,fruletype,fisv,fdeftype,fdatarisk, "
                        + "fver,fbeforever,fruleinfo_tag,fdefinfo_tag, fcreater,fcreatedate) values (?,?,?,? ,?,?,?,? ,?,?,?,?)";
        BalVerUtil.batchSaveByNewTx(insertVerSql, params);
    }

    /**
     * Returns 0 for missing metadata, which gives a new rule's before-version. A dev type of "2"
     * reads the ext version, and any other value reads the ori version.
     */
    private long getMetaVer(BalanceUpdateRuleMetadata meta) {
        if (meta == null) return 0L;
        return meta.getDevType().equals("2") ?
                meta.getRuleElement().getExtVersion() : meta.getRuleElement().getOriVersion();
    }

}
