/*
 * Abstract base for plugins of pages in a designer menu whose view is a CusDevDesignMenuView.
 * Before metadata is saved, checkData runs first: any errors are added to the save event and
 * merging is skipped. Otherwise the subclass's changes are merged into the event's meta content,
 * but only when isChanged reports a change. The other hooks do nothing unless overridden.
 */
package kd.bos.custom.designer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.custom.designer.event.MetaSaveEvent;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public abstract class CusDevDesignMenuPlugin extends AbstractFormPlugin {

    public abstract boolean isChanged();

    public FormMetadata getFormMetadata() {
        return getDesignerView().getFormMetadata();
    }

    public EntityMetadata getEntityMetadata() {
        return getDesignerView().getEntityMetadata();
    }

    /**
     * The view must be a CusDevDesignMenuView, or the cast fails.
     */
    private CusDevDesignMenuView getDesignerView() {
        return (CusDevDesignMenuView) this.getView();
    }

    public List<ErrorInfo> checkData() {
        return Collections.emptyList();
    }


    /**
     * 合并元数据
     *
     * @param metadata 元数据
     */
    protected void mergeMetadata(Map<String, Object> metadata) {
    }

    public void beforeSaveMeta(MetaSaveEvent event) {

        List<ErrorInfo> errorInfos = this.checkData();

        if (!errorInfos.isEmpty()) {
            event.addErrorInfos(errorInfos);
            return;
        }

        if (this.isChanged()) {
            this.mergeMetadata(event.getMetaContent());
        }
    }

    public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {

    }


    /**
     * 重新定位到指定组件
     **/
    public void preReFocusPage() {
    }


    public void langChanged() {
    }


    /**
     * Sets the property on the main designer control. When the designer view reports a request,
     * that control's view is sent as a form action.
     */
    protected void setDesignerProperty(Map<String, Object> property) {

        CustomDesigner designer = this.getDesignerView().getMainDesignerControlNoPlugin();

        designer.setProperty(property);

        if (this.getDesignerView().isRequest()) {
            this.getView().sendFormAction(designer.getView());
        }

    }

}
