/*
 * Stand-in for the platform's UrlService: the address of this host, from the setting host.url.
 */
package kd.bos.url;

import kd.bos.host.Host;

public class UrlService {

    public static String getDomainContextUrl() {
        return Host.setting("host.url");
    }
}
