/*
 * Stand-in for the platform's PropertyEditHelper: keeps a designer property event's parameters in
 * the view's page cache ("propEventParam": {itemId, metaType, propertyName, params}) for the
 * property editors opened from that view.
 */
package kd.bos.designer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.PropertyEvent;

public class PropertyEditHelper {

    public static void cachePropEventParam(IFormView view, PropertyEvent event) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("itemId", event.getItemId());
        param.put("metaType", event.getMetaType());
        param.put("propertyName", event.getPropertyName());
        param.put("params", event.getParams());
        view.getPageCache().put("propEventParam", JSON.toJSONString(param));
    }
}
