/*
 * Stand-in for the platform's CloseCallBack: the plugin class of the opener (null: each of its
 * plugins) and the action id that its closedCallBack receives when the opened form closes.
 */
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
