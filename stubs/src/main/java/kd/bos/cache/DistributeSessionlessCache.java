/* Stand-in of the host platform: a shared key-value cache region, kept in memory. */
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Each entry holds its value and expiry time; an expired entry is removed only when it is next
 * read.
 */
public class DistributeSessionlessCache {

    private final ConcurrentHashMap<String, Object[]> entries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return (T) entry[0];
    }

    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
