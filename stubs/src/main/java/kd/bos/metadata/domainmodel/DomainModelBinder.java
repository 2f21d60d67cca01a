/*
 * Stand-in for the platform's DomainModelBinder: the serializer's settings (language of the texts,
 * whether inherited elements are flagged). The stored maps keep one text per element and the
 * inherit marks as stored, so the settings are only kept.
 */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private String lcId;
    private boolean writeInheritFlag;

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }

}
