/*
 * Stand-in for the platform's Lang: the languages, the current one from the host setting
 * host.locale, and the platform's default language (Simplified Chinese).
 */
package kd.bos.lang;

import kd.bos.host.Host;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return valueOf(Host.setting("host.locale"));
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
