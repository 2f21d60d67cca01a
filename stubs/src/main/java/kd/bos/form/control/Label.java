/*
 * Stand-in for the platform's Label: a text on the page, which the plugins set.
 */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        print("text " + getKey() + " = " + text);
    }
}
