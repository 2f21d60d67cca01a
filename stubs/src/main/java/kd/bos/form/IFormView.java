/*
 * Stand-in for the platform's IFormView: one open page, its controls, model, page cache and what it
 * shows or sends to the browser. The host's view, kd.bos.mvc.form.FormView, implements it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The platform keeps the show parameter in its cache; a change to it is kept from now on. */
    void cacheFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    /** Another open page of this session by its page id, or null. */
    IFormView getView(String pageId);

    /** Another open page by its page id, for work that must not run its plugins' events, or null. */
    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void activate();

    void sendFormAction(IFormView view);

    void close();

    void returnDataToParent(Object data);

    /** The data that this page hands to its opener's close callback. */
    void setReturnData(Object data);

    Object getReturnData();

    /** Runs an operation: beforeDoOperation (which may cancel it), its work, then afterDoOperation. */
    OperationResult invokeOperation(String operationKey);

    void showOperationResult(OperationResult result);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int millis);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void openUrl(String url);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int millis);
}
