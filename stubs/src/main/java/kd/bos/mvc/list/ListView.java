/*
 * Stand-in for the platform's list view: the host's view of a form opened with a
 * ListShowParameter. The rows picked in it are the selected rows of its list (the first entry of
 * its definition), each by its "id".
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.HostModel;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        HostModel model = (HostModel) getModel();
        String entry = definition() == null || definition().getJSONObject("entries") == null
                || definition().getJSONObject("entries").isEmpty() ? null
                : definition().getJSONObject("entries").keySet().iterator().next();
        if (model != null && entry != null) {
            for (int row : model.selectedRows(entry)) {
                rows.add(new ListSelectedRow(model.getEntryRowEntity(entry, row).get("id")));
            }
        }
        return rows;
    }
}
