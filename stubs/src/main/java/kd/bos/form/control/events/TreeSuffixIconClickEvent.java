/*
 * Stand-in for the platform's TreeSuffixIconClickEvent: an icon after a tree node's text was
 * clicked, by the node's id and the icon's id.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeSuffixIconClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Object iconId;

    public TreeSuffixIconClickEvent(Object source, Object nodeId, Object iconId) {
        super(source);
        this.nodeId = nodeId;
        this.iconId = iconId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getIconId() {
        return iconId;
    }
}
