/*
 * Stand-in of the host platform: tracing of steps (see EntityTraceSpan).
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type + "." + name);
    }
}
