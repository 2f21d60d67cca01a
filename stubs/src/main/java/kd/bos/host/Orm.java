/*
 * The stand-in's object mapping, shared by the ORM helpers: an entity's table and a property's
 * column come from data/entities.properties and the database's own columns, so that the project's
 * SQL and the helpers read the same rows. It reads rows (with "a.b" properties of referenced rows
 * and an order), and saves and deletes DynamicObjects, texts going to the current language's row
 * of the _l table.
 */
package kd.bos.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Properties ENTITIES = new Properties();
    /** Column types (lower-case names → SQL type) of each table, per database. */
    private static final Map<Connection, Map<String, Map<String, String>>> COLUMNS = new WeakHashMap<>();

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

    private static synchronized Map<String, String> columns(String table) {
        Map<String, Map<String, String>> tables = COLUMNS.computeIfAbsent(Host.db(), c -> new LinkedHashMap<>());
        return tables.computeIfAbsent(table.toLowerCase(Locale.ROOT), name -> {
            Map<String, String> columns = new LinkedHashMap<>();
            for (Map<String, Object> row : Host.query("select column_name, data_type from information_schema.columns"
                    + " where lower(table_name) = ? order by ordinal_position", name)) {
                columns.put(row.get("column_name").toString().toLowerCase(Locale.ROOT), row.get("data_type").toString());
            }
            return columns;
        });
    }

    /**
     * The rows of a record's entry, when data/entities.properties names their entity
     * (<entity>.<entryKey>): the rows whose parentid is the record's id, in their seq order; else none.
     */
    public static DynamicObjectCollection entryRows(String entity, String entryKey, Object pk) {
        String rows = target(entity, entryKey);
        return rows == null ? new DynamicObjectCollection()
                : query(rows, "*", new QFilter[] {new QFilter("parentid", "=", pk)}, "seq", true);
    }

    /** The entity that a reference property points at, or null. */
    private static String target(String entity, String property) {
        String spec = ENTITIES.getProperty(entity + "." + property.trim().toLowerCase(Locale.ROOT));
        String target = spec == null ? null : spec.split("@", -1)[0];
        return target == null || target.isEmpty() ? null : target;
    }

    /** The SQL of a property's column (t.: the table, l.: its _l table), or null if it has none. */
    public static String column(String entity, String property) {
        String table = table(entity);
        String spec = ENTITIES.getProperty(entity + "." + property.trim().toLowerCase(Locale.ROOT));
        if (spec != null && spec.contains("@")) {
            return "t." + spec.substring(spec.indexOf('@') + 1);
        }
        String name = "f" + property.trim().toLowerCase(Locale.ROOT);
        if (columns(table).containsKey(name)) {
            return "t." + name;
        }
        if (texts(table).contains(name)) {
            return "l." + name;
        }
        return columns(table).containsKey(name + "id") ? "t." + name + "id" : null;
    }

    /** Every property of an entity: its own columns, references and texts. */
    private static List<String> properties(String entity) {
        String table = table(entity);
        List<String> properties = new ArrayList<>();
        for (String column : columns(table).keySet()) {
            String name = column.substring(1);
            boolean reference = name.endsWith("id") && target(entity, name.substring(0, name.length() - 2)) != null;
            properties.add(reference ? name.substring(0, name.length() - 2) : name);
        }
        for (String key : ENTITIES.stringPropertyNames()) {
            if (key.startsWith(entity + ".") && ENTITIES.getProperty(key).contains("@")) {
                properties.add(key.substring(entity.length() + 1));
            }
        }
        for (String column : texts(table)) {
            if (!columns(table).containsKey(column)) {
                properties.add(column.substring(1));
            }
        }
        return properties;
    }

    /**
     * Rows of an entity that pass the filters, in the given order. Each holds the selected
     * properties ("*": all; "a.b": property b of the row that reference a points at, kept under
     * "a.b"); a reference is its id, or, with objects, the referenced row (its id also under
     * "a_id") and texts are OrmLocaleValues; with objects the id, number and name (where the entity
     * has them) come with any selection.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, boolean objects) {
        return query(entity, select, filters, orderBy, 0, -1, objects);
    }

    /** As query, the rows from start on, at most limit of them (limit below 0: all). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int start,
            int limit, boolean objects) {
        List<String> selected = new ArrayList<>();
        for (String property : (select == null || select.trim().isEmpty() ? "*" : select).split(",")) {
            if ("*".equals(property.trim())) {
                selected.addAll(properties(entity));
            } else if (!property.trim().isEmpty()) {
                selected.add(property.trim());
            }
        }
        for (String basic : objects ? new String[] {"name", "number", "id"} : new String[0]) {
            if (!selected.contains(basic) && column(entity, basic) != null) {
                selected.add(0, basic);
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select t.*");
        for (String column : texts(table(entity))) {
            sql.append(", l.").append(column).append(" as l_").append(column);
        }
        sql.append(from(entity, params)).append(where(entity, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> order = new ArrayList<>();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                order.add(known(entity, words[0]) + (words.length > 1 ? " " + words[1] : ""));
            }
            sql.append(" order by ").append(String.join(", ", order));
        }
        if (limit >= 0 || start > 0) {
            sql.append(" offset ").append(Math.max(start, 0)).append(" rows");
            if (limit >= 0) {
                sql.append(" fetch next ").append(limit).append(" rows only");
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : Host.query(sql.toString(), params.toArray())) {
            values.replaceAll((column, value) -> value instanceof Clob ? text((Clob) value) : value);
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String property : selected) {
                row.set(property, value(entity, property, values, objects));
                String target = property.contains(".") ? null : target(entity, property);
                if (objects && target != null && column(entity, property) != null) {
                    Object id = values.get(key(column(entity, property)));
                    row.set(property + "_id", id);
                    row.set(property, id == null ? null : single(target, id));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** A selected property's value in a row of the table's columns. */
    private static Object value(String entity, String property, Map<String, Object> values, boolean objects) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            String target = target(entity, property.substring(0, dot));
            String column = column(entity, property.substring(0, dot));
            Object id = column == null ? null : values.get(key(column));
            if (target == null || id == null) {
                return null;
            }
            DynamicObjectCollection referenced = query(target, property.substring(dot + 1),
                    new QFilter[] {new QFilter("id", "=", id)}, null, objects);
            return referenced.isEmpty() ? null : referenced.get(0).get(property.substring(dot + 1));
        }
        String column = column(entity, property);
        Object value = column == null ? null : values.get(key(column));
        return objects && value != null && column.startsWith("l.") ? text(value.toString()) : value;
    }

    /** The label of a column in the rows that query reads: t.fx is fx, l.fx is l_fx. */
    private static String key(String column) {
        return column.startsWith("l.") ? "l_" + column.substring(2) : column.substring(2);
    }

    /** A text of a loaded row. */
    private static Object text(String value) {
        return new OrmLocaleValue(value);
    }

    private static String text(Clob clob) {
        try {
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The referenced row of an id, all its properties plain, or null. */
    private static DynamicObject single(String entity, Object id) {
        DynamicObjectCollection rows = query(entity, "*", new QFilter[] {new QFilter("id", "=", id)}, null, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows as a DataSet whose fields are their properties. */
    public static DataSet dataSet(DynamicObjectCollection rows) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getValues());
        }
        return new DataSet(values);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "select 1" + from(entity, params) + where(entity, filters, params);
        return !Host.query(sql, params.toArray()).isEmpty();
    }

    /**
     * Saves rows: a row whose id is in the table is updated, any other is inserted (with a new id
     * when it has none). Properties without a column are left out; a referenced row is stored as
     * its id, a flag in a text column as '1' or '0'; an entry whose rows' entity is named (entryRows)
     * replaces the record's rows.
     */
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            String entity = row.getDataEntityType().getName();
            String table = table(entity);
            Object id = row.getPkValue();
            boolean update = id != null && !id.toString().trim().isEmpty()
                    && exists(entity, new QFilter[] {new QFilter("id", "=", id)});
            if (id == null || id.toString().trim().isEmpty()) {
                id = columns(table).getOrDefault("fid", "").contains("CHAR") ? DB.genStringId(table) : DB.genGlobalLongId();
                row.set("id", id);
            }
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, Object> texts = new LinkedHashMap<>();
            Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                if (entry.getValue() instanceof DynamicObjectCollection && target(entity, entry.getKey()) != null) {
                    entries.put(target(entity, entry.getKey()), (DynamicObjectCollection) entry.getValue());
                    continue;
                }
                String column = entry.getKey().contains(".") ? null : column(entity, entry.getKey());
                if (column == null || "t.fid".equals(column)) {
                    continue;
                }
                String name = column.substring(2);
                Object value = stored(entry.getValue(), column.startsWith("l.") ? "CHARACTER VARYING"
                        : columns(table).get(name));
                (column.startsWith("l.") ? texts : values).put(name, value);
            }
            List<Object> params = new ArrayList<>(values.values());
            if (update) {
                if (!values.isEmpty()) {
                    List<String> sets = new ArrayList<>();
                    values.keySet().forEach(name -> sets.add(name + " = ?"));
                    params.add(id);
                    Host.update("update " + table + " set " + String.join(", ", sets) + " where fid = ?", params.toArray());
                }
            } else {
                params.add(0, id);
                Host.update("insert into " + table + " (fid" + (values.isEmpty() ? "" : ", " + String.join(", ", values.keySet()))
                        + ") values (" + String.join(", ", Collections.nCopies(values.size() + 1, "?")) + ")", params.toArray());
            }
            if (!texts.isEmpty()) {
                List<String> sets = new ArrayList<>();
                texts.keySet().forEach(name -> sets.add(name + " = ?"));
                List<Object> textParams = new ArrayList<>(texts.values());
                textParams.addAll(List.of(id, Lang.get().name()));
                if (Host.update("update " + table + "_l set " + String.join(", ", sets) + " where fid = ? and flocaleid = ?",
                        textParams.toArray()) == 0) {
                    textParams.add(0, textParams.remove(textParams.size() - 1));
                    textParams.add(0, textParams.remove(textParams.size() - 1));
                    Host.update("insert into " + table + "_l (fid, flocaleid, " + String.join(", ", texts.keySet()) + ") values ("
                            + String.join(", ", Collections.nCopies(texts.size() + 2, "?")) + ")", textParams.toArray());
                }
            }
            for (Map.Entry<String, DynamicObjectCollection> entry : entries.entrySet()) {
                delete(entry.getKey(), new QFilter[] {new QFilter("parentid", "=", id)});
                for (int seq = 0; seq < entry.getValue().size(); seq++) {
                    DynamicObject stored = new DynamicObject(new DynamicObjectType(entry.getKey()));
                    entry.getValue().get(seq).getValues().forEach(stored::set);
                    stored.set("parentid", id);
                    stored.set("seq", seq);
                    save(new DynamicObject[] {stored});
                }
            }
        }
    }

    /** A value as its column holds it. */
    private static Object stored(Object value, String type) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean && type != null && type.contains("CHAR")) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number && type != null && type.startsWith("TIMESTAMP")) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /** Deletes the rows that pass the filters, with their texts; the number deleted. */
    public static int delete(String entity, QFilter[] filters) {
        String table = table(entity);
        List<Object> params = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Host.query("select t.fid" + from(entity, params) + where(entity, filters, params),
                params.toArray())) {
            ids.add(row.get("fid"));
        }
        for (Object id : ids) {
            Host.update("delete from " + table + " where fid = ?", id);
            if (!texts(table).isEmpty()) {
                Host.update("delete from " + table + "_l where fid = ?", id);
            }
        }
        return ids.size();
    }

    /** The text columns of a table's _l table, its keys left out. */
    private static List<String> texts(String table) {
        List<String> texts = new ArrayList<>();
        for (String column : columns(table + "_l").keySet()) {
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

    /** The WHERE clause of the filters; a flag compared is its column's '1' or '0'. */
    private static String where(String entity, QFilter[] filters, List<Object> params) {
        int from = params.size();
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(property -> known(entity, property), params));
                }
            }
        }
        params.subList(from, params.size()).replaceAll(value -> value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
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
