/*
 * Maps a service name to a new implementation; only "NoCodeRuleService" is known, and any other
 * name, null included, throws IllegalArgumentException.
 */
package kd.bos.nocode.servicehelper;

import kd.bos.nocode.mservice.NoCodeRuleServiceImpl;

/**
 * The services of the no-code layer, by name; each lookup gives a new instance.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        if ("NoCodeRuleService".equals(name)) {
            return new NoCodeRuleServiceImpl();
        }
        throw new IllegalArgumentException("no service " + name);
    }
}
