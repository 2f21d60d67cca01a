/*
 * Stand-in for the platform's TreeNodeCheckListener: a tree node was ticked or unticked.
 */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
