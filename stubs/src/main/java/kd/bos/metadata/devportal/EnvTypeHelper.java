/*
 * Stand-in for the platform's EnvTypeHelper: the environment flags, from the host settings
 * env.production and tenant.deploying; a standard developer (ISVService) is not held to production.
 */
package kd.bos.metadata.devportal;

import kd.bos.host.Host;
import kd.bos.isv.ISVService;

public class EnvTypeHelper {

    public static boolean isProductEnv() {
        return Host.flag("env.production");
    }

    public static boolean isCurrentTenantDeploying() {
        return Host.flag("tenant.deploying");
    }

    public static boolean isProductEnvIgnoreKingDeeIsv() {
        return isProductEnv() && !ISVService.getStandardIsvs().contains(ISVService.getISVInfo().getId());
    }
}
