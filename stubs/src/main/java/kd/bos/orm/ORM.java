/*
 * Stand-in for the platform's ORM: queries of an entity's rows in the stand-in's database, through
 * the host's mapping (kd.bos.host.Orm).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return Orm.exists(entity, filters);
    }

    /** Plain rows (references as ids) in the given order. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.query(entity, select, filters, orderBy, false);
    }

    /** Plain rows as a DataSet whose fields are the selected properties; from start, at most limit rows. */
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int start,
            int limit) {
        return Orm.dataSet(Orm.query(entity, select, filters, orderBy, start, limit, false));
    }
}
