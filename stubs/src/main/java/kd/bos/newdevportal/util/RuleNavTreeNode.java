/*
 * Stand-in for the platform's RuleNavTreeNode: a node of the rule designer's navigation tree, a
 * tree node that also carries the element's long text and service type (sent to the client with
 * the node).
 */
package kd.bos.newdevportal.util;

import kd.bos.entity.tree.TreeNode;

public class RuleNavTreeNode extends TreeNode {
    private String longText;
    private int serviceType;

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }
}
