/*
 * Stand-in for the platform's PermissionVerify: whether the current user may manage app
 * permissions, that is holds the view item of bos_app_isolation.
 */
package kd.bos.devportal.business;

import kd.bos.devportal.common.util.AppUtils;

public class PermissionVerify {

    public boolean hasPermission() {
        return AppUtils.checkPagePermission("bos_app_isolation", "47150e89000000ac");
    }
}
