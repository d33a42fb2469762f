/*
 * Stand-in of the host platform: the content panel of an advanced panel.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConChildPanelAp extends ContainerAp<AdvConChildPanelAp> {

    private String direction;

    private boolean wrap;

    private String alignItems;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public String getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }
}
