/*
 * Stand-in for the platform's Tab: tab pages, one of them active.
 */
package kd.bos.form.container;

public class Tab extends Container {

    public void activeTab(String pageKey) {
        print("tab " + getKey() + " " + pageKey);
    }
}
