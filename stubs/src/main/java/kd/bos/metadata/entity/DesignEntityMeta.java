/*
 * Stand-in for the platform's DesignEntityMeta: the design-time row of an entity
 * (t_meta_entitydesign) with its designer data XML.
 */
package kd.bos.metadata.entity;

import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMeta extends AbstractDesignMeta {

    public DesignEntityMeta(Map<String, Object> row) {
        super(row);
    }
}
