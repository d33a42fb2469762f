/*
 * Collects the import preview by SAX over a sheet's XML. startElement notes the row and cell
 * position and opens text capture for v and t, characters gathers the text, and endElement turns
 * each finished cell into display text and each finished row into an ExcelRowMappingInformation.
 * The caller sets the shared strings, styles and comments tables, then calls setSheetName before
 * parsing each sheet. It may poll isInterrupt to stop once the preview is full.
 */
package kd.bos.nocode.restapi.service.customimport;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rows of a sheet's XML for the import preview: from the context's header row and start
 * column on, the header row and up to PREVIEW_ROWS rows after it, each cell as the text that Excel
 * shows (shared and inline strings, numbers and dates in their cell's format). The header cells'
 * comments are kept as mapping hints. The rows are kept per sheet name.
 */
public class CustomSheetHandler extends DefaultHandler {

    /**
     * The header row plus this many rows make a full preview, so at most 11 rows are kept per
     * sheet.
     */
    public static final int PREVIEW_ROWS = 10;

    private final CustomImportContext ctx;

    private final DataFormatter formatter = new DataFormatter();

    private final Map<String, List<ExcelRowMappingInformation>> previewData = new LinkedHashMap<>();

    private final Map<String, CommentsTable> comments = new HashMap<>();

    private SharedStringsTable sharedStringsTable;

    private StylesTable stylesTable;

    private String sheetName;

    /**
     * Starts at -1 so that a first row element without an r attribute counts as row 0.
     */
    private int rowIndex = -1;

    private int colIndex;

    private String cellType;

    private String cellStyle;

    private List<String> rowValues;

    /**
     * Shared by a cell's v and t elements and cleared only when a new cell starts, so several t
     * runs of one inline rich string join into one text.
     */
    private final StringBuilder text = new StringBuilder();

    private boolean inText;

    public CustomSheetHandler(CustomImportContext ctx) {
        this.ctx = ctx;
    }

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
        // computeIfAbsent keeps the rows already read if the same sheet name is set again;
        // rowIndex restarts for the new pass.
        previewData.computeIfAbsent(sheetName, s -> new ArrayList<>());
        rowIndex = -1;
    }

    public void addSheetComments(String sheet, CommentsTable sheetComments) {
        comments.put(sheet, sheetComments);
    }

    /** True when the current sheet has the header row and PREVIEW_ROWS rows after it. */
    public boolean isInterrupt() {
        // Needs setSheetName first: for a sheet name never set, the map holds no list and size()
        // throws NullPointerException.
        return previewData.get(sheetName).size() > PREVIEW_ROWS;
    }

    /** The preview rows, per sheet name. */
    public Map<String, List<ExcelRowMappingInformation>> getPreviewData() {
        return previewData;
    }

    /** Takes the preview rows from a cache; their items may be plain maps, as parsed from JSON. */
    public void createPreviewData(Map<String, List<ExcelRowMappingInformation>> data) {
        previewData.clear();
        data.forEach((sheet, rows) -> {
            List<ExcelRowMappingInformation> list = new ArrayList<>();
            // Rows are iterated as List<?> because a cache parsed from JSON may hold JSONObjects
            // under the declared type. Each such map is serialized again and read back as an
            // ExcelRowMappingInformation.
            for (Object row : (List<?>) rows) {
                list.add(row instanceof ExcelRowMappingInformation ? (ExcelRowMappingInformation) row
                        : JSON.parseObject(JSON.toJSONString(row), ExcelRowMappingInformation.class));
            }
            previewData.put(sheet, list);
        });
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (localName) {
            case "row":
                String r = attributes.getValue("r");
                // r is 1-based in the sheet XML: r="5" gives rowIndex 4. A row without r follows
                // the previous one.
                rowIndex = r == null ? rowIndex + 1 : Integer.parseInt(r) - 1;
                colIndex = -1;
                rowValues = new ArrayList<>();
                break;
            case "c":
                String ref = attributes.getValue("r");
                // CellReference reads the column from the reference: "C5" gives 2. A cell without
                // r follows the previous cell, starting from column 0.
                colIndex = ref == null ? colIndex + 1 : new CellReference(ref).getCol();
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                // Each cell starts with empty text, so a cell without v or t yields "".
                text.setLength(0);
                break;
            case "v":
            case "t":
                inText = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (localName) {
            case "v":
            case "t":
                inText = false;
                break;
            case "c":
                // Cells left of the start column are dropped; the others land at their offset from
                // it, with skipped columns padded with "". With start column 1, a cell at column 1
                // lands at index 0. A following cell at column 4 pads indexes 1 and 2 and lands at
                // index 3.
                if (colIndex >= ctx.getCol()) {
                    while (rowValues.size() < colIndex - ctx.getCol()) {
                        rowValues.add("");
                    }
                    rowValues.add(cellText(text.toString()));
                }
                break;
            case "row":
                // Rows above the header row and rows after a full preview are dropped. Trailing
                // empty cells are never padded, so a row may be shorter than the header.
                if (rowIndex >= ctx.getRow() && !isInterrupt()) {
                    ExcelRowMappingInformation info = new ExcelRowMappingInformation();
                    info.setRow(rowIndex);
                    info.setValues(rowValues);
                    // Only the header row gets comments, one per kept cell, so the hints line up
                    // with the header values.
                    if (rowIndex == ctx.getRow()) {
                        info.setComments(headerComments(rowValues.size()));
                    }
                    previewData.get(sheetName).add(info);
                }
                break;
            default:
                break;
        }
    }

    private String cellText(String raw) {
        // No t attribute means a number: its raw text is parsed as a double and formatted as Excel
        // would show it.
        if (cellType == null || "n".equals(cellType)) {
            if (raw.isEmpty()) {
                return "";
            }
            if (cellStyle == null || stylesTable == null) {
                // Without a style index or styles table, the General format is used: raw "3.0"
                // gives "3".
                return formatter.formatRawCellContents(Double.parseDouble(raw), 0, "General");
            }
            // s indexes the styles table. The style's format id and pattern decide the text, so a
            // serial number in a date-formatted cell shows as a date.
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            return formatter.formatRawCellContents(Double.parseDouble(raw), style.getDataFormat(), style.getDataFormatString());
        }
        switch (cellType) {
            case "s":
                // For a shared string, the raw text is its index in the shared strings table.
                return sharedStringsTable.getItemAt(Integer.parseInt(raw)).getString();
            case "b":
                return "1".equals(raw) ? "TRUE" : "FALSE";
            default:
                // inlineStr, str (a formula's text) and e (an error such as #DIV/0!)
                return raw;
        }
    }

    private List<String> headerComments(int count) {
        List<String> hints = new ArrayList<>();
        CommentsTable table = comments.get(sheetName);
        for (int i = 0; i < count; i++) {
            // Each hint comes from the header row at the start column plus i. A sheet without a
            // comments table, or a cell without a comment, gives "".
            XSSFComment comment = table == null ? null : table.findCellComment(new CellAddress(rowIndex, ctx.getCol() + i));
            hints.add(comment == null || comment.getString() == null ? "" : comment.getString().getString());
        }
        return hints;
    }
}
