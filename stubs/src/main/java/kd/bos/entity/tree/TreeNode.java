/*
 * Stand-in for the platform's TreeNode: a node of a tree control, with its parent's id, its text,
 * its data, its children (null until one is added) and the icons shown after its text (id -> icon
 * class, null until one is added). Bean getters and setters carry it through
 * JSON, as the plugins keep trees in the page cache.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private String type;
    private String longNumber;
    private boolean isOpened;
    private boolean disabled;
    private boolean expend;
    private List<TreeNode> children;
    private Map<String, String> suffixIcons;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    /** The tree of a map whose children are under childrenKey, ids and texts under idKey and textKey. */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, Map<String, Object> map, String idKey, String textKey, String childrenKey) {
        Object text = map.get(textKey);
        TreeNode node = new TreeNode(parentId, (String) map.get(idKey), text == null ? null : text.toString());
        Object items = map.get(childrenKey);
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                node.addChild(Parse(node.getId(), (Map<String, Object>) item, idKey, textKey, childrenKey));
            }
        }
        return node;
    }

    /** This node or a descendant with the id, searched down to the given depth, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    public void addSuffixIcon(String iconId, String iconClass) {
        if (suffixIcons == null) {
            suffixIcons = new LinkedHashMap<>();
        }
        suffixIcons.put(iconId, iconClass);
    }

    public Map<String, String> getSuffixIcons() {
        return suffixIcons;
    }

    public void setSuffixIcons(Map<String, String> suffixIcons) {
        this.suffixIcons = suffixIcons;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    /** "id text", its icons' ids in braces, then the children in brackets: the one-line form the host prints. */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(String.valueOf(id)).append(' ').append(text);
        if (suffixIcons != null && !suffixIcons.isEmpty()) {
            line.append(" {").append(String.join(",", suffixIcons.keySet())).append('}');
        }
        if (children != null && !children.isEmpty()) {
            line.append(" [");
            for (int i = 0; i < children.size(); i++) {
                line.append(i > 0 ? ", " : "").append(children.get(i));
            }
            line.append(']');
        }
        return line.toString();
    }
}
