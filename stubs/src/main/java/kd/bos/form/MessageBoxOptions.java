/*
 * Stand-in for the platform's MessageBoxOptions: the buttons of a confirm box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
