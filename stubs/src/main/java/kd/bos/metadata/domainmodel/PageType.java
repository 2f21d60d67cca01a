/*
 * Stand-in for the platform's PageType: the kinds of pages of the developer portal, by their
 * stored value.
 */
package kd.bos.metadata.domainmodel;

public enum PageType {
    EntityObject("0"), Page("1"), Report("2"), Parameter("3"), Common("4"), LayOut("5");

    private final String value;

    PageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
