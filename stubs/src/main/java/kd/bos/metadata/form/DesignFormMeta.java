/*
 * Stand-in for the platform's DesignFormMeta: the design-time row of a form (t_meta_formdesign)
 * with its designer data XML.
 */
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {

    public DesignFormMeta(Map<String, Object> row) {
        super(row);
    }
}
