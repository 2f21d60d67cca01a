/*
 * Stand-in for the platform's QueryServiceHelper: plain rows of an entity from the stand-in's
 * database, references as their ids.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Orm.query(entity, select, filters, null, false);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.exists(entity, filters);
    }
}
