/*
 * Stand-in for the platform's BusinessDataReader: loads entity rows as BusinessDataServiceHelper
 * does, keyed by primary key in load order.
 */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** The rows of the primary keys, all their properties. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, select, filters);
    }
}
