/* Stand-in of the host platform: resource texts; the text given is the text shown. */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The key and project are never used here, and the text comes back as given, only formatted
     * with the arguments; the platform loads the text stored under the key for the current
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text != null && args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }
}
