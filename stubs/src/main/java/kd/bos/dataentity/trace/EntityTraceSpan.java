/*
 * Stand-in of the host platform: one traced step; its tags go to the debug log when it ends.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);

    private final String name;

    private final Map<String, Object> tags = new LinkedHashMap<>();

    private final long start = System.currentTimeMillis();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        LOG.debug("{} took {} ms {}", name, System.currentTimeMillis() - start, tags);
    }
}
