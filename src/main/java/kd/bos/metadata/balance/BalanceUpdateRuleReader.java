/*
 * Reads balance update rules from the metadata database. Ids are found with SQL on
 * T_BAL_UpdateRuleDesign by number, master id, source entity number or balance table number. Full
 * rule metadata is read through MetadataReader with the DesignBalanceRuleMeta type. The by-balance
 * and by-source lookups chain an id query, which in runtime mode skips rows whose FType is "2",
 * with one metadata read per id. No state is kept between calls.
 */
package kd.bos.metadata.balance;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataReader;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额更新规则获取类
 */
@SdkPublic
public class BalanceUpdateRuleReader {

    /**
     * 读取余额更新规则设计时元数据
     * @param id     主键
     * @param runtime 是否运行时
     */
    public BalanceUpdateRuleMetadata loadMeta(String id, boolean runtime) {
        // Reads the full metadata, not only the base metadata.
        return loadMeta(id, runtime, false);
    }

    /**
     * 读取余额更新规则设计时元数据
     * @param id
     * @param runtime 是否运行时
     * @param isBaseMeta 是否仅基础元数据
     */
    public BalanceUpdateRuleMetadata loadMeta(String id, boolean runtime, boolean isBaseMeta) {
        // Each call resolves the ORM type and creates its own MetadataReader.
        IDataEntityType designerMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        MetadataReader reader = new MetadataReader();
        AbstractMetadata meta = reader.readMeta(id, designerMetaType, runtime, isBaseMeta);
        // The cast assumes the stored metadata is a BalanceUpdateRuleMetadata; a null read passes
        // through as null.
        return (BalanceUpdateRuleMetadata) meta;
    }

    /**
     * 根据规则编码[编号]获取其ID
     * @param number 规则编码
     * @return 规则ID
     */
    @SdkInternal
    public static String getIdByNumber(String number) {
        // Returns the first matching FID, or null when no rule has that number.
        String sql = "select FID from T_BAL_UpdateRuleDesign where FNUMBER = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", Types.VARCHAR, number);
        ResultSetHandler<String> action = rs -> {
            if (rs.next()) {
                return rs.getString("FID");
            }
            return null;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 根据规则ID获取其编码[编号]
     * @param id 规则ID
     * @return 规则编码
     */
    @SdkInternal
    public static String getNumberById(String id) {
        // Null when no design row has that id.
        String sql = "select FNUMBER from T_BAL_UpdateRuleDesign where FID = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID", Types.VARCHAR, id);
        ResultSetHandler<String> action = rs -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 是否存在扩展规则
     * @param id 原始的规则id
     */
    @SdkInternal
    public boolean hadExtRules(String id) {
        IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        DesignBalanceRuleMeta designMeta =
            (DesignBalanceRuleMeta) BusinessDataReader.read(id, dType, false);

        // A rule whose own devType is "2" counts as having extensions without a query; the read
        // must find a row, since designMeta is dereferenced directly.
        if (designMeta.getDevType().equals("2")) {
            return true;
        }

        // Otherwise the rule has extensions when any design row names it in FMasterId.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId ");
        sBuilder.append("FROM T_BAL_UpdateRuleDesign ");
        sBuilder.append("WHERE FMasterId = ? ");
        SqlParameter[] params = new SqlParameter[] {
            new SqlParameter(":FMasterId", Types.VARCHAR, id)
        };
        List<String> extRuleIds =
            DB.query(DBRoute.meta, sBuilder.toString(), params, buildAction());

        return !extRuleIds.isEmpty();
    }

    /**
     * Collects the first column of every row, in result order; an empty result gives an empty
     * list.
     */
    private static ResultSetHandler<List<String>> buildAction() {
        return rs -> {
            List<String> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        };
    }

    /**
     * 根据余额表查询业务规则列表-运行时
     * @param balanceNumber
     */
    public static List<BalanceUpdateRuleElement> loadRulesByBalance(String balanceNumber) {
        // The id query runs in runtime mode, so rules with FType "2" are left out before reading.
        List<String> ruleIds = loadRuleIdsByBalance(balanceNumber, true);
        return loadRules(ruleIds);
    }

    /**
     * 根据源单查询业务规则列表-运行时
     * @param srcEntityNumber
     */
    public static List<BalanceUpdateRuleElement> loadRulesBySrcBill(String srcEntityNumber) {
        List<String> ruleIds = loadRuleIdsBySrcBill(srcEntityNumber, true);
        return loadRules(ruleIds);
    }

    /**
     * 查询业务规则集合
     * @param ruleIds
     */
    @SdkInternal
    public static List<BalanceUpdateRuleElement> loadRules(List<String> ruleIds) {
        // An empty id list returns Collections.emptyList(), which rejects add, while a non-empty
        // one yields a new ArrayList.
        if (ruleIds.isEmpty()) {
            return Collections.emptyList();
        }
        IDataEntityType designerMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        MetadataReader reader = new MetadataReader();
        List<BalanceUpdateRuleElement> rules = new ArrayList<>(ruleIds.size());
        // Each id is read as runtime metadata, one read per id. The result keeps the order of
        // ruleIds; an id whose metadata is gone is skipped.
        for (String ruleId : ruleIds) {
            BalanceUpdateRuleMetadata metadata =
                (BalanceUpdateRuleMetadata) reader.readMeta(ruleId, designerMetaType, true, false);
            if (metadata != null) {
                rules.add(metadata.getRuleElement());
            }
        }
        return rules;
    }

    /**
     * Single-id form: a blank id returns null without a read, and a null metadata read also yields
     * null.
     */
    @SdkInternal
    public static BalanceUpdateRuleElement loadRules(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        IDataEntityType designerMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        MetadataReader reader = new MetadataReader();
        BalanceUpdateRuleMetadata metadata =
            (BalanceUpdateRuleMetadata) reader.readMeta(ruleId, designerMetaType, true, false);
        return metadata == null ? null : metadata.getRuleElement();
    }

    /**
     * The key is concatenated into the SQL as a column name and also forms the parameter name;
     * only the two wrappers below call this. With runtime set, FType "2" rows are excluded, so key
     * FSOURCEENTITYNUMBER gives WHERE FSOURCEENTITYNUMBER = ? AND FType <> '2'.
     */
    private static List<String> loadRuleIds(String key, String val, boolean runtime) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FId ");
        sBuilder.append("FROM T_BAL_UpdateRuleDesign WHERE ");
        sBuilder.append(key).append(" = ? ");
        if (runtime) {
            sBuilder.append(" AND FType <> '2'");
        }
        SqlParameter[] params = new SqlParameter[] {
            new SqlParameter(":" + key, Types.VARCHAR, val)
        };
        return DB.query(DBRoute.meta, sBuilder.toString(), params, buildAction());
    }

    /**
     * 根据来源单据查询规则Id集合
     * @param srcEntityNumber
     * @param runtime 是否运行时
     */
    @SdkInternal
    public static List<String> loadRuleIdsBySrcBill(String srcEntityNumber, boolean runtime) {
        // Passing false returns rule ids of every FType.
        return loadRuleIds("FSOURCEENTITYNUMBER", srcEntityNumber, runtime);
    }

    /**
     * 根据余额表查询规则Id集合
     * @param balanceNumber
     * @param runtime 是否运行时
     */
    @SdkInternal
    public static List<String> loadRuleIdsByBalance(String balanceNumber, boolean runtime) {
        return loadRuleIds("FBALANCETABLENUMBER", balanceNumber, runtime);
    }

}
