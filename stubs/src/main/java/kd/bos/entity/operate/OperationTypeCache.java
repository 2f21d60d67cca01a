/*
 * Stand-in for the platform's OperationTypeCache: an operation type by id, and whether a type
 * works on the entity's data (it is served by a class).
 */
package kd.bos.entity.operate;

public class OperationTypeCache {

    public static OperationType LoadSingle(String id) {
        return new OperationTypes().get(id);
    }

    public static boolean isEntityOperation(String id) {
        OperationType type = LoadSingle(id);
        return type != null && type.getOpServiceClass() != null && !type.getOpServiceClass().trim().isEmpty();
    }
}
