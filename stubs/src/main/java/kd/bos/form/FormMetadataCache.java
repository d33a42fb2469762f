/*
 * Stand-in of the host platform: the form metadata cache; forms are read from the store each
 * time here, so there is nothing to evict.
 */
package kd.bos.form;

public class FormMetadataCache {

    public static void removeLocalCache(String key) {
    }
}
