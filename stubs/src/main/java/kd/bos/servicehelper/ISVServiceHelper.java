/*
 * Stand-in for the platform's ISVServiceHelper: the developer (ISV) identity, as ISVService has it.
 */
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;
import kd.bos.isv.ISVService;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
