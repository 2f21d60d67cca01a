/*
 * Stand-in for the platform's kd.bos.util.CollectionUtils: null-safe emptiness of a collection, as
 * kd.bos.entity.plugin.support.util.CollectionUtils tells it.
 */
package kd.bos.util;

public class CollectionUtils extends kd.bos.entity.plugin.support.util.CollectionUtils {
}
