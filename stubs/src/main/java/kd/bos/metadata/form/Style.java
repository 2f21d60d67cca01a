/*
 * Stand-in for the platform's Style: the style settings of a control (margins, padding, border,
 * ...), kept as a map under the control's "Style".
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.AbstractElement;

public class Style extends AbstractElement {

    /** The style settings, without the element's own keys. */
    public Map<String, Object> getStyle() {
        Map<String, Object> style = new LinkedHashMap<>(map);
        style.remove("_Type_");
        style.remove("Id");
        return style;
    }
}
