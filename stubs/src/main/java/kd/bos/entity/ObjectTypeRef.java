/*
 * Stand-in of the host platform: an entity another entity references (stored in t_meta_objecttyperef).
 */
package kd.bos.entity;

public class ObjectTypeRef {

    private long id;

    private String objectTypeId;

    private String refObjectTypeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public String getRefObjectTypeId() {
        return refObjectTypeId;
    }

    public void setRefObjectTypeId(String refObjectTypeId) {
        this.refObjectTypeId = refObjectTypeId;
    }
}
