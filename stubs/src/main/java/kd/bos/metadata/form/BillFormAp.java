/*
 * Stand-in for the platform's BillFormAp: the root control of a bill (or basedata) form, which
 * embeds the form's list layout under "ListMeta" (a form metadata map of its own).
 */
package kd.bos.metadata.form;

import java.util.Map;

public class BillFormAp extends FormAp<Object> {

    @SuppressWarnings("unchecked")
    public FormMetadata getListMeta() {
        Object listMeta = map.get("ListMeta");
        return listMeta instanceof Map ? new FormMetadata((Map<String, Object>) listMeta) : null;
    }
}
