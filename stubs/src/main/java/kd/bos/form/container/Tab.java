/*
 * Stand-in for the platform's Tab: tab pages, one of them active. Selecting a page (the host's
 * `tab` command) goes to the tab select listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();

    public void activeTab(String pageKey) {
        print("tab " + getKey() + " " + pageKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    /** Host side: the user selected a page. */
    public void fireSelect(String pageKey) {
        for (TabSelectListener listener : new ArrayList<>(selectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
