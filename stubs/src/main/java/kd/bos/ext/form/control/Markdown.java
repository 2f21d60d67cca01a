/*
 * Stand-in for the platform's Markdown control: a markdown text on the page, which the plugins set.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        print("text " + getKey() + " = " + text);
    }

    /** Host side: the text last set. */
    public String text() {
        return text;
    }
}
