/*
 * Joins the parts of a cache key with colons, so ("form", "42") gives "form:42".
 */
package kd.bos.nocode.cache;

/**
 * Keys of the nocode cache.
 */
public class NoCodeCacheHelper {

    /** The key of the parts, joined by ":". */
    public static String getCacheKey(String... parts) {
        return String.join(":", parts);
    }
}
