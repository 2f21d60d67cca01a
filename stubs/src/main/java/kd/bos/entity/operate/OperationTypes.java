/*
 * Stand-in for the platform's OperationTypes: the operation types (t_meta_operationtype), by id
 * or number ignoring case.
 */
package kd.bos.entity.operate;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.Host;

public class OperationTypes {
    private final Map<String, OperationType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** All operation types. */
    public OperationTypes() {
        for (Map<String, Object> row : Host.query("select * from t_meta_operationtype order by fsequence")) {
            OperationType type = new OperationType(row);
            types.put(type.getId(), type);
            if (row.get("fnumber") != null) {
                types.putIfAbsent((String) row.get("fnumber"), type);
            }
        }
    }

    public OperationType get(String id) {
        return id == null ? null : types.get(id);
    }
}
