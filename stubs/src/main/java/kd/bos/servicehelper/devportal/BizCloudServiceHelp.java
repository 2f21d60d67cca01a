/*
 * Stand-in for the platform's BizCloudServiceHelp: the cloud of an app, from t_meta_bizapp.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {

    /** The cloud row (bos_devportal_bizcloud) of the app, or null when the app is not there. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "bizcloud");
        return app == null ? null : BusinessDataServiceHelper.loadSingle(app.getString("bizcloud"), "bos_devportal_bizcloud");
    }
}
