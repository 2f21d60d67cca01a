/*
 * Stand-in for the platform's IsvParamCache. The host keeps no cache of ISV parameters: ISVService
 * reads the identity anew each time, so there is nothing to mark.
 */
package kd.bos.isv;

public class IsvParamCache {

    public static void setIsvParam(boolean reload) {
    }
}
