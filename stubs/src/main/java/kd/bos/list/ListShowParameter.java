/*
 * Stand-in for the platform's ListShowParameter: opens the list of a bill form, with its filters,
 * as a lookup (picker) or not; the host shows it in a list view.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The platform's list form, unless another is set. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    @Override
    protected String getViewClass() {
        return "kd.bos.mvc.list.ListView";
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
