/*
 * Stand-in of the host platform: the parameter of an operation on an entry.
 */
package kd.bos.metadata.entity.operation;

public class EntryOpParameter {

    private String entryId;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
}
