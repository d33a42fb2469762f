/*
 * Names the preset icon colours, each with its hex value, and finds one by name regardless of
 * case.
 */
package kd.bos.nocode.enums;

/**
 * The named icon colours.
 */
public enum ColorEnum {
    DEF("#276FF5"),
    BLUE("#2E7CF6"),
    GREEN("#20B16D"),
    ORANGE("#FF8B1F"),
    RED("#F2494A"),
    PURPLE("#8157F7"),
    GRAY("#8C8C8C");

    private final String value;

    ColorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The colour of that name, in any case; null when there is none.
     */
    public static ColorEnum find(String name) {
        for (ColorEnum color : values()) {
            // Because the match ignores case, "red" and "RED" both give RED. A null name matches
            // nothing and gives null.
            if (color.name().equalsIgnoreCase(name)) {
                return color;
            }
        }
        return null;
    }
}
