/*
 * Stand-in for the platform's AppUtils: the developer identity, page permissions of the current
 * user, and whether an ISV is one of the platform vendor's own (the ids the project's Constant
 * names).
 */
package kd.bos.devportal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.custom.util.Constant;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppUtils {

    /** The developer (ISV) id, or "" when none can be read. */
    public static String getDeveloperInfo() {
        try {
            return ISVService.getISVInfo().getId();
        } catch (KDException e) {
            return "";
        }
    }

    public static boolean checkPagePermission(String entity, String permItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), 0L, null, entity, permItem) == 1;
    }

    public static boolean isKingdeeIsv(String isv) {
        return Constant.ISV_KINGDEE.equalsIgnoreCase(isv) || Constant.ISV_KDXK.equalsIgnoreCase(isv);
    }
}
