/*
 * Stand-in for the platform's NetCtrlOperation: an operation under network (mutual exclusion)
 * control, kept in the root entity's "NetworkControl".
 */
package kd.bos.metadata.entity.operation;

import kd.bos.metadata.AbstractElement;

public class NetCtrlOperation extends AbstractElement {

    public String getOperationKey() {
        return str("OperationKey");
    }
}
