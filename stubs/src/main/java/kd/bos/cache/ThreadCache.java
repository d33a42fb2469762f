/*
 * Stand-in of the host platform: values cached for the current request. Here a request has no
 * end to clear the cache at, so nothing is kept: each call loads the value.
 */
package kd.bos.cache;

import java.util.function.Supplier;

public class ThreadCache {

    public static <T> T get(String key, Supplier<T> loader) {
        return loader.get();
    }
}
