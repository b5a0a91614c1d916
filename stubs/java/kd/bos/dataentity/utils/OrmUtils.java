/*
 * Stand-in for the platform's ORM: the entity type of a row class.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new OrmEntityType(cls);
    }
}
