/*
 * Stand-in for the platform's DataMutex: the network locks of data objects, kept in the table
 * t_bas_datamutex (entity, object, operation group, user), so that a seed can hold locks of
 * others.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** The lock on an object for an operation group of an entity (its columns as texts), or an empty map. */
    public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
        Map<String, String> info = new LinkedHashMap<>();
        List<Map<String, Object>> rows = Host.query("select fentitykey, fobjid, fgroupid, fuserid"
                + " from t_bas_datamutex where fobjid = ? and fgroupid = ? and fentitykey = ?", objId, groupId, entityKey);
        if (!rows.isEmpty()) {
            rows.get(0).forEach((column, value) -> info.put(column.substring(1), value == null ? null : value.toString()));
        }
        return info;
    }

    @Override
    public void close() throws IOException {
    }
}
