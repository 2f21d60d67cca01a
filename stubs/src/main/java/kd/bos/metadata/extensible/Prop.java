/*
 * Stand-in for the platform's extension Prop: one locked property ("Number") of an element and
 * its lock type ("LockType": defaults, lock or speciallock).
 */
package kd.bos.metadata.extensible;

import java.util.Map;

public class Prop {
    private final Map<String, Object> map;

    Prop(Map<String, Object> map) {
        this.map = map;
    }

    public String getNumber() {
        Object number = map.get("Number");
        return number == null ? null : number.toString();
    }

    public ExtLockTypeEnum getLockType() {
        return ExtLockTypeEnum.of(map.get("LockType"));
    }
}
