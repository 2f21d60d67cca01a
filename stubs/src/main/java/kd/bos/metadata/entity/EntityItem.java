/*
 * Stand-in for the platform's EntityItem: an item of an entity metadata (an entity or a field), a
 * view over its map in the entity metadata's Items.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
}
