/*
 * Reads uploaded .xlsx files from the temp-file cache for custom import, either listing their
 * sheet names or turning one sheet into preview data. getPreviewData first looks for a cached
 * preview under a key built from url, sheet, row and column. On a miss it copies the stream to a
 * temp file and opens it as a workbook to collect merged regions and pictures. The pictures are
 * uploaded and both results are stored on the import context. Then the same file is reopened as a
 * package and the chosen sheet's XML is streamed through a SAX parser into the CustomSheetHandler
 * by way of CommonReaderWay.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class NoCodeExcelReader {

    private static Log log = LogFactory.getLog(NoCodeExcelReader.class);
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
    /**
     * Middle part of the distributed-cache key that getPreviewData reads a finished preview from.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";
    /**
     * Shared by all callers; only getPreviewData reads from it here.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));
    // 最大文件： 10M
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024L;
    // 最大sheet数量 5000
    private static final int MAX_SHEET_COUNT = 5000;

    /**
     * 获取sheet名称列表
     * 使用 SheetIterator，只读取 sheet 名称，不解析内容
     */
    @SuppressWarnings("unchecked")
    public static List<String> getSheetName(String url) {
        // Returns an empty list rather than throwing for a missing stream, an oversize file or any
        // parse error.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = null;
        BufferedInputStream bufferedIn = null;
        OPCPackage pkg = null;

        try {
            in = tempFileCache.getInputStream(url);
            if (in == null) {
                log.warn("Excel文件输入流为空，URL:{}", url);
                return Collections.emptyList();
            }

            // 使用缓冲输入流，以便 mark/reset 预检查大小
            bufferedIn = new BufferedInputStream(in);

            // 文件大小预检查（使用 mark/reset）
            if (!checkFileSize(bufferedIn)) {
                // Example: a file of 10,485,761 bytes or more is rejected here before POI ever
                // opens it.
                log.warn("Excel文件超过大小限制（{}MB），URL:{}", MAX_FILE_SIZE / 1024 / 1024, url);
                return Collections.emptyList();
            }

            // 设置安全限制
            IOUtils.setByteArrayMaxOverride(10 * 1024 * 1024);

            // 打开 OPC Package
            pkg = OPCPackage.open(bufferedIn);

            XSSFReader r = new XSSFReader(pkg);

            // 使用 SheetIterator，逐个处理 sheet
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();

            List<String> sheetNames = new LinkedList<>();
            int sheetCount = 0;

            // 只遍历获取 sheet 名称，不解析内容
            while (sheets.hasNext() && sheetCount < MAX_SHEET_COUNT) {
                //下面这行代码不要去掉，不去掉就不会遍历下一个了
                sheets.next();  // 移动到下一个 sheet（不打开内容）
                String sheetName = sheets.getSheetName();
                // Blank names are skipped but still count toward the 5000-sheet cap.
                if (StringUtils.isNotBlank(sheetName)) {
                    sheetNames.add(sheetName);
                }
                sheetCount++;
            }

            return sheetNames;

        } catch (Exception e) {
            // Falls through to the empty list returned after the finally block.
            log.warn("解析Excel Sheet名称异常，URL:{}", url, e);
        } finally {
            // 确保资源被释放
            if (pkg != null) {
                try {
                    pkg.close();
                } catch (IOException e) {
                }
            }
            // Closing the buffered stream also closes the underlying cache stream it wraps.
            if (bufferedIn != null) {
                try {
                    bufferedIn.close();
                } catch (IOException e) {
                }
            }
        }

        return Collections.emptyList();
    }

    /**
     * 检查文件大小
     */
    private static boolean checkFileSize(BufferedInputStream in) throws IOException {
        // The read limit must cover the whole file so reset can rewind to byte zero after scanning
        // it.
        in.mark(((int) MAX_FILE_SIZE) + 1);

        // Reads in 4096-byte chunks, e.g. a 3 MB file takes 768 reads and totals 3,145,728 bytes,
        // under the 10,485,760-byte cap, so it returns true.
        byte[] buffer = new byte[4096];
        long totalRead = 0;
        int read;

        while ((read = in.read(buffer)) != -1) {
            totalRead += read;
            if (totalRead > MAX_FILE_SIZE) {
                in.reset();
                return false;
            }
        }

        // Rewinds so the caller can parse the same bytes that were just counted.
        in.reset();
        return true;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getSheetName_old(String url) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        OPCPackage pkg = null;
        // The try-with-resources closes the cache stream, while the package is closed separately
        // in finally.
        try (in) {
            IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);
            pkg = OPCPackage.open(in);
            XSSFReader r = new XSSFReader(pkg);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            List<String> sheetNames = new LinkedList<>();
            while (sheets.hasNext()) {
                sheets.next();
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            return sheetNames;
        } catch (Exception e) {
            log.warn(e);
            return Collections.emptyList();
        } finally {
            IOUtils.closeQuietly(pkg);
        }
    }

    public static void getPreviewData(String url, String sheetName, CustomSheetHandler customSheetHandler, CustomImportContext ctx) {
        // Example key: url "u", sheet "Sheet1", row 2, col 3 gives
        // "u_nocode_preview_data_Sheet1_row_2_col_3", so each sheet and row/column choice is
        // cached apart.
        String cacheDataStr = (String) cache.get(url + PREVIEW_DATA + sheetName + "_row_" + ctx.getRow() + "_col_" + ctx.getCol());
        if (cacheDataStr != null) {
            // The JSON is read back as a plain Map, so the element types named in the declaration
            // are not checked here.
            Map<String, List<ExcelRowMappingInformation>> cacheData = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
            // On a cache hit the file is never opened and ctx gets no merged regions or picture
            // info.
            customSheetHandler.createPreviewData(cacheData);
            return;
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        File tempFile = null;
        Workbook wb = null;
        OPCPackage pkg = null;
        try {
            log.debug("get file available is:" + in.available());
            // 使用临时文件
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            FileUtils.copyInputStreamToFile(in, tempFile);
            // The size check comes after the full copy; returning here still runs the finally
            // block that deletes the temp file.
            if (tempFile.length() > MAX_FILE_SIZE) {
                log.warn("Excel文件超过大小限制（{}MB），URL:{}", MAX_FILE_SIZE / 1024 / 1024, url);
                return;
            }
            // The DOM workbook is used only for merged regions and pictures; cell values come from
            // the SAX pass below.
            wb = new XSSFWorkbook(OPCPackage.open(tempFile, PackageAccess.READ));
            //获取工作表
            Sheet wbSheet = wb.getSheet(sheetName);
            //获取工作表中的合并单元格
            List<CellRangeAddress> mergedRegions = wbSheet.getMergedRegions();
            //存合并单元格长宽信息
            ctx.setMergedRegions(mergedRegions);

            //获取工作表中的图片信息
            Map<PictureInformation, PictureData> pictures = getPictures((XSSFSheet)wbSheet);
            //上传图片，返回图片信息相关信息
            Set<PictureInformation> pictureInformations = uploadImg(pictures);
            //存所有的图片信息
            ctx.setPictureInfo(pictureInformations);

            // Opened without PackageAccess.READ, which is why the finally block reverts it instead
            // of closing it.
            pkg = OPCPackage.open(tempFile);
            XSSFReader reader = new XSSFReader(pkg);
            // Needed so getSharedStringsTable returns a SharedStringsTable, which the cast on the
            // next use requires.
            reader.setUseReadOnlySharedStringsTable(false);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();

            customSheetHandler.setSharedStringsTable((SharedStringsTable) reader.getSharedStringsTable());

            // 获取XSSFReader.StylesTable对象
            customSheetHandler.setStylesTable(reader.getStylesTable());
            customSheetHandler.setSheetName(sheetName);
            // Names the JDK-internal Xerces SAX parser class directly.
            XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
            //通过设置feature防止XXE安全漏洞
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            // The handler receives every SAX event of the parsed sheet and builds the preview from
            // them.
            parser.setContentHandler(customSheetHandler);

            ReaderWay readerWay = new CommonReaderWay(customSheetHandler, parser, sheets);
            // Walks every sheet part, closing the ones whose name differs, so only the requested
            // sheet is handed to the reader.
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                if (!sheetName.equals(sheets.getSheetName())) {
                    sheet.close();
                    continue;
                }
                readerWay.handle(sheet, sheetName);
            }
        } catch (Exception e) {
            // Any failure, including a missing sheet or a failed upload, ends up only in this log
            // entry.
            log.warn(e);
        } finally {
            // Both are only read: the workbook opens read-only and the package is reverted, so
            // neither writes the temp file back before it is deleted.
            IOUtils.closeQuietly(wb);
            if (pkg != null) {
                // Revert discards the package without saving, so nothing is written back before
                // the temp file is deleted.
                pkg.revert();
            }
            if (tempFile != null && tempFile.exists()) {
                // A failed delete is only logged; the temp file then stays on disk.
                boolean delete = tempFile.delete();
                if (!delete) {
                    log.debug("删除失败");
                }
            }
        }
    }

    /**
     * handle parses one sheet stream; interrupt reports whether reading should stop for that
     * sheet.
     */
    interface ReaderWay {
        void handle(InputStream sheet, String sheetName) throws Exception;

        boolean interrupt(InputStream sheet, String sheetName);
    }

    /**
     * Reads the current sheet name and comments from the shared iterator, so handle must be called
     * right after sheets.next() for the same sheet.
     */
    static class CommonReaderWay implements ReaderWay {
        protected CustomSheetHandler customSheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;


        public CommonReaderWay(CustomSheetHandler customSheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.customSheetHandler = customSheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            // A blank sheet name means the sheet is not parsed at all.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                customSheetHandler.setSheetName(sheets.getSheetName());
                // Comments are registered before parsing so the handler can look them up while it
                // handles that sheet's cells.
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    customSheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                // Parsing drives the handler synchronously; the stream is closed only after the
                // whole sheet has been read.
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // A blank sheet name counts as interrupted; otherwise the handler's own flag decides.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
               return customSheetHandler.isInterrupt();
            }
            return true;
        }
    }

    //获取工作表中的图片信息
    public static Map<PictureInformation, PictureData> getPictures(XSSFSheet sheet) {
        Map<PictureInformation, PictureData> map = new HashMap<>();
        //获取到工作表中的所有的关联数据
        for (POIXMLDocumentPart dr : sheet.getRelations()) {
            if (dr instanceof XSSFDrawing) {
                XSSFDrawing drawing = (XSSFDrawing) dr;
                //获取所有图片形状
                List<XSSFShape> shapes = drawing.getShapes();
                for (XSSFShape shape : shapes) {
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture pic = (XSSFPicture) shape;
                        XSSFPictureData pictureData = getPictureData(pic);
                        if (null == pictureData) {
                            continue;
                        }
                        //获取图片锚点信息
                        XSSFClientAnchor anchor = (XSSFClientAnchor) shape.getAnchor();
                        //表示开始图像所在的左上角的列和行
                        CTMarker ctMarker = anchor.getFrom();

                        PictureInformation pictureInformation = new PictureInformation();
                        pictureInformation.setCurRow(ctMarker.getRow());
                        pictureInformation.setCurCol(ctMarker.getCol());
                        //图片加入到map
                        map.put(pictureInformation, pictureData);
                    }
                }
            }
        }
        return map;
    }

    // 获取图片数据
    private static XSSFPictureData getPictureData(XSSFPicture pic) {
        // Returns null instead of throwing, so a single broken picture does not stop the scan in
        // getPictures.
        XSSFPictureData pictureData = null;
        try {
            pictureData = pic.getPictureData();
        } catch (Exception e) {
            // 获取失败时跳过
            log.debug("get error picture", e);
        }
        return pictureData;
    }

    //上传图片
    public static Set<PictureInformation> uploadImg(Map<PictureInformation, PictureData> mapList) throws IOException {
        Set<PictureInformation> pictureInformations = mapList.keySet();

        for (PictureInformation pictureInformation : pictureInformations) {
            PictureData pic = mapList.get(pictureInformation);
            //获取图片后缀名
            String ext = pic.suggestFileExtension();
            byte[] data = pic.getData();
            InputStream in = new ByteArrayInputStream(data);
            try {

                FileService service = FileServiceFactory.getImageFileService();
                RequestContext ctx = RequestContext.getOrCreate();
                // A random short id keeps names from clashing, e.g. "<shortid>.png".
                String imgName = Uuid8.generateShortUuid() + "." + ext;
                String path = getUploadImgPath(ctx.getTenantId(), ctx.getAccountId(), imgName);
                // The returned url is what the preview later shows for the picture.
                String url = service.upload(new FileItem(imgName, path, in));
                // Builds an id such as "kd-upload-<global id>-1" for the picture record.
                String uid = String.format("kd-upload-%s-1", DB.genGlobalLongId());
                pictureInformation.setUid(uid);
                pictureInformation.setName(imgName);
                // Size is the raw byte count of the picture data.
                pictureInformation.setSize(data.length);
                pictureInformation.setUrl(url);
                pictureInformation.setStatus("success");
            } finally {
                in.close();
            }
        }
        return pictureInformations;
    }

    private static String getUploadImgPath(String tenantId, String accountId, String filename) {
        // The month folder uses the server's default time zone, e.g. tenant "t1", account "a1",
        // file "x.png" gives "/t1/a1/<yyyyMM>/nocode/x.png".
        String dateStr = new SimpleDateFormat("yyyyMM").format(new Date());
        return String.format("/%s/%s/%s/nocode/%s", tenantId, accountId, dateStr, filename);
    }
}
