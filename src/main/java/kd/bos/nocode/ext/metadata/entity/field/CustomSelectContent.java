/*
 * Holds a select field's options in order, together with the colour switch.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a select field, and whether they are shown with their background colours.
 */
public class CustomSelectContent {

    /**
     * Off by default.
     */
    private boolean bgcSwitch;

    /**
     * Starts as an empty list. The setter stores the caller's list itself, so later changes to
     * that list show here.
     */
    private List<SelectItem> ops = new ArrayList<>();

    public boolean isBgcSwitch() {
        return bgcSwitch;
    }

    public void setBgcSwitch(boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }

    public List<SelectItem> getOps() {
        return ops;
    }

    public void setOps(List<SelectItem> ops) {
        this.ops = ops;
    }
}
