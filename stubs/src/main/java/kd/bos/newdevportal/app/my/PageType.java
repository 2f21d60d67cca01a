/*
 * Stand-in for the platform's PageType of the new developer portal: the kinds of page that the
 * page-creation wizard makes, each with the value that travels as the pageType parameter
 * (0 business object, 1 page, 2 report, 3 parameter, 5 layout).
 */
package kd.bos.newdevportal.app.my;

public enum PageType {
    EntityObject("0"), Page("1"), Report("2"), Parameter("3"), LayOut("5");

    private final String value;

    PageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
