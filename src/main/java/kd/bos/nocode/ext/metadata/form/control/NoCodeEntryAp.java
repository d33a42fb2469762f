/*
 * Adds one switch per batch button to the grid metadata that EntryAp describes.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.control.EntryAp;

/**
 * The grid of a detail table of a no-code form; whether it shows the import and export buttons.
 */
public class NoCodeEntryAp extends EntryAp<NoCodeEntryAp> {

    /**
     * Both switches default to true, so the buttons stay on unless the metadata sets a flag to
     * false.
     */
    private boolean showBatImportBtn = true;

    private boolean showBatExportBtn = true;

    public boolean isShowBatImportBtn() {
        return showBatImportBtn;
    }

    public void setShowBatImportBtn(boolean showBatImportBtn) {
        this.showBatImportBtn = showBatImportBtn;
    }

    public boolean isShowBatExportBtn() {
        return showBatExportBtn;
    }

    public void setShowBatExportBtn(boolean showBatExportBtn) {
        this.showBatExportBtn = showBatExportBtn;
    }
}
