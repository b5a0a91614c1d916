/*
 * Stand-in for the platform's ORM: maps a bean class to the table named by its DbTable, and each
 * bean property to column "F" + its name, or to the column that a DbColumn on its getter names.
 * Rows are keyed by FId.
 */
package kd.bos.dataentity.utils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.DbColumn;
import kd.bos.dataentity.metadata.DbTable;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrmEntityType implements IDataEntityType {

    private final Class<?> beanClass;
    private final Map<String, PropertyDescriptor> columns = new LinkedHashMap<>();

    OrmEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                if (getter == null || pd.getWriteMethod() == null) {
                    continue;
                }
                DbColumn column = getter.getAnnotation(DbColumn.class);
                columns.put(column != null ? column.value() : "F" + pd.getName(), pd);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String getAlias() {
        return beanClass.getAnnotation(DbTable.class).value();
    }

    public void insert(Object bean) {
        List<SqlParameter> params = new ArrayList<>();
        try {
            for (PropertyDescriptor pd : columns.values()) {
                params.add(new SqlParameter(pd.getName(), 0, pd.getReadMethod().invoke(bean)));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String sql = "insert into " + getAlias() + " (" + String.join(",", columns.keySet()) + ") values ("
            + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        DB.execute(DBRoute.meta, sql, params.toArray(new SqlParameter[0]));
    }

    public void deleteByIds(Object[] ids) {
        for (Object id : ids) {
            DB.execute(DBRoute.meta, "delete from " + getAlias() + " where FId = ?", new SqlParameter[] {new SqlParameter("FId", 12, id)});
        }
    }

    /** The beans of the rows found, in the order of the ids. */
    public List<Object> selectByIds(Object[] ids) {
        List<Object> beans = new ArrayList<>();
        String sql = "select " + String.join(",", columns.keySet()) + " from " + getAlias() + " where FId = ?";
        for (Object id : ids) {
            Object bean = DB.query(DBRoute.meta, sql, new SqlParameter[] {new SqlParameter("FId", 12, id)}, this::read);
            if (bean != null) {
                beans.add(bean);
            }
        }
        return beans;
    }

    private Object read(ResultSet rs) throws Exception {
        if (!rs.next()) {
            return null;
        }
        Object bean = beanClass.getDeclaredConstructor().newInstance();
        for (Map.Entry<String, PropertyDescriptor> column : columns.entrySet()) {
            Class<?> type = column.getValue().getPropertyType();
            Object value;
            if (type == long.class) {
                value = rs.getLong(column.getKey());
            } else if (type == int.class) {
                value = rs.getInt(column.getKey());
            } else if (type == Date.class) {
                value = rs.getTimestamp(column.getKey());
            } else {
                value = rs.getString(column.getKey());
            }
            column.getValue().getWriteMethod().invoke(bean, value);
        }
        return bean;
    }
}
