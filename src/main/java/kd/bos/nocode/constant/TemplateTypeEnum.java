/*
 * Maps the code of a template's type to its constant.
 */
package kd.bos.nocode.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * What a template makes: a form, or a whole app.
 */
public enum TemplateTypeEnum {
    FORM("form"),
    APP("app");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Compares codes exactly, case included, so "Form" or null finds nothing and gives an empty
     * Optional.
     */
    public static Optional<TemplateTypeEnum> getByCode(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst();
    }
}
