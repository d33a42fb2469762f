/*
 * Builds a two-sheet workbook with Apache POI, uploads it as a temporary file, and reads it back
 * through NoCodeExcelReader. The tests cover the sheet names, and a preview of the "Orders" sheet
 * made by CustomSheetHandler: cell values, header comments, merged regions and a picture. The
 * picture is stored by the reader and given a URL, and the test downloads it to check its size.
 * The preview results are read from the handler, and the merged regions and picture details from
 * the context.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.host.SignIn;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.servlet.TestServer;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoCodeExcelReaderTest {

    /**
     * Sheet "Orders": a title merged over A1:C1, the header row 2 (a comment on "Qty"), two rows
     * and a picture in C4; sheet "Notes" empty. Uploaded as a temp file; answers its URL.
     */
    private static String uploadWorkbook() throws Exception {
        // Both the workbook and the byte buffer are closed when the method ends.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("Orders");
            wb.createSheet("Notes");
            sheet.createRow(0).createCell(0).setCellValue("Orders 2025");
            // A merged region covering row 0, columns 0 to 2, which is A1:C1.
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
            Row header = sheet.createRow(1);
            header.createCell(0).setCellValue("Item");
            header.createCell(1).setCellValue("Qty");
            header.createCell(2).setCellValue("Date");
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            // The comment is anchored at row 1, column 1, the "Qty" header cell.
            ClientAnchor noteAnchor = wb.getCreationHelper().createClientAnchor();
            noteAnchor.setRow1(1);
            noteAnchor.setCol1(1);
            Comment note = drawing.createCellComment(noteAnchor);
            note.setString(wb.getCreationHelper().createRichTextString("quantity"));
            header.getCell(1).setCellComment(note);
            Row apple = sheet.createRow(2);
            apple.createCell(0).setCellValue("apple");
            apple.createCell(1).setCellValue(3);
            apple.createCell(2).setCellValue(LocalDate.of(2025, 1, 15));
            // The date cell gets its own style with the format "yyyy-mm-dd", which is the text the
            // preview is expected to give.
            apple.getCell(2).setCellStyle(wb.createCellStyle());
            apple.getCell(2).getCellStyle().setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
            // Row 4 has a value only in column B, so its preview row holds an empty first value
            // and then "2.5".
            sheet.createRow(3).createCell(1).setCellValue(2.5);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 2x2 PNG, the smallest image that serves as a picture.
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
            ClientAnchor picAnchor = wb.getCreationHelper().createClientAnchor();
            picAnchor.setRow1(3);
            picAnchor.setCol1(2);
            // The picture is anchored at row 3, column 2, which is C4, and resize fits it to the
            // image's own size.
            drawing.createPicture(picAnchor, wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG)).resize();
            wb.write(out);
            // Uploads with tempStorage set to "true" and returns the file's URL from the answer's
            // "data".
            return TestServer.multipart("/v2/demoapp/attachment/upload", "orders.xlsx", out.toByteArray(), "tempStorage", "true")
                    .getJSONObject("data").getString("url");
        }
    }

    @Test
    void sheetNamesComeInWorkbookOrder() throws Exception {
        assertEquals(List.of("Orders", "Notes"), NoCodeExcelReader.getSheetName(uploadWorkbook()));
    }

    @Test
    void previewGivesRowsMergedCellsAndPictures() throws Exception {
        String url = uploadWorkbook();
        // The sheet names are read once before the preview, and the result is not used.
        NoCodeExcelReader.getSheetName(url);
        SignIn.signIn(null, "test");
        // The context gathers the merged regions and pictures that the reader finds.
        CustomImportContext ctx = new CustomImportContext(1, 0);
        CustomSheetHandler handler = new CustomSheetHandler(ctx);
        NoCodeExcelReader.getPreviewData(url, "Orders", handler, ctx);

        List<ExcelRowMappingInformation> rows = handler.getPreviewData().get("Orders");
        // The sheet has four rows, but only three preview rows come back: the header, the apple
        // row and row 4. The title row is left out.
        assertEquals(3, rows.size());
        // Values follow the header cells in column order.
        assertEquals(List.of("Item", "Qty", "Date"), rows.get(0).getValues());
        // There is one comment entry for each header cell, with "" where a cell has no comment.
        assertEquals(List.of("", "quantity", ""), rows.get(0).getComments());
        assertEquals(List.of("apple", "3", "2025-01-15"), rows.get(1).getValues());
        assertEquals(List.of("", "2.5"), rows.get(2).getValues());
        // getRow gives the zero-based sheet index, so the fourth row is 3.
        assertEquals(3, rows.get(2).getRow());

        assertEquals(List.of(new CellRangeAddress(0, 0, 0, 2)), ctx.getMergedRegions());
        PictureInformation picture = ctx.getPictureInfo().iterator().next();
        assertEquals(1, ctx.getPictureInfo().size());
        // The position is zero-based, so row 3, column 2 is the cell C4 where the picture was
        // anchored.
        assertEquals(3, picture.getCurRow());
        assertEquals(2, picture.getCurCol());
        assertEquals("success", picture.getStatus());
        assertTrue(picture.getUrl().endsWith(picture.getName()));
        // The downloaded body has exactly the size the reader recorded for the picture.
        assertEquals(picture.getSize(), TestServer.download(picture.getUrl()).body().length);
        // the workbook and the package are closed: no handle on the deleted temp copy stays open
        assertTrue(TestServer.openFiles().stream().noneMatch(f -> f.endsWith(".xlsx (deleted)")));
    }
}
