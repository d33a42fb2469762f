/*
 * Off unless myapi.enabled reads "true", case ignored; any other or missing value gives false.
 */
package kd.bos.nocode.utils;

import kd.bos.host.HostSettings;

/**
 * Whether the app API ("my API") is enabled, from the setting myapi.enabled.
 */
public class MyApiUtil {

    public static boolean isEnableMyApi() {
        return Boolean.parseBoolean(HostSettings.get("myapi.enabled", "false"));
    }
}
