/*
 * Stand-in for the platform's extension Item: the locks declared for one element (its Id) of an
 * ExtElement, one Prop per locked property; a view over its map, as the metadata elements are.
 */
package kd.bos.metadata.extensible;

import java.util.List;

import kd.bos.metadata.AbstractElement;

public class Item extends AbstractElement {

    Item() {
    }

    public List<Prop> getProps() {
        return list("Props", Prop::new);
    }
}
