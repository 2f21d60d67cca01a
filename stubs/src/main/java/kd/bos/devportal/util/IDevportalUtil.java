/*
 * Stand-in for the platform's IDevportalUtil: the developer portal helpers that a page list calls
 * through an instance (here deleting a page).
 */
package kd.bos.devportal.util;

import java.util.Map;

public interface IDevportalUtil {
    Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollection, String bizAppId, String appType,
            String pageType, String entity);
}
