/*
 * Stand-in for the platform's SqlParameter: a value of a SQL statement's "?". The stand-in's
 * database binds values by position, so the name and the type are not kept.
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
