/*
 * Stand-in for the platform's OrmLocaleValue: the multi-language text of a data row's property
 * (the current language's value, as read from the entity's _l table).
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
