/*
 * Stand-in of the host platform: the platform's version.
 */
package kd.bos.entity;

public class BOSRuntime {

    /**
     * The version is fixed in this stub; the platform answers the version actually deployed.
     */
    public static String getVersion() {
        return "1.0";
    }
}
