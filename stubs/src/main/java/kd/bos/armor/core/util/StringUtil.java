/*
 * Stand-in for the platform's kd.bos.armor.core.util.StringUtil.
 */
package kd.bos.armor.core.util;

public class StringUtil {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
