/*
 * Stand-in for the platform's Row: one row of a DataSet, its fields by name (matched ignoring
 * case).
 */
package kd.bos.algo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    Row(Map<String, Object> values) {
        values.forEach((name, value) -> this.values.put(name.toLowerCase(Locale.ROOT), value));
    }

    Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase(Locale.ROOT));
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    /** A flag field: a Boolean, or the text "1"/"true" of a flag column; no value is false. */
    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public Date getDate(String field) {
        Object value = get(field);
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return (Date) value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
