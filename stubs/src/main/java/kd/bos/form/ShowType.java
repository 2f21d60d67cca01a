/*
 * Stand-in for the platform's ShowType: how an opened form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal, NewTabPage, InContainer, MainNewTabPage
}
