/*
 * Stand-in for the platform's CustomDesigner: the metadata designer canvas. It holds the content
 * that the designer edits (formmeta, entitymeta, listmeta, ... maps), which callers read and change
 * in place; content and properties sent to it are printed (the content as its keys).
 */
package kd.bos.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class CustomDesigner extends Control {
    private Map<String, Object> metaContent;

    public Map<String, Object> getMetaContent() {
        return metaContent;
    }

    /** Sends the content to the designer in the browser, which holds it from then on. */
    public void setMetaContent(Map<String, Object> content) {
        this.metaContent = content;
        print("designer " + getKey() + " content " + String.join(",", content.keySet()));
    }

    public void setProperty(Map<String, Object> property) {
        print("designer " + getKey() + " property " + JSON.toJSONString(property));
    }
}
