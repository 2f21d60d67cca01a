/*
 * Stand-in for the platform's IParameterHelperService: the root organisation that parameters are
 * kept under, from the host setting host.rootorg.
 */
package kd.bos.param.service;

import kd.bos.host.Host;

public interface IParameterHelperService {

    default long getParamRootOrgId() {
        return Long.parseLong(Host.setting("host.rootorg").trim());
    }
}
