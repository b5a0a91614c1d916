/*
 * Stand-in for the platform: builds a SQL text and its parameters piece by piece.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece, separated from the previous one by a space, with its parameters. */
    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(piece);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "col in (?,...)"; no values give a condition that is never true. */
    public SqlBuilder appendIn(String col, Object[] values) {
        if (values.length == 0) {
            return append("1 = 0");
        }
        return append(col + " in (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
