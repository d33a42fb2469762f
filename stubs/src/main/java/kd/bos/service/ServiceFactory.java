/*
 * Stand-in of the host platform: the host's services by interface; the run-mode service keeps no
 * cache here.
 */
package kd.bos.service;

import kd.bos.mservice.runmode.RunModeService;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == RunModeService.class) {
            return (RunModeService) cacheType -> {
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
