/*
 * Stand-in for the platform's DevportalPermissionUtils: whether the current user holds a permission
 * item of the developer portal (granted on bos_devportal_bizapplist in t_perm_userperm).
 */
package kd.bos.devportal.util;

import kd.bos.devportal.common.util.AppUtils;

public class DevportalPermissionUtils {

    public static boolean isDevportalViewPermission(String permItem) {
        return AppUtils.checkPagePermission("bos_devportal_bizapplist", permItem);
    }
}
