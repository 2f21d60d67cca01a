/*
 * Stand-in for the platform's TreeSuffixIconClickListener: an icon after a tree node's text was
 * clicked.
 */
package kd.bos.form.control.events;

public interface TreeSuffixIconClickListener {
    default void treeSuffixIconClick(TreeSuffixIconClickEvent evt) {
    }
}
