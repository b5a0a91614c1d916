/*
 * Stand-in for the platform: a condition on a field, "=" a value or "in" a collection of values.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String field;
    private final String cp;
    private final Object value;

    public QFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    /** The SQL of this condition on a column named like the field; its values go to params. */
    public String toSql(List<Object> params) {
        String col = "\"" + field.toUpperCase() + "\"";
        if (!"in".equalsIgnoreCase(cp)) {
            params.add(value);
            return col + " " + cp + " ?";
        }
        Collection<?> values = new ArrayList<>((Collection<?>) value);
        if (values.isEmpty()) {
            return "1 = 0";
        }
        params.addAll(values);
        return col + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
