/*
 * Stand-in for the platform's SqlBuilder: SQL text built in parts, with the values of its "?".
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends SQL text; its values are plain values or SqlParameters. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object value : values) {
            params.add(value instanceof SqlParameter ? ((SqlParameter) value).getValue() : value);
        }
        return this;
    }

    /** Appends "column in (?, ...)" for the values; with none, a condition that no row meets. */
    public SqlBuilder appendIn(String column, Object[] values) {
        if (values.length == 0) {
            return append(" 1 = 0 ");
        }
        return append(" " + column + " in (" + String.join(", ", Collections.nCopies(values.length, "?")) + ") ", values);
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        return appendIn(column, values.toArray());
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
