/*
 * Stand-in for the platform's AppCache: a text cache per app, kept in memory for the process.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new AppCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
