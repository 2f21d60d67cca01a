/*
 * Stand-in for the platform's DomainModelBinder: the serializer's settings (language of the texts,
 * whether inherited elements are flagged). The stored maps keep one text per element and the
 * inherit marks as stored, so the settings change nothing here.
 */
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {

    public void setLCId(String lcId) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
