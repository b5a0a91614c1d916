/*
 * Saves, deletes and rebuilds balance update rule metadata, and keeps rule cache versions and
 * operation bindings in step with those changes. Saving fills in missing subsystem and bizapp ids
 * from the source entity's design record, then records a rule version. It then writes through a
 * MetadataWriter for the BalanceUpdateModel and bumps the cache version of the balance table and
 * of the source entity. Deleting removes each loaded design record and then either rebuilds the
 * master rule or gathers entity numbers whose caches are bumped once at the end. Rebuilding
 * deletes the runtime row by number, then regenerates it by id under a per-id distributed lock.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class BalanceUpdateRuleWriter {
    /**
     * Rule key under which updateRuleBizOp registers the collected operation keys for an entity.
     */
    private static final String OPBIZRULE = "CallBalanceUpdate";

    public static Map<String, Object> save(BalanceUpdateRuleMetadata ruleMetadata) {
        // Runs first, so the ids are already set on the metadata when the version is saved and the
        // metadata is written.
        setBizappId(ruleMetadata);
        BalRuleVerHandle balRuleVerHandle = new BalRuleVerHandle();
        balRuleVerHandle.trySaveRuleVer4Meta(ruleMetadata);
        MetadataWriter writer = new MetadataWriter("BalanceUpdateModel");
        Map<String, Object> result = writer.save(new AbstractMetadata[]{ruleMetadata});
        // Cache versions are bumped only after writer.save returns; if the write throws, no cache
        // is touched.
        updateRuleCache(ruleMetadata);
        return result;
    }

    /**
     * Bumps the cache version of both entities a rule links: the balance table and the source
     * entity.
     */
    private static void updateRuleCache(BalanceUpdateRuleMetadata ruleMetadata) {
        BalanceUpdateRuleElement ruleElement = ruleMetadata.getRuleElement();
        BalanceRuleCacheUtils.updateRuleVersion(ruleElement.getBalanceTableNumber());
        BalanceRuleCacheUtils.updateRuleVersion(ruleElement.getSourceEntityNumber());
    }

    /**
     * Takes a set, so an entity shared by several deleted rules is bumped only once.
     */
    private static void updateRuleCache(Set<String> balEntityNames) {
        for (String balEntityName : balEntityNames) {
            BalanceRuleCacheUtils.updateRuleVersion(balEntityName);
        }
    }

    /**
     * Only ids that BusinessDataReader.load returns are processed. The result reports success once
     * the loop finishes; an exception from any delete propagates instead.
     */
    public static Map<String, Object> delete(String[] ruleIds) {

        IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);

        MetadataWriter metadataWriter = new MetadataWriter("BalanceUpdateModel");

        Set<String> entityName = new HashSet<>();
        Object[] designRules = BusinessDataReader.load(ruleIds, designMetaType);
        for (Object designRule : designRules) {
            DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta) designRule;

            // The design record is deleted before handleDesignMeta runs, so for devType "2" the
            // master is rebuilt after this record is already gone.
            metadataWriter.delete(designMeta.getId(), designMetaType, designMetaType_Lang);
            handleDesignMeta(entityName, designMeta);
        }
        updateRuleCache(entityName);

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", ResManager.loadKDString("删除成功。", "BalanceUpdateRuleWriter_0", Constant.SYS_TYPE));
        return result;
    }

    /**
     * Mutates entityName. For devType "2", no numbers are added here, because
     * rebuildRuntimeMetaById bumps the master rule's caches itself. Any other devType, including
     * null, adds this record's balance table and source entity numbers.
     */
    static void handleDesignMeta(Set<String> entityName, DesignBalanceRuleMeta designMeta) {
        String devType = designMeta.getDevType();
        String masterId = designMeta.getMasterId();
        // devType "2": rebuild the runtime metadata of the master rule
        if (StringUtils.equals("2", devType)) {
            String number = BalanceUpdateRuleReader.getNumberById(masterId);
            rebuildRuntimeMetaByNumber(number);
        } else {
            entityName.add(designMeta.getBalanceTableNumber());
            entityName.add(designMeta.getSourceEntityNumber());
        }
    }

    /**
     * Throws metaNotFound when no id maps to the number. Otherwise the stored runtime row is
     * deleted before it is regenerated from the id.
     */
    public static void rebuildRuntimeMetaByNumber(String number) {
        String id = BalanceUpdateRuleReader.getIdByNumber(number);

        if (id != null) {

            delRuntimeMetaByNumber(number);
            rebuildRuntimeMetaById(id);
        } else {
            throw new KDException(BosErrorCode.metaNotFound, ResManager.loadKDString("number为{0}的余额更新规则不存在。", "BalanceUpdateRuleWriter_1", Constant.SYS_TYPE, number));
        }
    }

    /**
     * A blank id returns silently, unlike a missing rule, which throws. A reentrant distributed
     * lock keyed by the id serialises concurrent rebuilds of the same rule, and it is released
     * when the try block closes.
     */
    public static void rebuildRuntimeMetaById(String id) {
        try (TraceSpan tracer = Tracer.create("BalanceUpdateRuleWriter", "rebuildRuntimeMetaById")) {
            if (StringUtils.isEmpty(id)) {
                return;
            }
            try (DLock lock = DLock.createReentrant("BalanceUpdateRuleWriter-" + id)) {
                lock.lock();
                BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
                BalanceUpdateRuleMetadata metadata = reader.loadMeta(id, true);
                if (metadata == null) {
                    throw new KDException(BosErrorCode.metaNotFound, ResManager.loadKDString("id为{0}的余额更新规则不存在。", "BalanceUpdateRuleWriter_2", Constant.SYS_TYPE, id));
                }
                // The cache is bumped before regeneration, so it is bumped even if
                // rebuildRuntimeMeta then fails.
                updateRuleCache(metadata);
                // Uses the model type of the loaded metadata, not the fixed BalanceUpdateModel
                // that save uses.
                MetadataWriter metadataWriter = new MetadataWriter(metadata.getModelType());
                metadataWriter.rebuildRuntimeMeta(new AbstractMetadata[]{metadata});
            }
        }
    }

    private static void delRuntimeMetaByNumber(String number) {
        try (TraceSpan span = Tracer.create("BalanceUpdateRuleWriter", "delRuntimeMetaByNumber");
             TXHandle txHandle = TX.required("delRuntimeMetaByNumber")) {

            // Removes every row with this number; if no row matches, nothing changes.
            DB.execute(DBRoute.meta, "delete from t_bal_UpdateRule where fnumber=?", new SqlParameter[]{new SqlParameter(":FNumber", Types.VARCHAR, number)});
        }
    }

    /**
     * Acts only when the bizapp id is blank. It reads the first design row matching the source
     * entity number and copies its subsystem and bizapp ids; with no row, both stay unchanged.
     */
    private static void setBizappId(BalanceUpdateRuleMetadata ruleMetadata) {
        if (StringUtils.isBlank(ruleMetadata.getBizappId())) {
            String sql = "SELECT FNumber, FSubsysId, FBizAppId FROM t_meta_entitydesign WHERE FNumber = ?";
            SqlParameter[] params = {
                    new SqlParameter(":FNumber", Types.VARCHAR, ruleMetadata.getRuleElement().getSourceEntityNumber()),
            };
            DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Object>() {
                @Override
                public Object handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        int subSysId = rs.getInt("FSubsysId");
                        String bizAppId = rs.getString("FBizAppId");
                        ruleMetadata.setSubSysId(subSysId);
                        ruleMetadata.setBizappId(bizAppId);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Registers the distinct non-blank update and rollback keys for the entity. Example: updates
     * "audit" and "audit" with rollback "unaudit" build ",audit,unaudit,audit". This splits into
     * "", "audit", "unaudit", "audit"; the blank piece is dropped and the set holds audit and
     * unaudit. A key containing commas becomes several keys.
     */
    public static void updateRuleBizOp(String entityNumber, List<BalanceUpdateRuleElement> rules) {

        String op = null;
        StringBuilder opKeyStr = new StringBuilder();
        for (BalanceUpdateRuleElement rule : rules) {
            op = rule.getUpdate();
            if (StringUtils.isNotBlank(op)) {
                opKeyStr.append(',').append(op);
            }
            op = rule.getRollback();
            if (StringUtils.isNotBlank(op)) {
                opKeyStr.append(',').append(op);
            }
        }
        String[] opArr = opKeyStr.toString().split(",");
        Set<String> opKeys = new HashSet<>();
        for (String opKey : opArr) {
            if (StringUtils.isNotBlank(opKey)) {
                opKeys.add(opKey);
            }
        }
        // With no keys, saveOpBizRuleSet is not called at all. The HashSet leaves the list order
        // unspecified.
        if (!opKeys.isEmpty()) {
            OpBizRuleSetWriter.saveOpBizRuleSet(entityNumber, OPBIZRULE, new ArrayList<>(opKeys));
        }
    }
}
