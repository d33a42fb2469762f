/*
 * Builds a modifiable HashMap from alternating keys and values; keys must be strings, a later
 * duplicate key overwrites an earlier one, and an odd count throws on the last key.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map literals.
 */
public class Maps {

    /**
     * A mutable map of the given key, value pairs.
     */
    public static Map<String, Object> of(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
