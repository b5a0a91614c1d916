/*
 * Stand-in for the platform: writes row beans through the ORM stand-in. Callers delete before
 * they save, so save only inserts.
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmEntityType;

public class BusinessDataWriter {

    public static void save(IDataEntityType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            ((OrmEntityType) type).insert(dataEntity);
        }
    }

    public static void delete(IDataEntityType type, Object[] ids) {
        ((OrmEntityType) type).deleteByIds(ids);
    }
}
