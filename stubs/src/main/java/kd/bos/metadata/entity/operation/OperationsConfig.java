/*
 * Stand-in for the platform's OperationsConfig: the keys of an entity's default operations per
 * operation type, kept as a map under the root entity's "OperationsConfig".
 */
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class OperationsConfig extends AbstractElement {

    public String getAddNew() {
        return str("AddNew");
    }

    public void setAddNew(String key) {
        map.put("AddNew", key);
    }

    public String getSave() {
        return str("Save");
    }

    public void setSave(String key) {
        map.put("Save", key);
    }

    public String getDelete() {
        return str("Delete");
    }

    public void setDelete(String key) {
        map.put("Delete", key);
    }

    public String getSubmit() {
        return str("Submit");
    }

    public void setSubmit(String key) {
        map.put("Submit", key);
    }

    public String getUnSubmit() {
        return str("UnSubmit");
    }

    public void setUnSubmit(String key) {
        map.put("UnSubmit", key);
    }

    public String getAudit() {
        return str("Audit");
    }

    public void setAudit(String key) {
        map.put("Audit", key);
    }

    public String getUnAudit() {
        return str("UnAudit");
    }

    public void setUnAudit(String key) {
        map.put("UnAudit", key);
    }
}
