/*
 * Stand-in for the platform's AfterF7SelectListener: rows were picked in a basedata field's picker.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
