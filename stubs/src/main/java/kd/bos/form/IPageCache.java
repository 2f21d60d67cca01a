/*
 * Stand-in for the platform's IPageCache: texts kept for one page while it is open.
 */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
