/* Stand-in of the host platform: checks and normalises the path a file is stored at. */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public class FilePathUtil {

    /**
     * The path with "/" separators and no empty or "." segments, starting with "/" when it did; a
     * ".." segment, a drive or a NUL is refused with a KDException. type ("image", "attach") names
     * it in the message.
     */
    public static String dealPath(String path, String type) {
        if (path == null || path.contains("\0") || path.contains(":")) {
            throw new KDException("illegal " + type + " path: " + path);
        }
        String slashed = path.replace('\\', '/');
        List<String> segments = new ArrayList<>();
        for (String segment : slashed.split("/")) {
            if ("..".equals(segment)) {
                throw new KDException("illegal " + type + " path: " + path);
            }
            if (!segment.isEmpty() && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        return (slashed.startsWith("/") ? "/" : "") + String.join("/", segments);
    }
}
