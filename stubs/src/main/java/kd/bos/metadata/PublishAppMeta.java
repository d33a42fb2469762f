/*
 * Stand-in of the host platform: an app an entity is published to.
 */
package kd.bos.metadata;

public class PublishAppMeta {

    private String id;

    private String bizObjId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizObjId() {
        return bizObjId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }
}
