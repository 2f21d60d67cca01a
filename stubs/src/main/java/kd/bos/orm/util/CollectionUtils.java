/*
 * Stand-in for the platform's kd.bos.orm.util.CollectionUtils: null-safe emptiness of a collection,
 * as kd.bos.entity.plugin.support.util.CollectionUtils tells it.
 */
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.entity.plugin.support.util.CollectionUtils {
}
