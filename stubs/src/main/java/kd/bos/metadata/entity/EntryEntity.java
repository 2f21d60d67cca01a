/*
 * Stand-in for the platform's EntryEntity: an entry (a child table) of an entity metadata.
 */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
}
