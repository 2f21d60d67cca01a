/*
 * Stand-in for the platform's Container: a panel that holds other controls or embedded pages.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
