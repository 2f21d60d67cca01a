/*
 * Stand-in for the platform's DesignerMetas: the design-time metadata rows of one page (its form
 * and its entity).
 */
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.List;

public class DesignerMetas {
    private List<AbstractDesignMeta> items = new ArrayList<>();

    public List<AbstractDesignMeta> getItems() {
        return items;
    }

    public void setItems(List<AbstractDesignMeta> items) {
        this.items = items;
    }
}
