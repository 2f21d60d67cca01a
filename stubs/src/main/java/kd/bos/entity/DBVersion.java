/*
 * Stand-in for the platform's DBVersion: the version of the platform's data, from the host setting
 * host.dbversion.
 */
package kd.bos.entity;

import kd.bos.host.Host;

public class DBVersion {

    public static String getVer() {
        return Host.setting("host.dbversion");
    }
}
