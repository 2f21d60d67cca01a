/*
 * Stand-in for the platform's IDataEntityType: the type of a data entity, by name (an entity's
 * name, or for a class-bound type the class name).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
