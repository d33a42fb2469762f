/*
 * Reads a user's workflow tasks from wf_task and passes the user's decisions on to the workflow
 * service helper. getTaskCount and getTaskList share taskFilters, so a count always matches the
 * rows its pages list. Consent, terminate and reject each complete the task with a fixed action
 * name, and completeTask passes any action through. Withdraw and delete act on whole processes
 * instead of single tasks. Instances keep no state.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * The workflow tasks of users and what they do with them, through the workflow engine (its tasks
 * are wf_task rows).
 */
public class WfProcessDataService {

    private static final String TASK_ENTITY = "wf_task";

    public static WfProcessDataService create() {
        return new WfProcessDataService();
    }

    public long getTaskCount(long userId, WfTaskTypeEnum type) {
        // The count uses the same filters as getTaskList, so a total and its pages always agree.
        return ORM.create().count(TASK_ENTITY, TASK_ENTITY, taskFilters(userId, type));
    }

    /** A page (pageNo from 1) of the user's tasks of the type, newest first. */
    public List<Map<String, Object>> getTaskList(long userId, WfTaskTypeEnum type, int pageNo, int pageSize) {
        List<Map<String, Object>> tasks = new ArrayList<>();
        // pageNo 1 and 0 both become 0. The id breaks ties between tasks created at the same time.
        for (DynamicObject task : BusinessDataServiceHelper.load(TASK_ENTITY, "*", taskFilters(userId, type),
                "createdate desc, id desc", Math.max(pageNo - 1, 0), pageSize)) {
            Map<String, Object> row = new HashMap<>();
            // The primary key value is put in as loaded, while procinstid is read as a long.
            row.put("id", task.getPkValue());
            row.put("procInstId", task.getLong("procinstid"));
            row.put("activityId", task.getString("activityid"));
            row.put("subject", task.getString("subject"));
            // The form and record keys use WfProcessCenterService's constants, so consumers of
            // those keys read these rows.
            row.put(WfProcessCenterService.TARGET_FORM_ID, task.getString("entitynumber"));
            row.put(WfProcessCenterService.BUSINESS_KEY, task.getString("businesskey"));
            row.put("state", task.getString("state"));
            row.put("result", task.getString("result"));
            row.put("opinion", task.getString("opinion"));
            row.put("createDate", task.getDate("createdate"));
            row.put("endDate", task.getDate("enddate"));
            tasks.add(row);
        }
        return tasks;
    }

    /**
     * handled means tasks assigned to the user and completed, applied means processes the user
     * started in any state. Every other type, the default, means tasks assigned to the user that
     * are still open.
     */
    private static QFilter[] taskFilters(long userId, WfTaskTypeEnum type) {
        switch (type) {
            case handled:
                return new QFilter[]{new QFilter("assigneeid", "=", userId), new QFilter("state", "=", "completed")};
            case applied:
                return new QFilter[]{new QFilter("starterid", "=", userId)};
            default:
                return new QFilter[]{new QFilter("assigneeid", "=", userId), new QFilter("state", "=", NoCodeWorkflowServiceHelper.OPEN)};
        }
    }

    public void consent(long taskId, String message) {
        NoCodeWorkflowServiceHelper.completeTask(taskId, WfTaskActionEnum.Consent.name(), message);
    }

    public void terminate(long taskId, String message) {
        NoCodeWorkflowServiceHelper.completeTask(taskId, WfTaskActionEnum.Terminate.name(), message);
    }

    /** Rejects the task; the engine's processes have one node, so the process ends whatever node is named. */
    public void reject(long taskId, String message, String nextNodeId) {
        NoCodeWorkflowServiceHelper.completeTask(taskId, WfTaskActionEnum.Reject.name(), message);
    }

    public void completeTask(long taskId, String action, String message) {
        NoCodeWorkflowServiceHelper.completeTask(taskId, action, message);
    }

    /**
     * procInstId must be a decimal long text, or parseLong throws before the helper is called.
     */
    public void withdraw(String procInstId) {
        NoCodeWorkflowServiceHelper.withdraw(Long.parseLong(procInstId));
    }

    /** Removes the processes, tasks and messages of a record. */
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        NoCodeWorkflowServiceHelper.deleteProcesses(entityNumber, businessKey);
    }
}
