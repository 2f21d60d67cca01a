/*
 * Stand-in for the platform's Vector: an icon with a drop-down of items, whose clicks go to its
 * item click listeners.
 */
package kd.bos.form.control;

public class Vector extends Control {
}
