/*
 * Stand-in for the platform's StringUtils: blank and empty checks, the blank ones on any object's
 * text, and null-safe comparisons and prefix/suffix tests.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return text != null && suffix != null
                && text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static boolean startsWithAny(String text, String... prefixes) {
        if (text != null && prefixes != null) {
            for (String prefix : prefixes) {
                if (prefix != null && text.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
