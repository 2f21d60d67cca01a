/*
 * Stand-in for the platform's Button: clicks, and item clicks of its drop-down menu.
 */
package kd.bos.form.control;

public class Button extends Control {
}
