/*
 * Stand-in for the platform's kd.bos.util.StringUtils: the blank and empty tests of texts, as
 * kd.bos.dataentity.utils.StringUtils makes them.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
