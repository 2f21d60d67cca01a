/*
 * Stand-in for the platform's PrintDesignerService: the design service of print templates; the old
 * print templates are closed when the public parameter oldprintclose (host setting
 * param.oldprintclose) is on.
 */
package kd.bos.designer;

import kd.bos.param.ParameterReader;
import kd.bos.service.IFormDesignService;

public class PrintDesignerService implements IFormDesignService {

    @Override
    public boolean isOldPrintClose() {
        return Boolean.TRUE.equals(ParameterReader.loadPublicParameterFromCache().get("oldprintclose"));
    }
}
