/*
 * Stand-in for the platform's ProductSettingServiceHelper: the product's black features, from the
 * host setting product.blackfeatures (<app>.<feature>, comma-separated).
 */
package kd.bos.servicehelper.productsetting;

import kd.bos.host.Host;

public class ProductSettingServiceHelper {

    public static boolean hasBlackFeature(String app, String feature) {
        return Host.list("product.blackfeatures").contains(app + "." + feature);
    }
}
