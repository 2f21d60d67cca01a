/*
 * Stand-in for the platform's portal ImageUtil: the full address of a static image path on this
 * host.
 */
package kd.bos.portal.util;

import kd.bos.url.UrlService;

public class ImageUtil {

    public static String getStaticResourceFullImageUrl(String path) {
        String base = UrlService.getDomainContextUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
