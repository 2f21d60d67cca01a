/*
 * Stand-in for the platform's DesignerUtils: the ISVs of the platform vendor, whose metadata
 * elements carry lock types that other developers' extensions must respect.
 */
package kd.bos.devportal.common.util;

import java.util.List;

import kd.bos.custom.util.Constant;

public class DesignerUtils {
    public static final List<String> ISV_LIST = List.of(Constant.ISV_KINGDEE, Constant.ISV_KDXK);
}
