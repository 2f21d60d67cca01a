/*
 * Stand-in for the platform's ShowType: how an opened form is shown; getValue is the number that
 * operation parameters store for it.
 */
package kd.bos.form;

public enum ShowType {
    Modal(0), NewTabPage(1), InContainer(2), MainNewTabPage(3), NewWindow(4), IFrame(5);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
