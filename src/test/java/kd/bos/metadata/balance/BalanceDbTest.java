/*
 * Base class for balance database tests. Before each test it sets the current user to 7, deletes
 * every row from the listed tables and drops the snapshot tables the tests create, so no test sees
 * another test's rows. The static helpers run SQL on the meta route, binding positional values as
 * parameters named p0, p1 and so on. They read results back as text or JSON.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Empties the in-memory database before each test and reads rows back for the assertions.
 */
abstract class BalanceDbTest {

    /**
     * A table that a test writes to must be listed here, or its rows carry over into the next
     * test.
     */
    private static final String[] TABLES = {"T_BAL_UpdateRuleDesign", "T_BAL_UpdateRuleDesign_S",
        "T_BAL_UpdateRuleDesign_L", "t_bal_UpdateRule", "t_bal_updaterule_ver", "T_BAL_BALANCE_VER", "t_bal_occurred_dbs",
        "T_BAL_BalanceInfo", "T_BAL_BalanceInfo_L", "t_meta_entitydesign", "bos_devportal_bizapp", "t_meta_opbizruleset"};

    @BeforeEach
    void emptyDatabase() {
        RequestContext.getOrCreate().setCurrUserId(7L);
        for (String table : TABLES) {
            sql("delete from " + table);
        }
        // Dropped rather than emptied, because a save creates these snapshot tables and the tests
        // assert on their columns.
        sql("drop table if exists t_bal_stock_sp, t_bal_stock_tp, t_bal_stock2_sp, t_bal_stock2_tp");
    }

    static void sql(String sql, Object... values) {
        DB.execute(DBRoute.meta, sql, params(values));
    }

    /** The first column of every row, as text. */
    static List<String> col(String sql, Object... values) {
        return DB.query(DBRoute.meta, sql, params(values), rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
    }

    static JSONObject json(String sql, Object... values) {
        List<String> rows = col(sql, values);
        // Parses the last row, so with an ordered query it reads the newest one. With no rows,
        // get(-1) throws.
        return JSONObject.parseObject(rows.get(rows.size() - 1));
    }

    /** The entries of a diff list as "item:old>new", with "!" behind a risky one, sorted. */
    static List<String> defs(JSONObject defInfo, String name) {
        List<String> defs = new ArrayList<>();
        for (Object def : defInfo.getJSONArray(name)) {
            JSONObject entry = (JSONObject) def;
            // For example,
            // {"def_item":"tablename","old_val":"t_bal_stock","new_val":"t_bal_stock2","def_risk":true}
            // becomes "tablename:t_bal_stock>t_bal_stock2!".
            defs.add(entry.getString("def_item") + ":" + entry.getString("old_val") + ">" + entry.getString("new_val")
                + (entry.getBooleanValue("def_risk") ? "!" : ""));
        }
        // Sorted so that the assertions do not depend on the order in which the diff lists its
        // entries.
        Collections.sort(defs);
        return defs;
    }

    private static SqlParameter[] params(Object[] values) {
        SqlParameter[] params = new SqlParameter[values.length];
        for (int i = 0; i < values.length; i++) {
            params[i] = new SqlParameter("p" + i, 0, values[i]);
        }
        return params;
    }
}
