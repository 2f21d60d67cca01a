/*
 * Stand-in for the platform's RequestContext: the current request's user, language, organisation,
 * client type and address, taken from the host settings host.user, host.locale, host.org,
 * host.client and host.ip.
 */
package kd.bos.context;

import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return Host.setting("host.user");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Lang getLang() {
        return Lang.get();
    }

    public long getOrgId() {
        return Long.parseLong(Host.setting("host.org").trim());
    }

    public String getClient() {
        return Host.setting("host.client");
    }

    public String getLoginIP() {
        return Host.setting("host.ip");
    }
}
