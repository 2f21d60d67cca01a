/*
 * Stand-in for the platform's DevportalVerify: whether the developer portal runs in apart mode
 * (host setting devportal.apart), its system parameters (host settings param.<name>), and the
 * tips for a missing permission and for a page locked by someone else.
 */
package kd.bos.devportal.business.util;

import kd.bos.host.Host;
import kd.bos.servicehelper.util.GitPermissionUtil;

public class DevportalVerify {

    public static boolean isApart() {
        return Host.flag("devportal.apart");
    }

    public static Object getParameter(String name) {
        return GitPermissionUtil.getParameter(name);
    }

    public static String getNoPermissionTip() {
        return "没有该应用的操作权限，请联系管理员授权。";
    }

    public static String getLockTip(String userName) {
        return String.format("页面已被“%s”锁定，不能操作。", userName);
    }
}
