/*
 * Stores balance update rule metadata on the meta database route: a per-rule custom status flag
 * kept in the design type's "_S" table, and the runtime rule rows built from design metadata. save
 * writes the flag and afterReadMeta reads it back, defaulting to "1" when no row exists, while
 * loadDisableExtend reports which given ids have a stored flag other than "1". saveRuntimeMeta
 * clears the distributed caches of the rule, its source entity and its balance table. Unless a
 * level-2 build error was collected, it then replaces the runtime rows in one transaction and
 * rebinds the source entity's operations. Both entity types are resolved once and shared across
 * instances, while the error list belongs to each instance.
 */
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.IMetadataDaoPlugIn;
import kd.bos.metadata.exception.ErrorInfo;

public class BalanceUpdateRuleMetaDaoPlugin implements IMetadataDaoPlugIn {

    /**
     * Static, lazily filled cache of the ORM type; read it only through getDesignMetaType, since
     * it is null before the first call.
     */
    private static IDataEntityType designMetaType;
    private static IDataEntityType runtimeMetaType;

    /**
     * Errors added by non-draft runtime saves on this instance; hasBuildError scans it for level-2
     * entries.
     */
    private List<ErrorInfo> errors = new ArrayList<>();

    private static synchronized IDataEntityType getDesignMetaType() {
        if (designMetaType == null) {
            designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        }
        return designMetaType;
    }

    private static synchronized IDataEntityType getRuntimeMetaType() {
        if (runtimeMetaType == null) {
            runtimeMetaType = OrmUtils.getDataEntityType(RuntimeBalanceUpdateRuleMeta.class);
        }
        return runtimeMetaType;
    }

    /**
     * Returns the ids whose status row holds an FCustStatus other than "1"; ids with no row are
     * left out. For ids {a, b, c} where a is "1", b is "2" and c has no row, the result is {b}. An
     * empty input returns an empty set without a query.
     */
    @Override
    public HashSet<String> loadDisableExtend(HashSet<String> extObjectIds) {
        HashSet<String> disableIds = new HashSet<>();
        if (extObjectIds.isEmpty()) {
            return disableIds;
        }
        // One "?" per id, so three ids give "IN (?,?,?)".
        List<String> placeholders = new ArrayList<>(extObjectIds.size());
        SqlParameter[] params = new SqlParameter[extObjectIds.size()];
        int i = 0;
        for (String extObjectId : extObjectIds) {
            placeholders.add("?");
            params[i] = new SqlParameter(":FId" + i, Types.VARCHAR, extObjectId);
            i++;
        }
        String sql = String
            .format("SELECT FId FROM %s_S WHERE FCustStatus <> '1' and FId IN (%s) ",
                getDesignMetaType().getAlias(), StringUtils.join(placeholders.toArray(), ","));
        ResultSetHandler<List<String>> action = rs -> {
            List<String> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getString("FId"));
            }
            return ids;
        };
        List<String> list = DB.query(DBRoute.meta, sql, params, action);
        disableIds.addAll(list);
        return disableIds;
    }

    /**
     * Only the status flag is written here; the cast throws ClassCastException for any other
     * metadata type.
     */
    @Override
    public void save(AbstractMetadata[] metadatas) {
        for (AbstractMetadata metadata : metadatas) {
            saveStatus((BalanceUpdateRuleMetadata) metadata);
        }
    }

    @Override
    public void afterReadMeta(AbstractMetadata meta) {
        loadStatus((BalanceUpdateRuleMetadata) meta);
    }

    public void saveRuntimeMeta(AbstractMetadata[] metadatas) {
        saveRuntimeMeta(false, metadatas);
    }

    @Override
    public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
        // Only the first BalanceUpdateRuleMetadata in the array is handled; later ones and other
        // types are skipped.
        BalanceUpdateRuleMetadata ruleMetadata = null;
        for (AbstractMetadata meta : metadatas) {
            if (!(meta instanceof BalanceUpdateRuleMetadata)) {
                continue;
            }
            ruleMetadata = (BalanceUpdateRuleMetadata) meta;
            break;
        }
        // For devType "2" the rule is swapped for the runtime metadata loaded by its master id, so
        // the rows, caches and bindings below come from that master.
        if (ruleMetadata != null && StringUtils.equals(ruleMetadata.getDevType(), "2")) {
            BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
            ruleMetadata = reader.loadMeta(ruleMetadata.getMasterId(), true);
        }
        if (ruleMetadata == null) {
            return;
        }

        // Caches are cleared before building, so even a save stopped by a build error drops the
        // cached entries.
        clearCache(ruleMetadata);
        List<RuntimeBalanceUpdateRuleMeta> runtimeMetas = ruleMetadata.buildRuntimeMetadata();
        // Draft saves add no build errors, so their errors cannot stop the write.
        if (!isDraft) {
            // 部署时
            errors.addAll(ruleMetadata.getBuildErrors());
        }

        if (hasBuildError()) {
            // 保存运行时的报错
            return;
        }

        // Old rows for the rule id are deleted and the new list is saved in one required
        // transaction, so a failure in either step leaves the previous rows. Operation binding
        // runs only after this block completes without throwing.
        try (TXHandle txh = TX.required()) {
            try {
                BusinessDataWriter.delete(getRuntimeMetaType(), new Object[] {ruleMetadata.getId()});
                BusinessDataWriter.save(getRuntimeMetaType(), runtimeMetas.toArray());
            } catch (Throwable e) {
                txh.markRollback();
                throw e;
            }
        }
        // 生成运行时元数据后，绑定表单操作及服务插件
        bindOperationService(ruleMetadata);
    }

    /**
     * Cache clearing is best effort: anything thrown while reading the design row or clearing
     * caches is swallowed, so the runtime rows for id are still deleted.
     */
    @Override
    public void delete(String id) {
        try {
            DesignBalanceRuleMeta designMeta = (DesignBalanceRuleMeta) BusinessDataReader.read(id, getDesignMetaType(), false);
            if (designMeta != null) {
                clearCache(designMeta);
            }
        } catch (Throwable e) {}
        BusinessDataWriter.delete(getRuntimeMetaType(), new Object[] {id});
    }

    private boolean hasBuildError() {
        for (ErrorInfo errorInfo : errors) {
            if (errorInfo.getLevel() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the FNumber stored under id in the given type's table, or null when no row matches.
     */
    private static String readOldNumber(String id, IDataEntityType type) {
        String sql = String.format("select FNumber from %s where FId = ? ", type.getAlias());
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FId", Types.VARCHAR, id);
        ResultSetHandler<String> action = rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * Writes the status row: it checks whether the row exists, then runs an update or an insert.
     */
    private void saveStatus(BalanceUpdateRuleMetadata meta) {
        // The existence check returns whatever the first rs.next() reports, so it is true when at
        // least one row matches.
        String sqlExists = String.format("select FID from %s_S where FId = ? ", getDesignMetaType().getAlias());
        SqlParameter[] paramsExists = new SqlParameter[1];
        paramsExists[0] = new SqlParameter(":FId", Types.VARCHAR, meta.getId());
        boolean exists = DB.query(DBRoute.meta, sqlExists, paramsExists, ResultSet::next);
        String sql = null;
        SqlParameter[] params = null;
        if (exists) {
            sql = String.format("update %s_S set FCustStatus = ? where FId = ? ", getDesignMetaType().getAlias());
            params = new SqlParameter[2];
            params[0] = new SqlParameter(":FCustStatus", Types.CHAR, meta.getRuleElement().getCustStatus());
            params[1] = new SqlParameter(":FId", Types.VARCHAR, meta.getId());
        } else {
            sql = String.format("insert into %s_S (FID, FCustStatus) values (?, ?)", getDesignMetaType().getAlias());
            params = new SqlParameter[2];
            params[0] = new SqlParameter(":FId", Types.VARCHAR, meta.getId());
            params[1] = new SqlParameter(":FCustStatus", Types.CHAR, meta.getRuleElement().getCustStatus());
        }
        DB.execute(DBRoute.meta, sql, params);
    }

    /**
     * Returns true after copying a stored flag into the rule element; with no row it sets "1" and
     * returns false, a value afterReadMeta ignores.
     */
    private boolean loadStatus(BalanceUpdateRuleMetadata meta) {
        String sql = String.format("select FCustStatus from %s_S where FId = ? ", getDesignMetaType().getAlias());
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FId", Types.VARCHAR, meta.getId());
        ResultSetHandler<Boolean> action = rs -> {
            if (rs.next()) {// 存在，则读取状态值
                String custStatus = rs.getString(1);
                meta.getRuleElement().setCustStatus(custStatus);
                return true;
            } else {// 不存在，默认启用
                meta.getRuleElement().setCustStatus("1");
            }
            return false;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * For devType "2" the number is read from the runtime table under the master id. A blank
     * result, such as when no runtime row exists yet, falls back to the metadata's own number.
     */
    private void clearCache(BalanceUpdateRuleMetadata ruleMetadata) {
        String ruleId = ruleMetadata.getId();
        if (ruleMetadata.getDevType().equals("2")) {
            ruleId = ruleMetadata.getMasterId();
        }
        String oldNumber = readOldNumber(ruleId, getRuntimeMetaType());
        if(StringUtils.isBlank(oldNumber)){
            oldNumber = ruleMetadata.getNumber();
        }
        //清理分布式缓存
        clearCache(oldNumber, ruleMetadata.getRuleElement().getBalanceTableNumber(),
            ruleMetadata.getRuleElement().getSourceEntityNumber());
    }

    /**
     * Delete-time variant working from the design row; for devType "2" the number comes from the
     * master's design row and is null if that row is absent.
     */
    private void clearCache(DesignBalanceRuleMeta designMeta) {
        String number = designMeta.getNumber();
        if(StringUtils.equals("2", designMeta.getDevType())){
            number = readOldNumber(designMeta.getMasterId(), getDesignMetaType());
        }
        clearCache(number, designMeta.getBalanceTableNumber(),
            designMeta.getSourceEntityNumber());
    }

    /**
     * Drops three distributed entries: the rule keyed by number, and the rule lists of the source
     * entity and of the balance table.
     */
    private void clearCache(String number, String balanceTableNumber,
        String sourceEntityNumber){
        BalanceRuleCacheUtils.removeRuleDistributeCache(number);
        BalanceRuleCacheUtils.removeBillRuleListDistributeCache(sourceEntityNumber);
        BalanceRuleCacheUtils.removeTableRuleListDistributeCache(balanceTableNumber);
    }

    /**
     * The rule's own element is appended to the rules read for its source entity, so the list
     * passed to updateRuleBizOp includes it.
     */
    private void bindOperationService(BalanceUpdateRuleMetadata ruleMetadata){
        // 生成运行时元数据后，绑定表单操作及服务插件
        String entityNumber = ruleMetadata.getRuleElement().getSourceEntityNumber();
        List<BalanceUpdateRuleElement> rules = BalanceUpdateRuleReader.loadRulesBySrcBill(entityNumber);
        rules.add(ruleMetadata.getRuleElement());
        BalanceUpdateRuleWriter.updateRuleBizOp(entityNumber, rules);
    }

}
