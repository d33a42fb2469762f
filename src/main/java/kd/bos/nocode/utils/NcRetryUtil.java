/*
 * Calls the supplier up to MAX_TIMES times in a row, with no wait, and returns its first result;
 * e.g. two failures then a success give that result.
 */
package kd.bos.nocode.utils;

import java.util.function.Supplier;

/**
 * Runs work again when it fails, a few times at most.
 */
public class NcRetryUtil {

    public static final int MAX_TIMES = 3;

    /** The supplier's result; a failure is retried, and the last one is thrown. */
    public static <T> T withRetry(Supplier<T> supplier) {
        RuntimeException last = null;
        for (int i = 0; i < MAX_TIMES; i++) {
            try {
                return supplier.get();
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last;
    }
}
