/*
 * Stand-in for the platform's PermissionServiceHelper: permission items granted to users
 * (t_perm_userperm) and admin users (t_sec_user.fisadmin), as the seed holds them. The host keeps
 * no cache of the users' apps, so there is none to clear.
 */
package kd.bos.servicehelper.permission;

import kd.bos.host.Host;

public class PermissionServiceHelper {

    /** 1 when the user holds the item on the entity (for the app, when one is named), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        String sql = "select 1 from t_perm_userperm where fuserid = ? and fentitytypeid = ? and fpermitemid = ?";
        return (appId == null ? Host.query(sql, userId, entity, permItem)
                : Host.query(sql + " and (fappid is null or fappid = ?)", userId, entity, permItem, appId)).isEmpty() ? 0 : 1;
    }

    public static void clearAllUserAppCache() {
    }

    public static boolean isAdminUser(long userId) {
        return !Host.query("select 1 from t_sec_user where fid = ? and fisadmin = '1'", userId).isEmpty();
    }
}
