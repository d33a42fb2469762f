/*
 * Stand-in of the host platform's workflow engine: the definitions of the running processes, by
 * process instance id.
 */
package kd.bos.servicehelper.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.api.model.ProcessDefinitionInfo;

public class NoCodeWorkflowServiceHelper {

    static final Map<Long, ProcessDefinitionInfo> PROCESS_DEFINITIONS = new ConcurrentHashMap<>();

    /** The definition of a running process; null for an unknown process. */
    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        return PROCESS_DEFINITIONS.get(procInstId);
    }
}
