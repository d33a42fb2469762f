/*
 * Stand-in of the host platform: a lock on a path, held in this JVM. A path held by one DLock
 * cannot be taken by another DLock (of any thread) until it is unlocked.
 */
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String path;

    private DLock(String path) {
        this.path = path;
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(path, this);
        return holder == null || holder == this;
    }

    public void unlock() {
        HOLDERS.remove(path, this);
    }

    @Override
    public void close() {
        unlock();
    }
}
