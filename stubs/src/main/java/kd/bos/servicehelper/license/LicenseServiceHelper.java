/*
 * Stand-in for the platform's LicenseServiceHelper: the licence mode of this host, which is no
 * special mode (0), whatever the settings.
 */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static int getModeType() {
        return 0;
    }
}
