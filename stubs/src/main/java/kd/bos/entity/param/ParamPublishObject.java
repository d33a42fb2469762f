/*
 * Stand-in of the host platform: a published parameter form.
 */
package kd.bos.entity.param;

public class ParamPublishObject {

    private String cloudId;

    private String appId;

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }
}
