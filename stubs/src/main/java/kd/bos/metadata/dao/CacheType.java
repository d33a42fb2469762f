/*
 * Stand-in of the host platform: the names of the metadata cache entries.
 */
package kd.bos.metadata.dao;

public class CacheType {

    public static String getCacheVersionKey(String key) {
        return key + "_cacheversion";
    }
}
