/*
 * Stand-in for the platform's MainEntity: the root entity of an entity metadata (its first item),
 * holding the operations, network control, default operations, permission items, permission
 * dimension and the generic extension plugins.
 */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationsConfig;
import kd.bos.metadata.form.genericext.GenericExtPlugin;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;

public class MainEntity extends Entity<Object, Object> {

    public List<Operation> getOperations() {
        return list("Operations", Operation::new);
    }

    public List<NetCtrlOperation> getNetworkControl() {
        return list("NetworkControl", NetCtrlOperation::new);
    }

    public OperationsConfig getOperationsConfig() {
        return child("OperationsConfig", OperationsConfig::new);
    }

    /** The permission item (of "PermissionItems") whose ItemId (or Id) is the given id, or null. */
    public PermissionItem getPermissionItem(String itemId) {
        for (PermissionItem item : this.<PermissionItem>list("PermissionItems", PermissionItem::new)) {
            if (itemId != null && (itemId.equals(item.getItemId()) || itemId.equals(item.getId()))) {
                return item;
            }
        }
        return null;
    }

    public PermissionDimension getPermissionDimension() {
        return child("PermissionDimension", PermissionDimension::new);
    }

    public List<GenericExtPlugin> getGenericExtPlugins() {
        return list("GenericExtPlugins", GenericExtPlugin::new);
    }
}
