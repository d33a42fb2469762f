/*
 * The codes are lower case while the constant names are upper case, so name() and getCode() differ
 * for every action.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * The actions of the picture service, by the last segment of their URL.
 */
public enum ImageAction {
    UPLOAD("upload"),
    REMAKE("remake"),
    PICK_AS_AVATAR("pick_as_avatar");

    private final String code;

    ImageAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
