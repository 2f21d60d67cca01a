/*
 * Collects string constants for the designer: the project name used as the resource project, the
 * custom parameter key for opening another form, and the ids of the nodes in the form tree.
 */
package kd.bos.custom.designer;

public class CusDevDesignerConst {
    /**
     * Matches the project argument passed to the resource lookups in CusDevDesignerUtils.
     */
    public static final String PROJECTNAME = "bos-custom-devportal-plugin";
    public static final String ISV_KINGDEE = "kingdee";
    /**
     * 打开其他单据<参数>
     */
    public static final String OPENFORMNUMBER = "openformnumber";

    /**
     * 单据树节点ID的常量
     */
    public static final String NAVID_ENTITYFIELD = "entityfield";
    public static final String NAVID_ACTION = "action";
    public static final String NAVID_BIZRULE = "bizrule";
    public static final String NAVID_CLIENTRULE = "clientrule";
    public static final String NAVID_EXTPOINT = "extpoint";
    //单据视图
    public static final String NAVID_FORM = "form";
    //列表视图
    public static final String NAVID_LIST = "list";
    //移动视图
    public static final String NAVID_MOB = "mob";
    public static final String NAVID_MOBLIST = "moblist";

    public static final String NAVID_MORELAYOUT = "morelayout";
    public static final String NAVID_PERM = "perm";
}
