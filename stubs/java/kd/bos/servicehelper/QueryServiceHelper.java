/*
 * Stand-in for the platform: selects the named fields of an entity from the table or view named
 * like the entity, each field a column of that name (upper case, as H2 keeps unquoted names).
 */
package kd.bos.servicehelper;

import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        List<String> cols = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            cols.add("\"" + fields[i].toUpperCase() + "\"");
        }
        StringBuilder sql = new StringBuilder("select ").append(String.join(",", cols)).append(" from ").append(entityName);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].toSql(params));
        }
        SqlParameter[] sqlParams = new SqlParameter[params.size()];
        for (int i = 0; i < sqlParams.length; i++) {
            sqlParams[i] = new SqlParameter("p" + i, 0, params.get(i));
        }
        // Every query in this stub runs on the meta route against a table named like the entity.
        // The platform's helper instead takes the table, the columns and the route from the
        // entity's metadata.
        return DB.query(DBRoute.meta, sql.toString(), sqlParams, (ResultSet rs) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < fields.length; i++) {
                    Object value = rs.getObject(i + 1);
                    row.set(fields[i], value instanceof Clob ? rs.getString(i + 1) : value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The first row found, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
