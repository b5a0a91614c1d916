/*
 * Stand-in for the platform: reads row beans by id through the ORM stand-in.
 */
package kd.bos.data;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmEntityType;

public class BusinessDataReader {

    /** The bean of the row with this id, or null. */
    public static Object read(Object id, IDataEntityType type, boolean loadReferenceData) {
        List<Object> beans = ((OrmEntityType) type).selectByIds(new Object[] {id});
        return beans.isEmpty() ? null : beans.get(0);
    }

    /** The beans of the rows found; ids with no row are left out. */
    public static Object[] load(Object[] ids, IDataEntityType type) {
        return ((OrmEntityType) type).selectByIds(ids).toArray();
    }
}
