/*
 * Stand-in for the platform's PermissionItem: a permission item that an entity controls (kept in
 * the root entity's "PermissionItems"), naming the item by ItemId.
 */
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionItem extends AbstractElement {

    public String getItemId() {
        return str("ItemId");
    }
}
