/*
 * Stand-in for the platform's DesignerUtils: the platform's standard developers (host setting
 * isv.standard), whose metadata elements carry lock types that other developers' extensions must
 * respect.
 */
package kd.bos.devportal.common.util;

import java.util.List;

import kd.bos.isv.ISVService;

public class DesignerUtils {
    public static final List<String> ISV_LIST = ISVService.getStandardIsvs();
}
