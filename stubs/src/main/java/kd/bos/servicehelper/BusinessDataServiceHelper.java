/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads entity rows from the stand-in's
 * database (all properties unless some are named), references as the referenced rows, texts as
 * OrmLocaleValues, keyed by primary key in load order; and makes new, empty rows of an entity.
 * The platform's cache is not kept: each load reads the database.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Orm.query(entity, select, filters, null, true).toArray(new DynamicObject[0]);
    }

    /** The rows of the primary keys, all their properties. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, "*");
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        DynamicObject[] rows = load(entity, select, new QFilter[] {new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, "*", new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "*", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, select, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : Orm.query(entity, select, filters, orderBy, true)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, "*");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity, select);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, "*", filters);
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = load(entity, select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** A new row of the entity, with no values yet (saving it gives it an id). */
    public static DynamicObject newDynamicObject(String entity) {
        Orm.table(entity);
        return new DynamicObject(new DynamicObjectType(entity));
    }
}
