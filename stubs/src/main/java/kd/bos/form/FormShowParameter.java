/*
 * Stand-in for the platform's FormShowParameter: which form to open, how, under which page id and
 * parent page, with which custom and client parameters and which close callback. The view class
 * it names (getViewClass) is the one the host builds for the opened page.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String rootPageId;
    private String parentPageId;
    private String parentFormId;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final Map<String, Object> clientParams = new LinkedHashMap<>();

    /** A parameter for the form named by the map's "formId"; its other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter parameter = new FormShowParameter();
        para.forEach((key, value) -> {
            if ("formId".equalsIgnoreCase(key)) {
                parameter.setFormId((String) value);
            } else {
                parameter.setCustomParam(key, value);
            }
        });
        return parameter;
    }

    /** The class name of the view that shows this form. */
    protected String getViewClass() {
        return "kd.bos.mvc.form.FormView";
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** The title bar is the browser's; nothing here shows it. */
    public void setShowTitle(boolean showTitle) {
    }

    /** The close button is the browser's; nothing here shows it. */
    public void setShowClose(boolean showClose) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public Map<String, Object> getClientParams() {
        return clientParams;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }
}
