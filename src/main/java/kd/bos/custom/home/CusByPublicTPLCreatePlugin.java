/*
 * Adapts the public-template creation page so that it routes to a custom next form and passes the
 * extension app id along. When the caller supplies a modelType, the plugin uses that page template
 * directly instead of building the normal list boxes.
 */
package kd.bos.custom.home;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.newdevportal.page.ByPublicTemplateCreateLastPlugin;

/**
 * 模板
 * kd.bos.newdevportal.page.ByPublicTemplateCreateLastPlugin
 */
public class CusByPublicTPLCreatePlugin extends ByPublicTemplateCreateLastPlugin {

    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";

    protected String getNextFormId() {
        return "bos_cdp_pubtplnext";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    protected void setCustomParam(FormShowParameter fsp) {
        // The extension app id is passed to the next form as "app" only when it isn't blank.
        String bizExtAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        if (StringUtils.isNotBlank(bizExtAppId)) {
            fsp.setCustomParam("app", bizExtAppId);
        }
    }

    @Override
    protected void initBusinessObjListBox() {
        // A modelType parameter skips the normal list; setPageTemplate receives the raw value.
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        if (StringUtils.isBlank(modelType)) {
            //super表示原来的逻辑
            super.initBusinessObjListBox();
            return;
        }

        setPageTemplate(modelType);
    }

    @Override
    protected void initPageListBox(String terminalType) {
        // Both list-box hooks take the same branch, so the terminal type is ignored whenever
        // modelType is present.
        String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
        if (StringUtils.isBlank(modelType)) {
            super.initPageListBox(terminalType);
            return;
        }

        setPageTemplate(modelType);
    }
}
