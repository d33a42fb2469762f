/*
 * Stand-in of the host platform: what may be done with a field.
 */
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {

    private boolean copyable = true;

    private boolean importable = true;

    private boolean exportable = true;

    private boolean bulkEditable = true;

    private boolean f7BatchFill = true;

    private boolean convertTote = true;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isBulkEditable() {
        return bulkEditable;
    }

    public void setBulkEditable(boolean bulkEditable) {
        this.bulkEditable = bulkEditable;
    }

    public boolean isF7BatchFill() {
        return f7BatchFill;
    }

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public boolean isConvertTote() {
        return convertTote;
    }

    public void setConvertTote(boolean convertTote) {
        this.convertTote = convertTote;
    }
}
