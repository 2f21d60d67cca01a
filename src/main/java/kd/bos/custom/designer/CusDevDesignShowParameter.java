/*
 * Serves as the show parameter for opening the designer menu page: it carries a navigation id and
 * names CusDevDesignMenuView as the view class to build.
 */
package kd.bos.custom.designer;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.FormShowParameter;

public class CusDevDesignShowParameter extends FormShowParameter {

    /**
     * The navigation id is exposed as a simple property through its annotated getter.
     */
    private String navId;

    @SimplePropertyAttribute
    public String getNavId() {
        return navId;
    }

    public void setNavId(String navId) {
        this.navId = navId;
    }

    /**
     * The fully qualified class name is given as a string, so renaming or moving the view class
     * needs this string to change too.
     */
    @Override
    protected String getViewClass() {
        return "kd.bos.custom.designer.CusDevDesignMenuView";
    }
}
