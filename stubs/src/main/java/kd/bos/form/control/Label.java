/*
 * Stand-in for the platform's Label: a text on the page, which the plugins set.
 */
package kd.bos.form.control;

public class Label extends Control {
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
