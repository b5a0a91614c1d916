/*
 * Stand-in for the platform: an item of an entity (a field or an entity), a bean.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
