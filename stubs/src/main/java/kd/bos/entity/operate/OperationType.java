/*
 * Stand-in for the platform's OperationType: a kind of operation (save, submit, openform, ...), a
 * row of t_meta_operationtype: the form that edits its parameters and the class that serves it;
 * a type served by a class works on the entity's data.
 */
package kd.bos.entity.operate;

import java.util.Map;

public class OperationType {
    private final Map<String, Object> row;

    OperationType(Map<String, Object> row) {
        this.row = row;
    }

    public String getId() {
        return (String) row.get("fid");
    }

    public String getSettingFormId() {
        return (String) row.get("fsettingformid");
    }

    public String getOpServiceClass() {
        return (String) row.get("fopserviceclass");
    }
}
