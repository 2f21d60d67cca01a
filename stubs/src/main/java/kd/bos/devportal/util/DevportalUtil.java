/*
 * Stand-in for the platform's DevportalUtil: the code management settings (host settings
 * appparam.*) and the isolation filter of app lists: with the parameter dev_permission on, a user
 * who is no admin sees only the apps granted to them or lying in clouds granted to them.
 */
package kd.bos.devportal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DevportalUtil {

    public static String getCodeManageType() {
        return Host.setting("appparam.combo_mng_type");
    }

    public static boolean isGitManageType() {
        return "git".equals(getCodeManageType());
    }

    public static String getGitCommonRemoteUrl() {
        return Host.setting("appparam.git_url");
    }

    public static QFilter[] getPermissionListFilter(QFilter[] filters) {
        long userId = RequestContext.get().getCurrUserId();
        if (!Host.flag("param.dev_permission") || PermissionServiceHelper.isAdminUser(userId)) {
            return filters;
        }
        Set<String> appIds = new HashSet<>(DevVerifyServiceHelper.getPermissionAppByUser(userId));
        for (String cloudId : DevVerifyServiceHelper.getPermissionCloudByUser(userId)) {
            for (Map<String, Object> row : Host.query("select fid from t_meta_bizapp where fbizcloudid = ?", cloudId)) {
                appIds.add((String) row.get("fid"));
            }
        }
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("id", "in", appIds));
        return all.toArray(new QFilter[0]);
    }
}
