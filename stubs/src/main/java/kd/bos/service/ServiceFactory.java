/*
 * Stand-in for the platform's ServiceFactory: a service by its type. A class is created with its
 * no-argument constructor. An interface is answered by a proxy: its default methods do the
 * stand-in's work; any other method lies beyond this host, so the call is printed (label
 * "service") and answers nothing (null, 0 or false).
 */
package kd.bos.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.host.Host;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (!type.isInterface()) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create service " + type.getName(), e);
            }
        }
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName()
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : proxy == args[0];
            }
            Host.print("service", type.getSimpleName() + "." + method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
            Class<?> result = method.getReturnType();
            return result == boolean.class ? Boolean.FALSE : result.isPrimitive() && result != void.class ? 0 : null;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
