/*
 * Stand-in for the platform's ResManager. No resource bundle ships with this host: loadKDString
 * returns the given text with its arguments formatted in (in any language asked for), and
 * getKDString returns the key.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(Lang lang, String text, String key, String project, Object... args) {
        return loadKDString(text, key, project, args);
    }

    public static String getKDString(String key, String project, Object... args) {
        return key;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
