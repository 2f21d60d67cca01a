/*
 * Stand-in for the platform's extension Prop: one locked property ("Number") of an element and
 * its lock type ("LockType": defaults, lock or speciallock); a view over its map.
 */
package kd.bos.metadata.extensible;

import kd.bos.metadata.AbstractElement;

public class Prop extends AbstractElement {

    Prop() {
    }

    public String getNumber() {
        return str("Number");
    }

    public ExtLockTypeEnum getLockType() {
        return ExtLockTypeEnum.of(map.get("LockType"));
    }
}
