/*
 * Stand-in for the platform's DevportalCommonUtil: the git branch and svn address of the
 * developer portal's app parameters (host settings appparam.*).
 */
package kd.bos.servicehelper.util;

import kd.bos.host.Host;

public class DevportalCommonUtil {

    public static String getGitBranch() {
        return Host.setting("appparam.git_branch");
    }

    public static String getSvnCommonRemoteUrl() {
        return Host.setting("appparam.svn_url");
    }
}
