/*
 * Stand-in for the platform's CollectionUtils: null-safe emptiness of a collection.
 */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
