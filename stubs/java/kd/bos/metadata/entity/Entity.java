/*
 * Stand-in for the platform: an entity with its table and items, a bean.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, E> extends EntityItem<T> {

    private String tableName;
    private String dbRoute;
    private List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getdbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }
}
