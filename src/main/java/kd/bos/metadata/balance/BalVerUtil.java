/*
 * Static helpers for BalVerHandle. They hold the change-type codes written to fdeftype, look up
 * which rules have rows in t_bal_occurred_dbs, insert version rows in a separate transaction, and
 * build and scan change entries.
 */
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class BalVerUtil {
    static final String DEF_ADD = "B";
    static final String DEF_ENABLE = "C";
    static final String DEF_DISABLE = "D";
    static final String DEF_DELETE = "E";
    static final String DEF_MODIFY = "F";

    /**
     * Returns the subset of the given names that appear in fbal, or an empty set when none match.
     */
    static Set<String> filterUpdatedBal(Collection<String> bals) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fbal from t_bal_occurred_dbs");
        sql.append("where").appendIn("fbal", bals.toArray());

        Set<String> result = new HashSet<>(bals.size());
        // try-with-resources closes the DataSet even if reading a row fails.
        try(DataSet datas = DB.queryDataSet("filterUpdatedBal", Constant.BAL_DB, sql)) {
            for (Row data : datas) {
                result.add(data.getString("fbal"));
            }
        }

        return result;
    }

    static void batchSaveByNewTx(String insertVerSql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        // requiresNew makes the insert commit or roll back on its own, apart from any surrounding
        // transaction. On failure it marks the transaction for rollback and rethrows the error to
        // the BalVerHandle caller, which logs it.
        try (TXHandle tx = TX.requiresNew("batchSaveByNewTx")) {
            try {
                DB.executeBatch(Constant.BAL_DB, insertVerSql, params);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Scans the named change list for the first entry whose def_risk is true.
     */
    static boolean checkRisk(JSONObject info, String itemName) {
        JSONArray defs = info.getJSONArray(itemName);
        if (defs == null) {
            return false;
        }
        for (int i = 0; i < defs.size(); i++) {
            if (defs.getJSONObject(i).getBooleanValue("def_risk")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the change entry whose def_risk key checkRisk reads back.
     */
    static JSONObject buildDefInfo(String oldVal, String newVal, String item, boolean risk) {
        JSONObject info = new JSONObject();
        info.put("def_item", item);
        info.put("def_risk", risk);
        info.put("old_val", oldVal);
        info.put("new_val", newVal);
        return info;
    }
}
