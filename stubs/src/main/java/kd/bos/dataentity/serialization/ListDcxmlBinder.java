/*
 * Stand-in for the platform's ListDcxmlBinder: the binder of a DcJsonSerializer, naming the types
 * it may create when reading maps back.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.types = types == null ? new ArrayList<>() : types;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }
}
