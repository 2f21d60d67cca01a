/*
 * Stand-in for the platform's DevportalCommonUtil: the code management settings of the developer
 * portal, the saved parameters of its app (83bfebc800003dac, root organisation, view type 15, as
 * the settings form saves them; none while nothing is saved); and whether the newer git
 * integration is on (host setting devportal.newgit).
 */
package kd.bos.servicehelper.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class DevportalCommonUtil {

    /** Host side: one saved code management parameter, also read by DevportalUtil. */
    public static String parameter(String name) {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setOrgId(ServiceFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        param.setViewType("15");
        Map<String, Object> saved = SystemParamServiceHelper.loadAppParameterFromCache(param);
        return saved == null || saved.get(name) == null ? null : saved.get(name).toString();
    }

    /** "git", "svn" or blank. */
    public static String getCodeManageType() {
        return parameter("combo_mng_type");
    }

    public static boolean isGitManageType() {
        return "git".equals(getCodeManageType());
    }

    public static boolean isEnableNewGit() {
        return Host.flag("devportal.newgit");
    }

    public static String getGitBranch() {
        return parameter("git_branch");
    }

    public static String getSvnCommonRemoteUrl() {
        return parameter("svn_url");
    }
}
