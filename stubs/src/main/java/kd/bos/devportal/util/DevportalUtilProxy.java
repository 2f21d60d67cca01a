/*
 * Stand-in for the platform's DevportalUtilProxy: IDevportalUtil answered by DevportalUtil.
 */
package kd.bos.devportal.util;

import java.util.Map;

public class DevportalUtilProxy implements IDevportalUtil {

    @Override
    public Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId, String appType,
            String pageType, String entity) {
        return DevportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, appType, pageType, entity);
    }
}
