/*
 * Only upload exists; its code is the lower-case form of its constant name.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * The actions of the attachment service, by the last segment of their URL.
 */
public enum AttachmentAction {
    UPLOAD("upload");

    private final String code;

    AttachmentAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
