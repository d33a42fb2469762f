/* Stand-in of the host platform: the runtime settings of a form; here the entity it edits. */
package kd.bos.form;

public class FormConfig {

    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
