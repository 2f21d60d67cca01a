/*
 * Stand-in for the platform's PermissionControl: an entity's permission control switches, kept as
 * a map under the root entity's "PermissionControl" (AllowFrontAccess is on unless stored off).
 */
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionControl extends AbstractElement {

    public boolean isControlFunction() {
        return bool("ControlFunction");
    }

    public boolean isForbidDataPerm() {
        return bool("ForbidDataPerm");
    }

    public boolean isAnonymousUserControl() {
        return bool("AnonymousUserControl");
    }

    public boolean isAllowFrontAccess() {
        return !map.containsKey("AllowFrontAccess") || bool("AllowFrontAccess");
    }
}
