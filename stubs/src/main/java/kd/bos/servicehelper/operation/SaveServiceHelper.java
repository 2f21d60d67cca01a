/*
 * Stand-in for the platform's SaveServiceHelper: writes entity rows to the stand-in's database
 * (inserted, or updated when their id is there), through the host's mapping (kd.bos.host.Orm).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    /** Saves the rows and returns them, each with its id. */
    public static Object[] save(DynamicObject[] rows) {
        Orm.save(rows);
        return rows;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] rows) {
        return save(rows);
    }

    public static void update(DynamicObject row) {
        Orm.save(new DynamicObject[] {row});
    }
}
