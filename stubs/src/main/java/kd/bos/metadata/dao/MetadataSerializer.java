/*
 * Stand-in for the platform's MetadataSerializer: metadata and its elements to their designer maps.
 * The stand-in's metadata objects are views over those maps, so serializing gives a deep copy of
 * the map.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class MetadataSerializer {
    private final DomainModelBinder binder = new DomainModelBinder();

    public MetadataSerializer(String modelType) {
    }

    public Object getBinder() {
        return binder;
    }

    /** A deep copy of the map of a metadata or of an element. */
    public Map<String, Object> serializeToMap(Object value) {
        Object map = value instanceof AbstractMetadata ? ((AbstractMetadata) value).getMap() : value;
        return new DcJsonSerializer(new ArrayList<>()).serializeToMap(map, null);
    }
}
