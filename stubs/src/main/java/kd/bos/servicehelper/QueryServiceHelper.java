/*
 * Stand-in for the platform's QueryServiceHelper: plain rows of an entity from the stand-in's
 * database, references as their ids, as a collection, one row or a DataSet.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Orm.query(entity, select, filters, null, false);
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, select, filters, null, 0, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.dataSet(Orm.query(entity, select, filters, orderBy, false));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.exists(entity, filters);
    }
}
