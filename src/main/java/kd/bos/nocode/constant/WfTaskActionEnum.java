/*
 * Maps the name of a task action to its constant, and falls back to Other rather than failing.
 */
package kd.bos.nocode.constant;

/**
 * What a user does with a workflow task; Other for any other action, which completes the task
 * with that action as its result.
 */
public enum WfTaskActionEnum {
    Consent,
    Terminate,
    Reject,
    Other;

    /** The action of that name; Other for an unknown or missing name. */
    public static WfTaskActionEnum get(String name) {
        for (WfTaskActionEnum action : values()) {
            // Matching is exact and case-sensitive, so "consent" or null falls through to Other.
            if (action.name().equals(name)) {
                return action;
            }
        }
        return Other;
    }
}
