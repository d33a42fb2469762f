/* Stand-in of the host platform: unique long ids, increasing, started from the clock. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    // Milliseconds * 1000 stays below 2^53, so ids survive a trip through JavaScript numbers.
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
