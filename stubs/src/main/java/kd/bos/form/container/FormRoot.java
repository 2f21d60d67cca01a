/*
 * Stand-in for the platform's FormRoot: the root control of a form's layout, keyed by the form's
 * number.
 */
package kd.bos.form.container;

public class FormRoot extends Container {
}
