/*
 * Stand-in for the platform's IConfirmCallBack: receives the answer to a confirm box that its
 * page showed.
 */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
