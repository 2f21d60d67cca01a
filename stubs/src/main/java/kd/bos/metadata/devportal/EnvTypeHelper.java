/*
 * Stand-in for the platform's EnvTypeHelper: the environment flags, from the host settings
 * env.production and tenant.deploying.
 */
package kd.bos.metadata.devportal;

import kd.bos.host.Host;

public class EnvTypeHelper {

    public static boolean isProductEnv() {
        return Host.flag("env.production");
    }

    public static boolean isCurrentTenantDeploying() {
        return Host.flag("tenant.deploying");
    }
}
