/*
 * Stand-in for the platform's DevportalCache: the cache of page locks. This host keeps no such
 * cache (locks are read from the database each time), so there is nothing to clear.
 */
package kd.bos.devportal.common;

public class DevportalCache {

    /** Clears every cached lock. */
    public static void clearLock(boolean all) {
    }

    /** Clears the cached lock of one page number. */
    public static void clearLock(String number, boolean all) {
    }
}
