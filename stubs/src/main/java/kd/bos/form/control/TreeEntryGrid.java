/*
 * Stand-in for the platform's TreeEntryGrid: an entry grid whose rows form a tree (each row's
 * parent is in its pid field); expanding rows is printed.
 */
package kd.bos.form.control;

import java.util.Arrays;

public class TreeEntryGrid extends EntryGrid {

    public void expand(int[] rows) {
        print("expand " + getKey() + " " + Arrays.toString(rows));
    }
}
