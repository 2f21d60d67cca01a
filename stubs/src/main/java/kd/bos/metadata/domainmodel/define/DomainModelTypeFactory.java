/*
 * Stand-in for the platform's DomainModelTypeFactory: the domain model of a model type.
 */
package kd.bos.metadata.domainmodel.define;

import kd.bos.metadata.domainmodel.DomainModelType;

public class DomainModelTypeFactory {

    public static DomainModelType getDomainModelType(String modelType, boolean withExtends) {
        return DomainModelType.of(modelType);
    }
}
