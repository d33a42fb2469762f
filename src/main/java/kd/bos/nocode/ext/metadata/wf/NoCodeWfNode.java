/*
 * A plain bean for the id and type that every node shares; NoCodeWfMetaHelper fills it from a node
 * map through these setters.
 */
package kd.bos.nocode.ext.metadata.wf;

/**
 * A node of a no-code workflow.
 */
public class NoCodeWfNode {

    private String id;

    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
