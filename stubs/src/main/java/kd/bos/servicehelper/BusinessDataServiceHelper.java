/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads entity rows from the stand-in's
 * database, references as the referenced rows, keyed by primary key in load order.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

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

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        Map<Object, DynamicObject> rows = loadFromCache(entity, select, new QFilter[] {new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : rows.values().iterator().next();
    }
}
