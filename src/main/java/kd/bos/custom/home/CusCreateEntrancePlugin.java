/*
 * Routes a click in the page-creation entry grid to the right next form. For ordinary page types,
 * the row index picks the public-template, business-template or inherit form. For pageType "5",
 * rows 1 and 2 go to the inherit form with a remembered creation type, and any other row opens a
 * modal create-page form. That modal is configured for a PC or mobile layout and carries the app,
 * unit and entity context.
 */
package kd.bos.custom.home;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.newdevportal.page.PageCreateEntrancePlugin;

/**
 * kd.bos.newdevportal.page.PageCreateEntrancePlugin
 */
public class CusCreateEntrancePlugin extends PageCreateEntrancePlugin {
    private static final String PAGE_TYPE = "pageType";
    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";

    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();

        String pageType = (String) this.getView().getFormShowParameter().getCustomParam(PAGE_TYPE);
        // pageType "5" is compared as a string and takes precedence over the row mapping below.
        if ("5".equals(pageType)) {
            gotoCreateLayout(row);
            return;
        }

        // Rows beyond 2 match no case and do nothing.
        switch (row) {
            case 0:
                this.gotoTypePage("bos_cdp_bypublictpl");
                break;
            case 1:
                this.gotoTypePage("bos_cdp_bybiztpl");
                break;
            case 2:
                this.gotoTypePage("bos_cdp_inheritobj");
                break;
        }

    }

    protected void gotoCreateLayout(int row) {
        if (row == 1 || row == 2) {
            // newType keeps the row index, "1" or "2", in the page cache, so the inherit form
            // chosen next can tell the two entries apart.
            getPageCache().put("newType", String.valueOf(row));
            this.gotoTypePage("bos_cdp_inheritobj");
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bos_cdp_crepage");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String imageUrl = "/images/pc/other/pt_bzdj_553_272.png";
            String modelType = "layoutpc";
            // The terminal comes from this page's cache, not from a show parameter. Any value
            // other than "mobile", including none, gives the PC layout and its image.
            String terminalType = getPageCache().get("pcOrMobile");
            if ("mobile".equals(terminalType)) {
                modelType = "layoutmobile";
                imageUrl = "/images/pc/other/pt_tylr_553_272.png";
            }
            formShowParameter.setCustomParam("description", ResManager.loadKDString("表单", "PageCreateEntrancePlugin_0", "bos-devportal-new-plugin", new Object[0]));
            formShowParameter.setCustomParam("modelType", modelType);
            formShowParameter.setCustomParam("imageUrl", imageUrl);
            formShowParameter.setCustomParam("bizAppId", getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID));
            formShowParameter.setCustomParam("bizUnitId", getView().getFormShowParameter().getCustomParam("fungroup"));
            // setCustomParams runs after the fixed parameters, so a non-blank bizExtAppId is
            // passed under its own key as well as bizAppId.
            this.setCustomParams(formShowParameter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "next_closeCallBack"));
            this.getView().showForm(formShowParameter);
        }
    }

    protected void setCustomParams(FormShowParameter fsp) {
        // entityId and bizExtAppId are copied only when they aren't blank, so the opened form
        // never receives empty values for them.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        if (StringUtils.isNotBlank(entityId)) {
            fsp.setCustomParam("entityId", entityId);
        }

        String bizExtAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        if (StringUtils.isNotBlank(bizExtAppId)) {
            fsp.setCustomParam(KEY_BIZ_EXT_APPID, bizExtAppId);
        }
    }

    protected String getInheritFormId() {
        return "bos_cdp_inheritobj";
    }
}
