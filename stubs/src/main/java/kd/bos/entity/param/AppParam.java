/*
 * Stand-in for the platform's AppParam: the key of an app's parameter set (app, organization, view
 * type).
 */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private long orgId;
    private String viewType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
