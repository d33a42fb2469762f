/*
 * Stand-in of the host platform: the run-mode service and its caches.
 */
package kd.bos.mservice.runmode;

public interface RunModeService {

    void removeCache(String type);
}
