/*
 * Stand-in for the platform's DevVerifyServiceHelper: the clouds and apps granted to a user by the
 * developer portal's isolation (t_devp_isolation).
 */
package kd.bos.servicehelper.devportal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Host;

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
}
