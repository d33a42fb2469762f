/*
 * Stand-in of the host platform's workflow engine: the definition a process runs (data = its
 * model JSON).
 */
package kd.bos.workflow.api.model;

public class ProcessDefinitionInfo {

    private long id;

    private String entityId;

    private String data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
