// Stand-in for the platform class kd.bos.entity.param.AppParam, written from this project's calls.
package kd.bos.entity.param;

public class AppParam {
    private String cloudId;
    private String appId;
    private long orgId;
    private String viewType;

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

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

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
