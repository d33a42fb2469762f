/*
 * Stand-in of the host platform: the table of one entity of a main entity (stored in t_meta_entityinfo; insert is not stored).
 */
package kd.bos.metadata.botp;

public class EntityTableInfo {

    private String entryid;

    private String id;

    private int seq;

    private String mainentityid;

    private String entityid;

    private String entitykey;

    private String tablename;

    private long tableid;

    private boolean deleted;

    private boolean insert;

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getMainentityid() {
        return mainentityid;
    }

    public void setMainentityid(String mainentityid) {
        this.mainentityid = mainentityid;
    }

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getEntitykey() {
        return entitykey;
    }

    public void setEntitykey(String entitykey) {
        this.entitykey = entitykey;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public long getTableid() {
        return tableid;
    }

    public void setTableid(long tableid) {
        this.tableid = tableid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isInsert() {
        return insert;
    }

    public void setInsert(boolean insert) {
        this.insert = insert;
    }
}
