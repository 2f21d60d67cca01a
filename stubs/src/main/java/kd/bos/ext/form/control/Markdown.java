/*
 * Stand-in for the platform's Markdown control: a markdown text on the page, which the plugins set
 * (printed as a label's text is).
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Label;

public class Markdown extends Label {
}
