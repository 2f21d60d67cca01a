/*
 * Stand-in for the platform's kd.bos.armor.core.util.StringUtil: the blank test of a text, as
 * kd.bos.dataentity.utils.StringUtils makes it.
 */
package kd.bos.armor.core.util;

public class StringUtil extends kd.bos.dataentity.utils.StringUtils {
}
