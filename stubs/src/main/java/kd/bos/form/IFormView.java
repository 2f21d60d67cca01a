/*
 * Stand-in for the platform's IFormView: one open page, its controls, model, page cache and what it
 * shows or sends to the browser. The host's HostView implements it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    /** Another open page of this session by its page id, or null. */
    IFormView getView(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void activate();

    void sendFormAction(IFormView view);

    void close();

    void returnDataToParent(Object data);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void openUrl(String url);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int millis);
}
