/*
 * Stand-in for the platform's PermissionDimension: an entity's permission dimension (control type,
 * data dimension and assist dimension with their fields, publish apps as a JSON list), kept as a
 * map under the root entity's "PermissionDimension".
 */
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionDimension extends AbstractElement {

    public String getDimension() {
        return str("DimensionControl");
    }

    public String getDataDimension() {
        return str("DataDimension");
    }

    public String getDataDimensionField() {
        return str("DataDimensionField");
    }

    public String getDataAssistDimension() {
        return str("DataAssistDimension");
    }

    public String getDataAssistDimensionField() {
        return str("DataAssistDimensionField");
    }

    public String getPublishApps() {
        return str("PublishApps");
    }
}
