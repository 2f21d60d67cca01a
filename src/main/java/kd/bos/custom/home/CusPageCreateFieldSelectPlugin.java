/*
 * Customizes the page-creation field selector so that templates come from the
 * bos_cdp_layouttemplate form.
 */
package kd.bos.custom.home;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.newdevportal.page.PageCreateFieldSelectPlugin;

public class CusPageCreateFieldSelectPlugin extends PageCreateFieldSelectPlugin {
    @Override
    protected String getLayoutTempLateFormId() {
        return "bos_cdp_layouttemplate";
    }

    /**
     * The empty body replaces the inherited default marking, so no field starts checked.
     */
    @Override
    protected void markDefCheckedField(TreeView treeView, TreeNode root, EntityMetadata entityMetadata, List<String> checkedNodeIds) {
        // no fields are checked by default
    }
}
