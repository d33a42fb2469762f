/*
 * Checks arrays for emptiness, treating null and a zero-length array alike.
 */
package kd.bos.nocode.restapi.common.util;

/**
 * Array helpers.
 */
public class CollectionUtil {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
