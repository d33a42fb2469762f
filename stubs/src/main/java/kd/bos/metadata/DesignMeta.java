/*
 * Stand-in of the host platform: what the designer stores with a metadata.
 */
package kd.bos.metadata;

public class DesignMeta {

    private String bizappId;

    private boolean template;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }
}
