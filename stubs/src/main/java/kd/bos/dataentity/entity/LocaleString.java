/*
 * Stand-in for the platform's LocaleString: a text with one value per language; this host keeps
 * the value of the current language only.
 */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    /** The text in the default language (this host keeps one language). */
    public String getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
