/*
 * Names the three task lists; the constant names keep the exact spelling a request uses.
 */
package kd.bos.nocode.ext.constant;

/**
 * The kinds of workflow tasks a user lists, by the name a request gives as type: the open tasks
 * assigned to the user, the tasks the user has completed, and the tasks of the processes the user
 * started.
 */
public enum WfTaskTypeEnum {
    toHandle,
    handled,
    applied
}
