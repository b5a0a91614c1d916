/*
 * Stand-in for the platform: one row of a DataSet, read by column label (any case).
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String col) {
        Object value = values.get(col.toLowerCase());
        return value == null ? null : value.toString();
    }
}
