/*
 * Stand-in for the platform's GotoPageDesingerEvent: it carries the view and the page (args) whose
 * designer is about to open to the extension plugins (this host registers none, so none reads
 * them), and whether one cancelled it.
 */
package kd.bos.devportal.common.extplugin.event;

import java.util.Map;

import kd.bos.form.IFormView;

public class GotoPageDesingerEvent {
    private IFormView formView;
    private Map<String, Object> args;
    private boolean cancel;

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public boolean isCancel() {
        return cancel;
    }
}
