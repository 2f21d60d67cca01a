/*
 * Stand-in for the platform's DMElementTypeServiceHelper: the operation types of an app's domain
 * model; this host has one domain model, shared by all apps.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.operate.OperationTypes;

public class DMElementTypeServiceHelper {

    public static OperationTypes loadOperationTypes(String bizAppNumber) {
        return new OperationTypes();
    }
}
