/*
 * Stand-in for the platform's RunModeServiceHelper: filters that hide the apps and clouds on the
 * run mode's black lists (host settings runmode.app.blacklist and runmode.cloud.blacklist), or null
 * when the list is empty.
 */
package kd.bos.servicehelper.runmode;

import java.util.List;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {

    public static QFilter[] getAppIdBlacklistFilters(String appId, String property) {
        return filters("runmode.app.blacklist", property);
    }

    public static QFilter[] getCloudIdBlacklistFilters(String cloudId, String property) {
        return filters("runmode.cloud.blacklist", property);
    }

    private static QFilter[] filters(String setting, String property) {
        List<String> ids = Host.list(setting);
        return ids.isEmpty() ? null : new QFilter[] {new QFilter(property, "not in", ids)};
    }
}
