/*
 * Stand-in for the platform's QFilter: a condition on a property of an entity, with the conditions
 * or-ed to it. The stand-in's ORM helpers turn it into a WHERE condition with parameters. A blank
 * " ", which is how the platform stores an empty text, also matches a column without a value.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A condition that the property holds no value. */
    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Or-s a condition to this one (this one changes) and returns this one. */
    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    /**
     * Host side: the condition as SQL, with the property turned into its column and the values
     * added to params.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        if (ors.isEmpty()) {
            return condition(column, params);
        }
        StringBuilder sql = new StringBuilder("(").append(condition(column, params));
        for (QFilter filter : ors) {
            sql.append(" or ").append(filter.toSql(column, params));
        }
        return sql.append(")").toString();
    }

    private String condition(Function<String, String> column, List<Object> params) {
        String left = column.apply(property);
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(plain(value));
                return "=".equals(cp) && " ".equals(value) ? "(" + left + " = ? or " + left + " is null)" : left + " " + cp + " ?";
            case "in":
            case "not in":
                List<Object> values = new ArrayList<>();
                if (value instanceof Collection) {
                    ((Collection<?>) value).forEach(v -> values.add(plain(v)));
                } else if (value instanceof Object[]) {
                    Arrays.stream((Object[]) value).forEach(v -> values.add(plain(v)));
                } else {
                    values.add(plain(value));
                }
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                params.addAll(values);
                String in = left + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                return "in".equals(cp) && values.contains(" ") ? "(" + in + " or " + left + " is null)" : in;
            case "is null":
            case "is not null":
                return left + " " + cp;
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
