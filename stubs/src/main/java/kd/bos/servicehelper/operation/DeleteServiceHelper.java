/*
 * Stand-in for the platform's DeleteServiceHelper: deletes entity rows (and their texts) from the
 * stand-in's database, by filters or by primary keys.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the rows that pass the filters; the number deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
    }
}
