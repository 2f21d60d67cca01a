/*
 * Holds public string constants for an app list key, an app id and two ISV ids, with no behaviour.
 */
package kd.bos.custom.util;

public class Constant {

    public final static String CUSTOMAPPLIST = "bos_cdp_applist";

    public final static String CUSTOMAPPID = "cdp";//应用id

    public final static String ISV_KINGDEE = "kingdee";

    public final static String ISV_KDXK = "kdxk";
}
