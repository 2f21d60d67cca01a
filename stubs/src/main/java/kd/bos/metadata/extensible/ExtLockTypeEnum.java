/*
 * Stand-in for the platform's ExtLockTypeEnum: how far an extension may change an element's
 * property: defaults (free), lock (not at all) or speciallock (only what it added itself).
 */
package kd.bos.metadata.extensible;

public enum ExtLockTypeEnum {
    defaults, lock, speciallock;

    /** The lock type of a stored value, by name ignoring case; anything else is defaults. */
    static ExtLockTypeEnum of(Object value) {
        for (ExtLockTypeEnum type : values()) {
            if (value != null && type.name().equalsIgnoreCase(value.toString().trim())) {
                return type;
            }
        }
        return defaults;
    }
}
