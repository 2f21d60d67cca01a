/*
 * Stand-in for the platform's BeforeF7SelectListener: a basedata field's picker is about to open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
