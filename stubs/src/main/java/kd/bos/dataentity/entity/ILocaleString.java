/*
 * Stand-in for the platform's ILocaleString: a text with one value per language; the current
 * language's value is getLocaleValue.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
