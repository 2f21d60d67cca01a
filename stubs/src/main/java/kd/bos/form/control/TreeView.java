/*
 * Stand-in for the platform's TreeView: a tree of nodes that the plugins add, update, focus,
 * expand and tick; each is printed. Node clicks, ticks and clicks on a node's suffix icons (the
 * host's `node` command, or treeNodeClick) go to the registered listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeSuffixIconClickEvent;
import kd.bos.form.control.events.TreeSuffixIconClickListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeSuffixIconClickListener> iconListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeSuffixIconClickListeners(TreeSuffixIconClickListener listener) {
        iconListeners.add(listener);
    }

    public void deleteAllNodes() {
        roots.clear();
        print("tree " + getKey() + " delete all");
    }

    public void addNode(TreeNode node) {
        roots.removeIf(root -> root.getId() != null && root.getId().equals(node.getId()));
        roots.add(node);
        print("tree " + getKey() + " add " + node);
    }

    /** Replaces the node of the same id, wherever it is in the tree. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            TreeNode root = roots.get(i);
            if (root.getId() != null && root.getId().equals(node.getId())) {
                roots.set(i, node);
            } else {
                replace(root, node);
            }
        }
        print("tree " + getKey() + " update " + node);
    }

    private static void replace(TreeNode parent, TreeNode node) {
        List<TreeNode> children = parent.getChildren();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId() != null && children.get(i).getId().equals(node.getId())) {
                children.set(i, node);
            } else {
                replace(children.get(i), node);
            }
        }
    }

    public void focusNode(TreeNode node) {
        print("tree " + getKey() + " focus " + node.getId());
    }

    public void focusNodeWithoutChildren(TreeNode node) {
        focusNode(node);
    }

    public void expand(String nodeId) {
        print("tree " + getKey() + " expand " + nodeId);
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        checked.addAll(ids);
        print("tree " + getKey() + " check " + ids);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
        print("tree " + getKey() + " uncheck " + nodeIds);
    }

    public void setMulti(Boolean multi) {
        print("tree " + getKey() + " multi " + multi);
    }

    public void setRootVisible(boolean visible) {
        print("tree " + getKey() + " root visible " + visible);
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checked));
    }

    /** A click on the node: the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** Host side: the user clicked a node; its parent is found in the tree. */
    public void fireClick(String nodeId) {
        TreeNode node = find(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** Host side: the user ticked or unticked a node. */
    public void fireCheck(String nodeId, boolean tick) {
        TreeNode node = find(nodeId);
        if (tick) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, tick));
        }
    }

    /** Host side: the user clicked an icon after a node's text; an icon the node lacks refuses the click. */
    public void fireSuffixIconClick(String nodeId, String iconId) {
        TreeNode node = find(nodeId);
        if (node == null || node.getSuffixIcons() == null || !node.getSuffixIcons().containsKey(iconId)) {
            print("icon " + iconId + " of " + nodeId + " refused: not shown");
            return;
        }
        for (TreeSuffixIconClickListener listener : new ArrayList<>(iconListeners)) {
            listener.treeSuffixIconClick(new TreeSuffixIconClickEvent(this, nodeId, iconId));
        }
    }

    /** Host side: the node of this id among the nodes added, or null. */
    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The tree's ticked nodes. */
    public static class TreeState {
        private final List<String> checkedNodeIds;

        public TreeState(List<String> checkedNodeIds) {
            this.checkedNodeIds = checkedNodeIds;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
