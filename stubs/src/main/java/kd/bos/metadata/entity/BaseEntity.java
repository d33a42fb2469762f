/*
 * Stand-in of the host platform: the root entity of base data (with a number and a name field).
 */
package kd.bos.metadata.entity;

public class BaseEntity extends BillEntity {

    private String numberFieldId;

    private String nameFieldId;

    private boolean enableNameVersion;

    public String getNumberFieldId() {
        return numberFieldId;
    }

    public void setNumberFieldId(String numberFieldId) {
        this.numberFieldId = numberFieldId;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public boolean isEnableNameVersion() {
        return enableNameVersion;
    }

    public void setEnableNameVersion(boolean enableNameVersion) {
        this.enableNameVersion = enableNameVersion;
    }

    /** The entry holding the former names when name versions are on; null otherwise. */
    public NameVersionEntryEntity createNameVersionEntryEntity() {
        if (!enableNameVersion) {
            return null;
        }
        NameVersionEntryEntity entry = new NameVersionEntryEntity();
        entry.setId(getId() + "_nv");
        entry.setKey(getKey() + "_nameversion");
        entry.setParentId(getId());
        entry.setTableName(getTableName() + "_nv");
        return entry;
    }
}
