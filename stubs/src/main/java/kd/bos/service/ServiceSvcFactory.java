/*
 * Stand-in for the platform's ServiceSvcFactory: a service by its type, as ServiceFactory gives it.
 */
package kd.bos.service;

public class ServiceSvcFactory {

    public static <T> T getService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
