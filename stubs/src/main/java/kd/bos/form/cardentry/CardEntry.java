/*
 * Stand-in for the platform's CardEntry: an entry grid shown as cards, whose child controls can be
 * shown or hidden per card; clicks on its group headers' operations go to the group ops listeners
 * with {groupId, operateId}.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        print(getKey() + " row " + row + " visible " + visible + " " + String.join(",", keys));
    }

    public void addCardGroupOpsListeners(ClickListener listener) {
        addClickListener(listener);
    }
}
