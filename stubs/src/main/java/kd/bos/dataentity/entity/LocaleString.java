/*
 * Stand-in for the platform's LocaleString: a text with one value per language; this host keeps
 * the value of the current language only.
 */
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
