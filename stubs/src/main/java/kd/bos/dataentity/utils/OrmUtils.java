/*
 * Stand-in for the platform's OrmUtils: the data entity type of a metadata class (named by the
 * class's name, so that DcJsonSerializer can create it).
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
