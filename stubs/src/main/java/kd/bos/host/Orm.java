/*
 * The stand-in's object mapping, shared by the ORM helpers: an entity's table and a property's
 * column come from data/entities.properties and the database's own columns, so that the project's
 * SQL and the helpers read the same rows.
 */
package kd.bos.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Properties ENTITIES = new Properties();

    static {
        try (Reader in = new InputStreamReader(Orm.class.getClassLoader().getResourceAsStream("data/entities.properties"),
                StandardCharsets.UTF_8)) {
            ENTITIES.load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Orm() {
    }

    public static String table(String entity) {
        String table = ENTITIES.getProperty(entity);
        if (table == null) {
            throw new IllegalArgumentException("no table for entity " + entity);
        }
        return table;
    }

    private static Set<String> columns(String table) {
        Set<String> columns = new HashSet<>();
        for (Map<String, Object> row : Host.query(
                "select column_name from information_schema.columns where lower(table_name) = ?", table.toLowerCase(Locale.ROOT))) {
            columns.add(row.get("column_name").toString().toLowerCase(Locale.ROOT));
        }
        return columns;
    }

    /** The SQL of a property's column (t.: the table, l.: its _l table), or null if it has none. */
    public static String column(String entity, String property) {
        String table = table(entity);
        String name = "f" + property.trim().toLowerCase(Locale.ROOT);
        if (columns(table).contains(name)) {
            return "t." + name;
        }
        if (columns(table + "_l").contains(name)) {
            return "l." + name;
        }
        return columns(table).contains(name + "id") ? "t." + name + "id" : null;
    }

    /** Every property of an entity: its own columns, references and texts. */
    private static List<String> properties(String entity) {
        List<String> properties = new ArrayList<>();
        for (String column : columns(table(entity))) {
            String name = column.substring(1);
            boolean reference = name.endsWith("id") && ENTITIES.containsKey(entity + "." + name.substring(0, name.length() - 2));
            properties.add(reference ? name.substring(0, name.length() - 2) : name);
        }
        for (String column : texts(table(entity))) {
            properties.add(column.substring(1));
        }
        return properties;
    }

    /**
     * Rows of an entity that pass the filters, in the given order. Each holds the selected
     * properties; a reference is its id, or, with objects, the referenced row.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, boolean objects) {
        List<String> selected = new ArrayList<>();
        for (String property : select.split(",")) {
            if (!property.trim().isEmpty()) {
                selected.add(property.trim());
            }
        }
        if ("*".equals(select.trim())) {
            selected = properties(entity);
        }
        if (objects && !selected.contains("id")) {
            selected.add(0, "id");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select t.*");
        for (String column : texts(table(entity))) {
            sql.append(", l.").append(column);
        }
        sql.append(from(entity, params));
        sql.append(where(entity, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> order = new ArrayList<>();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.add(known(entity, words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
            sql.append(" order by ").append(String.join(", ", order));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : Host.query(sql.toString(), params.toArray())) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String property : selected) {
                String column = column(entity, property);
                Object value = column == null ? null : values.get(column.substring(2));
                String target = ENTITIES.getProperty(entity + "." + property.toLowerCase(Locale.ROOT));
                if (objects && target != null && value != null) {
                    DynamicObjectCollection referenced = query(target, "*", new QFilter[] {new QFilter("id", "=", value)}, null, false);
                    value = referenced.isEmpty() ? null : referenced.get(0);
                }
                row.set(property, value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "select 1" + from(entity, params) + where(entity, filters, params);
        return !Host.query(sql, params.toArray()).isEmpty();
    }

    /** The text columns of a table's _l table, its keys left out. */
    private static List<String> texts(String table) {
        List<String> texts = new ArrayList<>();
        for (String column : columns(table + "_l")) {
            if (!"fid".equals(column) && !"flocaleid".equals(column)) {
                texts.add(column);
            }
        }
        return texts;
    }

    /** The FROM clause: the table, joined to the current language's rows of its _l table. */
    private static String from(String entity, List<Object> params) {
        String table = table(entity);
        if (texts(table).isEmpty()) {
            return " from " + table + " t";
        }
        params.add(Lang.get().name());
        return " from " + table + " t left join " + table + "_l l on l.fid = t.fid and l.flocaleid = ?";
    }

    private static String where(String entity, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(property -> known(entity, property), params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String known(String entity, String property) {
        String column = column(entity, property);
        if (column == null) {
            throw new IllegalArgumentException("entity " + entity + " has no property " + property);
        }
        return column;
    }
}
