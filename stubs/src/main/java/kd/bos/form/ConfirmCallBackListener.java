/*
 * Stand-in for the platform's ConfirmCallBackListener: the id that the asking form's
 * confirmCallBack receives with the answer.
 */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
