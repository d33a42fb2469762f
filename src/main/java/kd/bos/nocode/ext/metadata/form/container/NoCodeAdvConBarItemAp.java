/*
 * Holds the settings of one toolbar button of an advanced panel as plain string properties, read
 * and written through its getters and setters; beyond what ControlAp adds, it has no logic and
 * does not check any value.
 */
package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

/**
 * A button of the toolbar of an advanced panel: it runs the operation operationKey. visible null
 * shows it, "" hides it.
 */
public class NoCodeAdvConBarItemAp extends ControlAp<NoCodeAdvConBarItemAp> {

    private String operationKey;

    private String btnType;

    private String icon;

    /**
     * A String rather than a boolean, so null and an empty string stay two distinct states.
     */
    private String visible;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getBtnType() {
        return btnType;
    }

    public void setBtnType(String btnType) {
        this.btnType = btnType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
