/*
 * Names the two scopes a list setting can have, each with the lower-case code used for it as text.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * Where a list setting applies: the designer's default for all users, or one user at runtime.
 */
public enum NoCodeEnvironmentEnum {
    DESIGN("design"),
    RUNTIME("runtime");

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
