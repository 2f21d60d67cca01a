/*
 * Stand-in for the platform's MultiLangEnumBridge: a text with its resource key; no bundle ships,
 * so its text is the one given.
 */
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    /** An empty text. */
    public MultiLangEnumBridge() {
        this("", null, null);
    }

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
