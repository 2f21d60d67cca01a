/*
 * Stand-in for the platform's DevVerifyServiceHelper: the clouds and apps granted to a user by the
 * developer portal's isolation (t_devp_isolation); a user's right on an app (its isolation, while
 * the system parameter dev_permission is on and the user is no admin, and the page permission
 * item, t_perm_userperm on bos_devportal_bizpagelist); and pages locked for editing
 * (t_devp_formlock, while the system parameter dev_form_lock is on).
 */
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.host.Host;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DevVerifyServiceHelper {

    public static Set<String> getPermissionCloudByUser(long userId) {
        return ids("fbizcloudid", userId);
    }

    public static Set<String> getPermissionAppByUser(long userId) {
        return ids("fbizappid", userId);
    }

    private static Set<String> ids(String column, long userId) {
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> row : Host.query("select " + column + " from t_devp_isolation where fuserid = ? and "
                + column + " is not null", userId)) {
            ids.add((String) row.get(column));
        }
        return ids;
    }

    /**
     * Whether the current user may work on the app: it must be granted to them (or lie in a cloud
     * granted to them) while isolation applies, and they must hold the permission item, if one is
     * named.
     */
    public static boolean verifyPermission(String permItem, String bizAppId) {
        long userId = RequestContext.get().getCurrUserId();
        if (DevportalUtil.isVerifyPermission() && !getPermissionAppByUser(userId).contains(bizAppId)) {
            List<Map<String, Object>> app = Host.query("select fbizcloudid from t_meta_bizapp where fid = ?", bizAppId);
            if (app.isEmpty() || !getPermissionCloudByUser(userId).contains(app.get(0).get("fbizcloudid"))) {
                return false;
            }
        }
        return permItem == null
                || PermissionServiceHelper.checkPermission(userId, 0L, bizAppId, "bos_devportal_bizpagelist", permItem) == 1;
    }

    /** {result: whether another user holds the page's lock, username: that user's name}. */
    public static Map<String, Object> verifyLock(String permItem, String formNumber) {
        Map<String, Object> info = new HashMap<>();
        info.put("result", Boolean.FALSE);
        if (Host.flag("param.dev_form_lock")) {
            for (Map<String, Object> row : Host.query("select u.fname from t_devp_formlock k left join t_sec_user u on u.fid = k.fuserid"
                    + " where k.fnumber = ? and k.fuserid <> ?", formNumber, RequestContext.get().getCurrUserId())) {
                info.put("result", Boolean.TRUE);
                info.put("username", row.get("fname"));
            }
        }
        return info;
    }

    public static boolean isLockFormByNumber(String formNumber) {
        return !Host.query("select 1 from t_devp_formlock where fnumber = ?", formNumber).isEmpty();
    }

    /** The numbers of the locked pages. */
    public static Set<String> getAllLockForm() {
        Set<String> numbers = new HashSet<>();
        for (Map<String, Object> row : Host.query("select fnumber from t_devp_formlock")) {
            numbers.add((String) row.get("fnumber"));
        }
        return numbers;
    }
}
