package kd.bos.custom.designer;

import java.util.List;
import java.util.Map;

import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * A menu page for the tests (cdp_designer_testmenu): while its field "refuse" is ticked it refuses
 * to be left and to be saved; otherwise it marks the form's root item on saving. It tells of a
 * language change and a refocus.
 */
public class RefusingMenuPlugin extends CusDevDesignMenuPlugin {

    private boolean refusing() {
        return (Boolean) getModel().getValue("refuse");
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    @Override
    public List<ErrorInfo> checkData() {
        return refusing() ? List.of(new ErrorInfo("测试页不能保存。")) : List.of();
    }

    @Override
    public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {
        if (refusing()) {
            event.setCancel(true);
            event.setCancelMsg("测试页不能离开。");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void mergeMetadata(Map<String, Object> metadata) {
        Map<String, Object> formMeta = (Map<String, Object>) metadata.get("formmeta");
        ((List<Map<String, Object>>) formMeta.get("Items")).get(0).put("TestMenuMerged", true);
    }

    @Override
    public void preReFocusPage() {
        getView().showTipNotification("refocused");
    }

    @Override
    public void langChanged() {
        getView().showTipNotification("language of " + getFormMetadata().getKey() + " changed");
    }
}
