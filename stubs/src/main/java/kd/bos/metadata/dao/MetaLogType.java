/*
 * Stand-in for the platform's MetaLogType: the kind of a metadata log entry, by its number.
 */
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign(1), BizObjExtSave(2), BizObjExtDeploy(3), PageEnable(4), PageDelete(5);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
