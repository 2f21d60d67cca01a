/*
 * Stand-in for the platform's list view: the host's view of a form opened with a
 * ListShowParameter. The rows picked in it are the selected rows of its list (the first entry of
 * its definition), each by its "id"; the keys it hands back on closing (`close <keys>`) are handed
 * back as picked rows, as the platform's list does.
 */
package kd.bos.mvc.list;

import java.util.Collection;
import java.util.List;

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
        String entry = firstEntry();
        if (model != null && entry != null) {
            for (int row : model.selectedRows(entry)) {
                rows.add(new ListSelectedRow(model.getEntryRowEntity(entry, row).get("id")));
            }
        }
        return rows;
    }

    @Override
    public void returnDataToParent(Object data) {
        if (data == null || data instanceof ListSelectedRowCollection) {
            super.returnDataToParent(data);
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : data instanceof Collection ? (Collection<?>) data : List.of(data)) {
            rows.add(new ListSelectedRow(pk));
        }
        super.returnDataToParent(rows);
    }
}
