/*
 * Stand-in for the platform's AbstractGrid: a grid over the model's entry of the same key, with its
 * focused and selected rows (kept by the host's model, so that a row click, selectRows and the
 * entry's edits agree).
 */
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.host.HostModel;

public class AbstractGrid extends Control {

    public EntryState getEntryState() {
        return new EntryState(model(), getKey());
    }

    public void selectRows(int row) {
        model().select(getKey(), new int[] {row}, row);
        print("select " + getKey() + " " + Arrays.toString(new int[] {row}));
    }

    protected HostModel model() {
        return (HostModel) getView().getModel();
    }

    /** The grid's focused row (-1 for none) and selected rows, as the model keeps them. */
    public static class EntryState {
        private final HostModel model;
        private final String entryKey;

        public EntryState(HostModel model, String entryKey) {
            this.model = model;
            this.entryKey = entryKey;
        }

        public int getFocusRow() {
            return model.focusRow(entryKey);
        }

        public int[] getSelectedRows() {
            return model.selectedRows(entryKey);
        }

        /** Marks the row as the selected and focused one. */
        public void selectRow(int row) {
            model.select(entryKey, new int[] {row}, row);
        }
    }
}
