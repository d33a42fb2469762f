/* Stand-in of the host platform: attachment rules (file names, picture compression). */
package kd.bos.servicehelper;

import kd.bos.host.HostSettings;

public class AttachmentServiceHelper {

    private static final String SPECIAL_SYMBOLS = "\\/:*?\"<>|";

    /** The characters of the name that a file name may not hold, each once; blank when there are none. */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        for (char c : SPECIAL_SYMBOLS.toCharArray()) {
            if (fileName.indexOf(c) >= 0) {
                found.append(c);
            }
        }
        return found.toString();
    }

    /** The setting attachment.compressPicSize: pictures larger (KB) are stored scaled down; 0 is off. */
    public static long getCompressPicSize() {
        return Long.parseLong(HostSettings.get("attachment.compressPicSize", "0"));
    }
}
