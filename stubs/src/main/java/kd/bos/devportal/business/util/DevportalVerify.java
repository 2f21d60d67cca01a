/*
 * Stand-in for the platform's DevportalVerify: whether the developer portal runs in apart mode, from
 * the host setting devportal.apart.
 */
package kd.bos.devportal.business.util;

import kd.bos.host.Host;

public class DevportalVerify {

    public static boolean isApart() {
        return Host.flag("devportal.apart");
    }
}
