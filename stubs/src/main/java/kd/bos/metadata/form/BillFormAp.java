/*
 * Stand-in of the host platform: the root control of a bill form; setting is its JSON settings
 * text, backImage its background picture.
 */
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {

    private String setting;

    private String backImage;

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    /** The metadata of the bill's list; this stand-in keeps none. */
    public FormMetadata getListMeta() {
        return null;
    }
}
