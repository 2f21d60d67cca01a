/*
 * Stand-in for the platform's GitPermissionUtil: a system parameter of the developer portal, from
 * the host setting param.<name>, as a Boolean.
 */
package kd.bos.servicehelper.util;

import kd.bos.host.Host;

public class GitPermissionUtil {

    public static Object getParameter(String name) {
        return Host.flag("param." + name);
    }
}
