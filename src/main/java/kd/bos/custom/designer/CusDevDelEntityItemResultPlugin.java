/*
 * Fills the "entryentity" grid from the "info" parameter, a JSON map from a layout to its list of
 * control descriptions, with one row per description.
 */
package kd.bos.custom.designer;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CusDevDelEntityItemResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String str = (String) this.getView().getFormShowParameter().getCustomParam("info");
        if (StringUtils.isNotBlank(str)) {
            Map<String, List<String>> data = SerializationUtils.fromJsonString(str, Map.class);

            // Descriptions are counted across all layouts first, so every row is created in one
            // batch. With a total of zero, no rows are added.
            AtomicInteger i = new AtomicInteger();
            data.entrySet().stream().forEach(t -> i.set(i.get() + t.getValue().size()));
            if (i.get() == 0) {
                return;
            }

            this.getModel().batchCreateNewEntryRow("entryentity", i.get());
            // The row index runs across all layouts, so {"A":["x","y"],"B":["z"]} fills rows 0–2
            // as A/x, A/y, B/z, in the map's iteration order.
            int index = 0;
            for (Map.Entry<String, List<String>> it : data.entrySet()) {
                for (String desc : it.getValue()) {
                    this.getModel().setValue("layoutinfo", it.getKey(), index);
                    this.getModel().setValue("ctrlinfo", desc, index);
                    index++;
                }
            }
        }
    }
}
