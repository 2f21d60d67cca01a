/*
 * Stand-in for the platform's MutexHelper: the mutex group of an entity's operation, under which
 * network locks are taken. No groups are configured here, so an operation is its own group.
 */
package kd.bos.form.operate;

public class MutexHelper {

    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }
}
