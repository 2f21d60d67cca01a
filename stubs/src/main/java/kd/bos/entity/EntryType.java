/*
 * Stand-in for the platform's EntryType: the type of an entry's rows.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
