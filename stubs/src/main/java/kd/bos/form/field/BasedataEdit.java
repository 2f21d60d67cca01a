/*
 * Stand-in for the platform's BasedataEdit: the editor of a basedata field. Its picker (F7, the
 * host's `click <field> [{"row":n}]`) opens the list of the field's entity as a lookup, in the
 * form that the field's definition names ("f7") or else bos_listf7, after the beforeF7Select
 * listeners (which may add filters or cancel it); the keys picked (the list's return data) become
 * the field's value, then the afterF7Select listeners hear of them.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.HostModel;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private int row = -1;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** Host side: a click opens the picker, for the header (row -1) or an entry row. */
    @Override
    public void fireClick(Map<String, Object> params) {
        Object at = params == null ? null : params.get("row");
        openPicker(at == null ? -1 : Integer.parseInt(at.toString()));
    }

    private void openPicker(int row) {
        HostModel model = (HostModel) getView().getModel();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(model.f7Of(getKey()) == null ? "bos_listf7" : model.f7Of(getKey()));
        parameter.setBillFormId(model.entityOf(getKey()));
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), getKey()));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, model.getProperty(getKey()), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        this.row = row;
        getView().showForm(parameter);
    }

    /** Host side: the picker (a list) closed with the rows picked, or nothing. */
    public void picked(Object returnData) {
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        HostModel model = (HostModel) getView().getModel();
        List<Object> pks = new ArrayList<>();
        rows.forEach(picked -> pks.add(picked.getPrimaryKeyValue()));
        if (model.isMulti(getKey())) {
            model.setValue(getKey(), pks.toArray(), row);
        } else if (!pks.isEmpty()) {
            model.setValue(getKey(), pks.get(0), row);
        }
        AfterF7SelectEvent event = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener listener : new ArrayList<>(afterListeners)) {
            listener.afterF7Select(event);
        }
    }
}
