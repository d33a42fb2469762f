/* Stand-in of the host platform: where uploaded files go when their path is not given. */
package kd.bos.web.actions.utils;

import java.util.UUID;

public class FileUploadUrlUtil {

    /** Uploads here never take their path from the client. */
    public static boolean isFileUploadWithUrl() {
        return false;
    }

    /** "/{random}/{fileName}". */
    public static String getImageRandomUrl(String fileName) {
        return "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }

    /** "/{random}/{fileName}". */
    public static String getAttachmentRandomUrl(String fileName) {
        return "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
    }
}
