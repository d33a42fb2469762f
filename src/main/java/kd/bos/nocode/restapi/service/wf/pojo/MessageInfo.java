/*
 * A mutable holder for one workflow message, filled from a wf_msg row and returned to the client.
 */
package kd.bos.nocode.restapi.service.wf.pojo;

import java.util.Date;

/**
 * A workflow message of a user.
 */
public class MessageInfo {

    /**
     * The primary key of the wf_msg row.
     */
    private long id;

    private String title;

    private String content;

    private String entityNumber;

    private String businessKey;

    /**
     * The task the message belongs to, read from the taskid column as a long.
     */
    private long taskId;

    /**
     * Copied from the readstate column. It turns true once setMessageReaded has saved the row.
     */
    private boolean read;

    /**
     * The createdate of the row, which is also the order used when messages are paged.
     */
    private Date createDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
