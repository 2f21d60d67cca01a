/*
 * Stand-in for the platform's TreeNodeClickListener: a tree node was clicked.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
