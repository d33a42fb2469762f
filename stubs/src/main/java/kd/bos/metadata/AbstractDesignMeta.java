/*
 * Stand-in of the host platform: a stored design of a form or entity, its metadata as XML.
 */
package kd.bos.metadata;

public abstract class AbstractDesignMeta {

    private String id;

    private String dataXml;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
