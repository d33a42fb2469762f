/* Stand-in of the host platform: where a stored file comes from. */
package kd.bos.service.attachment;

public enum FileSource {
    PICTURE_FIELD
}
