/*
 * Reads and updates a user's workflow messages in the wf_msg entity. getAllMessage loads one page
 * of the user's rows and copies each into a MessageInfo. The two count methods run counts on the
 * same user filter, with the unread count also requiring readstate false. setMessageReaded loads
 * only the readstate of the given ids, sets it to true and saves the rows back. Instances keep no
 * state, so create simply returns a new one.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The workflow messages of users (the workflow engine's wf_msg rows).
 */
public class NoCodeMessageService {

    private static final String MESSAGE_ENTITY = "wf_msg";

    public static NoCodeMessageService create() {
        return new NoCodeMessageService();
    }

    /** A page (pageNo from 1) of the user's messages, newest first. */
    public List<MessageInfo> getAllMessage(long userId, int pageNo, int pageSize) {
        List<MessageInfo> messages = new ArrayList<>();
        // pageNo 1 and pageNo 0 both become 0. Ordering by id after createdate gives rows with the
        // same date a fixed order across pages.
        for (DynamicObject row : BusinessDataServiceHelper.load(MESSAGE_ENTITY, "*", new QFilter[]{new QFilter("userid", "=", userId)},
                "createdate desc, id desc", Math.max(pageNo - 1, 0), pageSize)) {
            MessageInfo message = new MessageInfo();
            message.setId(row.getLong("id"));
            message.setTitle(row.getString("title"));
            message.setContent(row.getString("content"));
            message.setEntityNumber(row.getString("entitynumber"));
            message.setBusinessKey(row.getString("businesskey"));
            message.setTaskId(row.getLong("taskid"));
            // The read flag comes from the readstate column.
            message.setRead(row.getBoolean("readstate"));
            message.setCreateDate(row.getDate("createdate"));
            messages.add(message);
        }
        return messages;
    }

    public long countAllMessage(long userId) {
        return ORM.create().count(MESSAGE_ENTITY, MESSAGE_ENTITY, new QFilter[]{new QFilter("userid", "=", userId)});
    }

    public long countUnreadMessage(long userId) {
        return ORM.create().count(MESSAGE_ENTITY, MESSAGE_ENTITY, new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("readstate", "=", false)});
    }

    /** Marks the messages of these ids read. */
    public void setMessageReaded(List<String> msgIds) {
        // Every id must be a decimal long text, or Long.valueOf throws before anything is loaded.
        List<Long> ids = msgIds.stream().map(Long::valueOf).collect(Collectors.toList());
        // Only readstate is loaded, which is the only field changed. Ids with no row are skipped.
        DynamicObject[] messages = BusinessDataServiceHelper.load(MESSAGE_ENTITY, "readstate", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject message : messages) {
            message.set("readstate", true);
        }
        SaveServiceHelper.update(messages);
    }
}
