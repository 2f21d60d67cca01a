/*
 * Stand-in for the platform's IDataEntityProperty: a field of an entity, by name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
