/*
 * Keeps string values in one map shared by the whole process, each with an absolute expiry time in
 * milliseconds, and reached through the single shared instance. put stamps the expiry as now plus
 * the time to live. get returns a value only while that time lies ahead, and drops a stale entry
 * when it finds one. The calls that take a field work on the key joined to the field by "#".
 */
package kd.bos.nocode.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived values of the nocode services, each kept for its time to live (seconds).
 */
public class NoCodeCacheService {

    private static final int DEFAULT_TTL_SECONDS = 24 * 3600;

    private static final String HASH_SEPARATOR = "#";

    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    /**
     * Stale entries stay here until a get finds them, or until a put or remove replaces or deletes
     * them.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final String value;
        final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // An entry whose expiry equals the current millisecond already counts as gone. The
        // two-argument remove deletes only this stale entry, so a value that was put again in the
        // meantime survives.
        if (entry.expireAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, String value) {
        put(key, value, DEFAULT_TTL_SECONDS);
    }

    public void put(String key, String value, int ttlSeconds) {
        // Seconds become milliseconds in long arithmetic: a ttl of 60 at time 1000 gives an expiry
        // of 61000. A ttl of zero or less is stale at the next get.
        entries.put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** A field of the hash stored under key; a hash lives as long as the default time to live. */
    public String get(String key, String field) {
        return get(key + HASH_SEPARATOR + field);
    }

    public void put(String key, String field, String value) {
        put(key + HASH_SEPARATOR + field, value);
    }

    public void remove(String key, String field) {
        remove(key + HASH_SEPARATOR + field);
    }
}
