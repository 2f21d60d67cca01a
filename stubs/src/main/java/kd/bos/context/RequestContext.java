/*
 * Stand-in for the platform's RequestContext: the current request's user, taken from the host
 * setting host.user.
 */
package kd.bos.context;

import kd.bos.host.Host;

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
}
