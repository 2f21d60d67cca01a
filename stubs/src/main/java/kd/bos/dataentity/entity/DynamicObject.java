/*
 * Stand-in for the platform's DynamicObject: one data row of an entity, its property values kept
 * by name, matched ignoring case. Reference properties hold another DynamicObject, entries a
 * DynamicObjectCollection; the primary key is the "id" property. A row of an entry that sets no
 * "seq" has its 1-based place in the entry as its seq. A name "a.b" that the row does not hold
 * reads property b of the row that a refers to.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** The entry (collection) this row was last added to, or null. */
    DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public Object get(String name) {
        if (owner != null && "seq".equalsIgnoreCase(name) && !values.containsKey("seq") && owner.contains(this)) {
            return owner.indexOf(this) + 1;
        }
        String key = key(name);
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key) && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, dot))).get(key.substring(dot + 1));
        }
        return values.get(key);
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    /** Property names (lower case) with their values, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).intValue()
                : value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** A flag: a Boolean, or the text "1"/"true" (the platform's flag columns hold '1' and '0'). */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue()
                : value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    /** A text property as a LocaleString (the current language's text). */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
