/*
 * Stand-in for the platform: creates an entity's table, with FId and a column per field (decimal,
 * char(1) for a check box, else varchar), and adds the columns that it lacks.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;

public class AlterTableUtil {

    protected boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean bChkSharding) {
        DBRoute route = DBRoute.of(entity.getdbRoute());
        String table = entity.getTableName();
        DB.execute(route, "CREATE TABLE IF NOT EXISTS " + table + " (FId VARCHAR(64) NOT NULL PRIMARY KEY)", new SqlParameter[0]);
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                String type = item instanceof DecimalField ? "DECIMAL(23,10)" : item instanceof CheckBoxField ? "CHAR(1)" : "VARCHAR(255)";
                DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + ((Field<?>) item).getFieldName() + " " + type,
                    new SqlParameter[0]);
            }
        }
        return true;
    }
}
