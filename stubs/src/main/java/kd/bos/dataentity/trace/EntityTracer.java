/*
 * Stand-in for the platform's EntityTracer: opens tracing spans (not traced on this host).
 */
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
