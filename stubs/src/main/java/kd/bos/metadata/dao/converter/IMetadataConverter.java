/*
 * Stand-in for the platform's IMetadataConverter: turns a designer map into metadata.
 */
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> metadata);
}
