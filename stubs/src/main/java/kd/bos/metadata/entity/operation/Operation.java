/*
 * Stand-in for the platform's Operation: an operation of an entity (kept in the root entity's
 * "Operations"): Key, Name, OperationType, Parameter, Validations, Plugins, RefreshFields,
 * PermissionItem, LogEnable, OpMessageEnable, ...
 */
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class Operation extends AbstractElement {

    public String getOperationType() {
        return str("OperationType");
    }

    public boolean isLogEnable() {
        return bool("LogEnable");
    }

    public boolean isOpMessageEnable() {
        return bool("OpMessageEnable");
    }
}
