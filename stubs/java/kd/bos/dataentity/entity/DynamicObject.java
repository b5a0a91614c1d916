/*
 * Stand-in for the platform: a data entity as a map of field values. A reference field holds the
 * referenced id and reads as an object whose pk ("id") is that id.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        Object id = values.get(key);
        if (id == null) {
            return null;
        }
        DynamicObject ref = new DynamicObject();
        ref.set("id", id);
        return ref;
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
