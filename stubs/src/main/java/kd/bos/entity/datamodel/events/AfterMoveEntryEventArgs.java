/*
 * Stand-in for the platform's AfterMoveEntryEventArgs: rows of an entry were moved up or down, each by
 * its steps; the row count is the entry's after the move.
 */
package kd.bos.entity.datamodel.events;

import java.util.List;

public class AfterMoveEntryEventArgs {
    private final int[] rowIndexs;
    private final List<Integer> steps;
    private final int rowCount;

    public AfterMoveEntryEventArgs(int[] rowIndexs, List<Integer> steps, int rowCount) {
        this.rowIndexs = rowIndexs;
        this.steps = steps;
        this.rowCount = rowCount;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public List<Integer> getSteps() {
        return steps;
    }

    public int getRowCount() {
        return rowCount;
    }
}
