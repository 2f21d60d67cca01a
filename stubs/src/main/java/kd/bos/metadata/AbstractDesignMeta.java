/*
 * Stand-in for the platform's AbstractDesignMeta: one row of design-time metadata as the designer
 * loads it; here its designer data XML, the extension's changes to its parent (the fdataxml column
 * of the design table).
 */
package kd.bos.metadata;

import java.util.Map;

public abstract class AbstractDesignMeta {
    private final Map<String, Object> row;

    protected AbstractDesignMeta(Map<String, Object> row) {
        this.row = row;
    }

    public String getDataXml() {
        Object xml = row.get("DataXml");
        return xml == null ? null : xml.toString();
    }
}
