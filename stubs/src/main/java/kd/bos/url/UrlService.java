/*
 * Stand-in for the platform's UrlService: the addresses of this host for the web and mobile
 * clients, from the settings host.url and host.mobileurl.
 */
package kd.bos.url;

import kd.bos.host.Host;

public class UrlService {

    public static String getDomainContextUrl() {
        return Host.setting("host.url");
    }

    public static String getMobileDomainContextUrl() {
        return Host.setting("host.mobileurl");
    }
}
