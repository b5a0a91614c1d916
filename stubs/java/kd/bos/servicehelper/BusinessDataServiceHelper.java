/*
 * Stand-in for the platform: loads one data entity by its id, with the named fields.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
