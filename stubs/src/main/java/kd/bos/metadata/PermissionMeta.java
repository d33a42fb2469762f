/*
 * Stand-in of the host platform: a permission item of an entity (one per operation; stored in t_perm_permmeta).
 */
package kd.bos.metadata;

public class PermissionMeta {

    private String id;

    private String entityTypeId;

    private String operationKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
