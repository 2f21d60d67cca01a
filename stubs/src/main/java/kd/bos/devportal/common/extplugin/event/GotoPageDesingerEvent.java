/*
 * Stand-in for the platform's GotoPageDesingerEvent: the view and the page (args) whose designer is
 * about to open, and whether an extension plugin cancelled it.
 */
package kd.bos.devportal.common.extplugin.event;

import java.util.Map;

import kd.bos.form.IFormView;

public class GotoPageDesingerEvent {
    private IFormView formView;
    private Map<String, Object> args;
    private boolean cancel;

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public boolean isCancel() {
        return cancel;
    }
}
