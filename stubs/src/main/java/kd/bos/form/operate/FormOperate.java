/*
 * Stand-in for the platform's FormOperate: an operation of a form, by its key; it is the source
 * of the before/after operation events.
 */
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
