/*
 * Stand-in of the host platform: the distributed metadata cache. This stand-in reads metadata
 * from the store each time, so there is nothing to evict; the version keys are kept.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaCacheUtils {

    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    public static void removeDistributeCache(String[] keys) {
    }

    public static void removeDistributeCache(String id, String type, int flag) {
    }

    public static void putDistributeCache(String key, String field, int flag, String value) {
        VERSIONS.put(key + "." + field, value);
    }
}
