/*
 * Stand-in of the host platform's workflow engine: processes (wf_procinst), their tasks (wf_task)
 * and messages (wf_msg) in the store, and the definitions of the running processes, by process
 * instance id. A process has one user-input node whose task goes to the user who started it;
 * while it runs, its record is locked through the no-code workflow lock field. Closing the task
 * (consent, reject, terminate, another action) ends the process; withdrawing cancels its open
 * tasks. Both unlock the record; closing also marks TASK_COMPLETE<taskId> as completed in the
 * no-code cache. Starting and closing send a message to the assignee and the starter.
 */
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;

public class NoCodeWorkflowServiceHelper {

    static final Map<Long, ProcessDefinitionInfo> PROCESS_DEFINITIONS = new ConcurrentHashMap<>();

    public static final String NODE_ID = "userinput";

    public static final String OPEN = "open";

    /** The definition of a running process; null for an unknown process. */
    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        return PROCESS_DEFINITIONS.get(procInstId);
    }

    /** Starts the process of a record, with a task for the starter; answers the process id. */
    public static long startProcess(String entityNumber, String businessKey, long starterId) {
        DynamicObject proc = BusinessDataServiceHelper.newDynamicObject("wf_procinst");
        proc.set("entitynumber", entityNumber);
        proc.set("businesskey", businessKey);
        proc.set("starterid", starterId);
        proc.set("state", "running");
        SaveServiceHelper.save(new DynamicObject[]{proc});
        long procInstId = (Long) proc.getPkValue();
        ProcessDefinitionInfo definition = new ProcessDefinitionInfo();
        definition.setId(ID.genLongId());
        definition.setEntityId(entityNumber);
        definition.setData("{\"nodes\":[{\"id\":\"start\",\"type\":\"Start\"},{\"id\":\"" + NODE_ID
                + "\",\"type\":\"UserInput\",\"inputUser\":{\"person\":[\"" + starterId + "\"]}},{\"id\":\"end\",\"type\":\"End\"}]}");
        PROCESS_DEFINITIONS.put(procInstId, definition);

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("procinstid", procInstId);
        task.set("entitynumber", entityNumber);
        task.set("businesskey", businessKey);
        task.set("activityid", NODE_ID);
        task.set("subject", subject(entityNumber, businessKey));
        task.set("assigneeid", starterId);
        task.set("starterid", starterId);
        task.set("state", OPEN);
        SaveServiceHelper.save(new DynamicObject[]{task});
        lock(entityNumber, businessKey, WfLockStatusEnum.LOCKED);
        sendMessage(starterId, task, "待办：" + task.getString("subject"), "请处理：" + task.getString("subject"));
        return procInstId;
    }

    /** Closes an open task of the current user with the result (Consent, Reject, Terminate, ...) and ends its process. */
    public static void completeTask(long taskId, String result, String opinion) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        if (task == null || !OPEN.equals(task.getString("state")) || task.getLong("assigneeid") != RequestContext.get().getCurrUserId()) {
            throw new KDBizException("任务不存在或不是您的待办：" + taskId);
        }
        task.set("state", "completed");
        task.set("result", result);
        task.set("opinion", opinion);
        task.set("enddate", new Date());
        SaveServiceHelper.update(task);
        endProcess(task.getLong("procinstid"), result);
        NoCodeCacheService.getInstance().put("TASK_COMPLETE" + taskId, "completed");
        sendMessage(task.getLong("starterid"), task, task.getString("subject") + "：" + result, opinion);
    }

    /** The starter withdraws a running process: its open tasks are canceled. */
    public static void withdraw(long procInstId) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "wf_procinst");
        if (proc == null || !"running".equals(proc.getString("state")) || proc.getLong("starterid") != RequestContext.get().getCurrUserId()) {
            throw new KDBizException("流程不存在或不能撤回：" + procInstId);
        }
        for (DynamicObject task : BusinessDataServiceHelper.load("wf_task", "state",
                new QFilter[]{new QFilter("procinstid", "=", procInstId), new QFilter("state", "=", OPEN)})) {
            task.set("state", "canceled");
            SaveServiceHelper.update(task);
        }
        endProcess(procInstId, "withdrawn");
    }

    /** Removes the processes, tasks and messages of a record. */
    public static void deleteProcesses(String entityNumber, String businessKey) {
        QFilter[] ofRecord = {new QFilter("entitynumber", "=", entityNumber), new QFilter("businesskey", "=", businessKey)};
        for (DynamicObject proc : BusinessDataServiceHelper.load("wf_procinst", "id", ofRecord)) {
            PROCESS_DEFINITIONS.remove((Long) proc.getPkValue());
        }
        for (String entity : new String[]{"wf_procinst", "wf_task", "wf_msg"}) {
            DeleteServiceHelper.delete(entity, ofRecord);
        }
    }

    private static void endProcess(long procInstId, String state) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "wf_procinst");
        proc.set("state", state);
        SaveServiceHelper.update(proc);
        PROCESS_DEFINITIONS.remove(procInstId);
        lock(proc.getString("entitynumber"), proc.getString("businesskey"), WfLockStatusEnum.UNLOCK);
    }

    private static void lock(String entityNumber, String businessKey, WfLockStatusEnum status) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        if (record != null) {
            record.set(WfLockStatusEnum.LOCK_STATUS_KEY, status.getCode());
            SaveServiceHelper.update(record);
        }
    }

    /** "<form name> <bill number>". */
    private static String subject(String entityNumber, String businessKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        String billNo = type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null
                ? record.getString(((BillEntityType) type).getBillNo()) : null;
        String name = type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue();
        return name + " " + (billNo == null ? businessKey : billNo);
    }

    private static void sendMessage(long userId, DynamicObject task, String title, String content) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("wf_msg");
        message.set("userid", userId);
        message.set("title", title);
        message.set("content", content);
        message.set("entitynumber", task.getString("entitynumber"));
        message.set("businesskey", task.getString("businesskey"));
        message.set("taskid", task.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{message});
    }
}
