/*
 * Defines each card type with its minimum width, maximum width and minimum height on the grid, and
 * looks types up by their exact constant name.
 */
package kd.bos.nocode.restapi.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of workbench cards, with their size limits on the grid (columns and rows).
 */
public enum CardTypeEnum {

    /**
     * The arguments are minW, maxW and minH, so a form list card is 4 to 12 columns wide and at
     * least 4 rows high.
     */
    FORM_LIST(4, 12, 4),
    STATISTICS(3, 12, 3),
    FREQUENTLY_USED_APP(3, 12, 3),
    WF_STATISTICS(3, 12, 3),
    WF_MY_LAUNCH(4, 12, 4),
    WF_MY_HANDLE(4, 12, 4),
    OPERATION_ENTRY(3, 12, 2);

    private final int minW;

    private final int maxW;

    private final int minH;

    CardTypeEnum(int minW, int maxW, int minH) {
        this.minW = minW;
        this.maxW = maxW;
        this.minH = minH;
    }

    public int getMinW() {
        return minW;
    }

    public int getMaxW() {
        return maxW;
    }

    public int getMinH() {
        return minH;
    }

    /** The type of that name; empty for null or an unknown name. */
    public static Optional<CardTypeEnum> of(String name) {
        return Arrays.stream(values()).filter(t -> t.name().equals(name)).findFirst();
    }
}
