/*
 * Holds one import preview's request and findings. The header row and start column are fixed at
 * construction. The merged regions and the picture set start empty and are filled or replaced by
 * whoever reads the sheet. CustomSheetHandler reads row and col to decide which rows and cells it
 * keeps.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * The state of one import preview: the header row and start column asked for (0-based), and what
 * the reader found in the sheet: its merged cells and its pictures.
 */
public class CustomImportContext {

    private final int row;

    private final int col;

    private List<CellRangeAddress> mergedRegions = new ArrayList<>();

    /**
     * A HashSet of PictureInformation, which does not override equals, so every added picture
     * stays a separate entry.
     */
    private Set<PictureInformation> pictureInfo = new HashSet<>();

    public CustomImportContext(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public List<CellRangeAddress> getMergedRegions() {
        return mergedRegions;
    }

    public void setMergedRegions(List<CellRangeAddress> mergedRegions) {
        this.mergedRegions = mergedRegions;
    }

    public Set<PictureInformation> getPictureInfo() {
        return pictureInfo;
    }

    public void setPictureInfo(Set<PictureInformation> pictureInfo) {
        this.pictureInfo = pictureInfo;
    }
}
