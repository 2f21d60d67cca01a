/*
 * Stand-in for the platform's VectorDropItem: one item of a Vector's drop-down, sent to the
 * browser through updateControlMetadata; its id and text show in what the host prints (the two
 * display flags are not shown by this host).
 */
package kd.bos.form.control;

public class VectorDropItem {
    private final String id;
    private final String text;

    public VectorDropItem(String id, String text, boolean visible, boolean separator) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
