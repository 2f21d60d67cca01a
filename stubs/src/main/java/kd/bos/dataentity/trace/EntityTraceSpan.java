/*
 * Stand-in for the platform's EntityTraceSpan: a tracing span; this host does not trace, so the
 * span is never real-time and its tags are dropped.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public boolean isRealtime() {
        return false;
    }

    public void addTag(String key, Object value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
