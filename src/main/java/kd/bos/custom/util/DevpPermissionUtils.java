/*
 * Checks whether the current request user holds a given permission item on an app for the
 * bos_devportal_bizapplist entity, with 0L as the second argument.
 */
package kd.bos.custom.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DevpPermissionUtils {

    private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";

    public static boolean hasBizAppViewPermission(String appId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0L, appId, BOS_DEVPORTAL_BIZAPPLIST, permItem);
        // Only a result of exactly 1 counts as granted; any other code means no permission.
        return flag == 1;
    }

}
