/*
 * Handles image REST actions: uploading a picture with thumbnails, generating two AI-styled
 * variants of an image, and forwarding a picked image to a user over a websocket. Uploads run in
 * order: validate the name, build a tenant/account/month storage path, rename the file to a short
 * UUID, derive thumbnails, then store everything through the image file service and record the
 * result. The remake action and OCR uploads share aiPicGenerate, which runs two conversions in
 * parallel on pool threads. Those threads share the static avatarLists pool with every other
 * request.
 */
package kd.bos.nocode.restapi.service.sys;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.gpt.ImageUtil;
import kd.bos.nocode.restapi.api.ImageRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiImageParam;
import kd.bos.nocode.restapi.api.result.RestApiImageResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.ImageAction;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.gpt.ImageStyleConvertUtil;
import kd.bos.nocode.restapi.service.util.AttachExceptionHandler;
import kd.bos.nocode.ws.WsMessageSender;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ImageUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

public class ImageRestApiServiceImpl implements ImageRestApiService {

    private static final Log log = LogFactory.getLog(ImageRestApiServiceImpl.class);
    /**
     * Read once at class load; debug timestamps are logged unless the system property is set to
     * something other than "true".
     */
    private static final boolean ENABLE_LOG = Boolean
            .parseBoolean(System.getProperty("imageAction.logCostTime.enable", "true"));
    /**
     * Lower-case extensions checked with endsWith against a lower-cased path, so ".PNG" passes but
     * a name like "x.png.txt" does not.
     */
    private static final List<String> SUPPORT_FORMAT = Arrays.asList(".bmp", ".gif", ".jpg", ".png", ".jpeg");
    /**
     * Placeholders are tenant id, account id, a yyyyMM month stamp and the processed relative
     * path, giving "/<tenant>/<account>/<yyyyMM>/nocode/<path>".
     */
    public static final String FMT_IMAGE = "/%s/%s/%s/nocode/%s";
    public static final String IMG_1001 = "IMG_1001";
    /**
     * One mebibyte in bytes; images above five of these take the AWT thumbnail path instead of
     * ImageUtils.
     */
    public static final int FILE_FACTOR = 1 * 1024 * 1024;
    private static final String THUMBNAILS_TAG = "thumbnailsTag";
    private static final String THUMBNAILS_SCALE = "scale";
    private static final String THUMBNAILS_PARAMS = "thumbparam";


    /**
     * Pool of avatar styles; each call removes one at random under a lock and refills all three
     * once it is empty, so within a round of three calls no style repeats.
     */
    private volatile static ArrayList<String> avatarLists  = new ArrayList<String>(Arrays.asList("commerce", "cartoon", "comic"));
    /**
     * Style codes picked at random for the image-to-image conversion; the list is only read, never
     * changed.
     */
    private static ArrayList<String> img2imgLists  = new ArrayList<String>(Arrays.asList("104","107","116","201","203","210","121","123","124","125","133","134"));


    @Override
    public RestApiServiceData<RestApiImageResult> execute(RestApiImageParam param) {
        // Action codes are compared ignoring case; any other value, including null, ends in the
        // unsupported-operation exception.
        if (ImageAction.UPLOAD.getCode().equalsIgnoreCase(param.getAction())) {
            return upload(param);
        } else if (ImageAction.REMAKE.getCode().equalsIgnoreCase(param.getAction())) {
            return remake(param);
        } else if(ImageAction.PICK_AS_AVATAR.getCode().equalsIgnoreCase(param.getAction())){
            return  pickAvatar(param);
        } else {
            throw new RestApiException(ResManager.loadKDString("不支持的图片操作","ImageRestApiServiceImpl_0", "bos-nocode-service"));
        }
    }

    private RestApiServiceData<RestApiImageResult> upload(RestApiImageParam param) {
        long startTime = System.currentTimeMillis();
        RestApiImageResult result = new RestApiImageResult();
        RestApiResponse<RestApiImageResult> response = new RestApiResponse<RestApiImageResult>();
        response.setData(result);
        // The file name doubles as the initial path; it is replaced below by the random URL or the
        // built storage path.
        FileItem fileItem = new FileItem(param.getFilename(),param.getFilename(), new ByteArrayInputStream(param.getFileData()));
        fileItem.setAppId(param.getAppNumber());
        fileItem.setFId(param.getFormId());
        String appId = fileItem.getAppId();
        String fId = fileItem.getFId();
        // 查询是否有压缩图片的参数
        boolean unCompressPic = param.isUnCompressPic();
        //查询是否有加密存储的参数
        boolean encryptStorage = param.isEncryptStorage();
        // Carries options through to the second upload overload, which reads them back by these
        // exact keys.
        Map<String, Object> uploadParam = new HashMap(16);
        uploadParam.put("uncompresspic" ,unCompressPic);
        uploadParam.put("encryptStorage",encryptStorage);
        // 添加缩略图参数
        uploadParam.put(THUMBNAILS_PARAMS, param.getThumbParam());
        if (ENABLE_LOG) {
            log.debug("imageupload.received time : " + System.currentTimeMillis());
        }
        // 获取文件名称，如果不是合法的文件名，则直接抛错
        String fileName = fileItem.getFileName();
        // When uploads are not URL-based, the path is swapped for a random image URL derived from
        // the file name before dealPath runs.
        if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
            fileItem.setPath(FileUploadUrlUtil.getImageRandomUrl(fileName));
        }
        // 验证后缀
        if (!fileName.contains(".")) {
            String errMsg = fileName + ResManager.loadKDString("文件无后缀名，不支持上传。","ImageRestApiServiceImpl_1", "bos-nocode-service");
            throw new RestApiException(errMsg);
        }
        // Any reserved characters found by the attachment helper are returned as a non-blank
        // string and reported to the caller.
        String speSymbol = getSpeSymbol(fileName);
        if (StringUtils.isNotBlank(speSymbol)) {
            throw new RestApiException(ResManager.loadKDString("文件名不能包含下列任何字符：","ImageRestApiServiceImpl_2", "bos-nocode-service")+speSymbol);
        }
        try {
            // Probes the stream so an unreadable upload fails early as a RestApiException rather
            // than inside the path building.
            fileItem.getInputStream().available();
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        }
        // The bytes are cloned into memory so the later FileItem can be built from a fresh stream;
        // closing a ByteArrayInputStream has no effect, so ins1 is still readable after this block
        // ends.
        try (final InputStream in = fileItem.getInputStream();
             final ByteArrayOutputStream baos = FileTypeUtil.cloneInputStream(in);
             InputStream ins1 = new ByteArrayInputStream(baos.toByteArray());
             InputStream ins2 = new ByteArrayInputStream(baos.toByteArray())) {
            String tenantId = RequestContext.get().getTenantId();
            // 需要上传用户空间，用账号id 和 用户id 都行
            String accountId = RequestContext.get().getAccountId();
            String path = fileItem.getPath();
            path = dealPath(path);
            String dateStr = getDateStr();
            // Assumes the request body is a map; its "data" entry, when present, steers the
            // storage folder and the OCR flag.
            final Object data = ((Map<?, ?>)param.getRequest().getData()).get("data");
            if (data != null) {
                Map<String,Object> items = (Map<String, Object>) data;
                // Example: imageSource "ocr_form" puts the file under
                // "/<tenant>/<account>/<yyyyMM>/nocode/ocr_form/<path>", any other value uses
                // FMT_IMAGE.
                if (items.containsKey("imageSource") && "ocr_form".equals(items.get("imageSource"))) {
                    // 如果是来源表单的话
                    path = String.format("/%s/%s/%s/nocode/ocr_form/%s", tenantId, accountId,dateStr, path);
                } else {
                    path = String.format(ImageRestApiServiceImpl.FMT_IMAGE, tenantId, accountId,dateStr, path);
                }
                // Only the string "true" enables OCR; a boolean true in the map does not match.
                if(items.containsKey("isOcr") && "true".equals(items.get("isOcr"))){
                    uploadParam.put("isOcr", "true");
                }
            } else {
                path = String.format(ImageRestApiServiceImpl.FMT_IMAGE, tenantId, accountId,dateStr, path);
            }
            // The new item keeps the form and app ids copied before the original item was
            // replaced.
            fileItem = new FileItem(fileName, path, ins1);
            fileItem.setFId(fId);
            fileItem.setAppId(appId);
            // 图片不进行增量文件处理
            fileItem.setCreateNewFileWhenExists(true);
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        }
        return upload(fileItem, uploadParam, response, startTime);
    }

    /**
     * A new SimpleDateFormat is created per call, so no formatter is shared between threads.
     */
    private String getDateStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }

    @Nullable
    private String dealPath(String path) {

            try {
                // A KDException here is passed to AttachExceptionHandler; if that handler returns,
                // the unprocessed path is returned as is.
                path = FilePathUtil.dealPath(path, "image");
            } catch (KDException e) {
                AttachExceptionHandler.dealException(e);
            }

        return path;
    }

    private RestApiServiceData<RestApiImageResult> upload(FileItem fileItem, Map<String, Object> uploadParam, RestApiResponse<RestApiImageResult> response, long startTime) {
        // Reads the whole image into memory once so the original, each thumbnail and the encrypted
        // copy can each get their own stream over the same bytes.
        try (InputStream in = fileItem.getInputStream();){
            String path = fileItem.getPath();
            if (ENABLE_LOG) {
                log.debug("imageupload.beforupload time : " + System.currentTimeMillis());
            }
            byte[] srcPicData = ByteStreams.toByteArray(in);
            try (ByteArrayInputStream srcPicStream = new ByteArrayInputStream(srcPicData);) {
                // Passing no thumbnail tag makes processPathString validate the extension and
                // rename the file to a short UUID.
                FileItem item = new  FileItem(fileItem.getFileName(), processPathString(path, null,fileItem.getFileName()), srcPicStream);
                String thumbnailsParamsStr = (String)uploadParam.get(THUMBNAILS_PARAMS);
                // 缩略图参数不存在时使用默认参数
                if (StringUtils.isEmpty(thumbnailsParamsStr)) {
                    // Example default: a single thumbnail tagged "s50" at half scale.
                    thumbnailsParamsStr = getDefaultThumbnailsParams();
                }
                List<Map<String, Object>> thumbnailsParams = SerializationUtils
                        .fromJsonString(thumbnailsParamsStr, List.class);
                List<FileItem> picItems = new ArrayList<>();
                // The original must stay at index 0, because the upload below takes the first
                // returned URL as the result.
                picItems.add(0, item);
                // Thumbnails are built from the renamed path, so their names share the original's
                // UUID.
                picItems.addAll(createThumbnails(item, thumbnailsParams, srcPicData));
                long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
                // Computed before any upload reads the stream, so this is the full size in
                // kilobytes, e.g. a 3 MiB picture gives 3072.
                int fileSize = srcPicStream.available()/1024; //上传的文件的大小
                Object encryptStorageParam = uploadParam.get("encryptStorage");
                boolean encryptStorage = Boolean.parseBoolean(String.valueOf(encryptStorageParam));
                if (encryptStorage) {
                    // Example: "/a/b/x.png" splits into "/a/b" and "x.png", producing
                    // "/a/b/kdimgx.png"; only the main item is replaced, thumbnails keep their
                    // paths.
                    String pathPrefix = item.getPath().substring(0, StringUtils.lastIndexOf(item.getPath(), "/"));
                    String pathTwo = item.getPath().substring(StringUtils.lastIndexOf(item.getPath(), "/") + 1);
                    // 将图片路径 +"/kdimg"
                    String kdImgPath = pathPrefix + "/kdimg" + pathTwo;
                    item = new FileItem(item.getFileName(), kdImgPath, new ByteArrayInputStream(srcPicData));
                    picItems.set(0, item);
                }
                String url;
                // Compression applies only when it is not disabled, a limit is configured, and the
                // size exceeds it; that branch uploads just the main item and no thumbnails.
                if(!(Boolean) uploadParam.get("uncompresspic") && compressPicSize != 0 && fileSize > compressPicSize){
                    // 开启压缩 需要上传一张图片
                    url = getFileService().compressPicUpload(item, compressPicSize);
                } else {
                    // Otherwise the original and all thumbnails go up in one call, and the first
                    // URL, the original's, becomes the result.
                    List<String> urls = getFileService().upload(picItems.toArray(new FileItem[0]));
                    url = urls.get(0);
                }
                List<String> aiUrls = new CopyOnWriteArrayList<>();
                //假如有参数isOcr，表明是上传传图片是为了ocr识别，这种情况需要对图片进行gpt识别
                if(uploadParam.containsKey("isOcr") && "true".equals(uploadParam.get("isOcr"))){
                    // Keeps the segment after the first comma of the returned base64 string and
                    // sends it to the two AI conversions.
                    String imageBase64 = ImageUtil.getImageBase64(url).split(",")[1];
                    aiPicGenerate(imageBase64,aiUrls);
                }
                if (ENABLE_LOG) {
                    log.debug("imageupload.afterupload time : " + System.currentTimeMillis());
                }
                response.getData().setUrl(url);
                response.getData().setFilename(fileItem.getFileName());
                response.getData().setUrls(aiUrls);
                // Records the upload with type "1" for the current user; only the main URL is
                // logged, not thumbnails or AI results.
                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(url);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));
            }
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(ResManager.loadKDString("图片服务请求异常，请查看日志","ImageRestApiServiceImpl_3", "bos-nocode-service"));
        }
        return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
    }

    private RestApiServiceData<RestApiImageResult> remake(RestApiImageParam param) {
        long startTime = System.currentTimeMillis();
        // Expects a "data" map holding the "url" of an already stored image.
        Map<String,Object> data = (Map<String, Object>) ((Map<?, ?>)param.getRequest().getData()).get("data");
        String url = (String) data.get("url");
        String imageBase64 = ImageUtil.getImageBase64(url).split(",")[1];
        // A thread-safe list, though aiPicGenerate only adds to it after both tasks have finished.
        List<String> aiUrls = new CopyOnWriteArrayList<>();
        aiPicGenerate(imageBase64,aiUrls);
        RestApiImageResult result = new RestApiImageResult();
        RestApiResponse<RestApiImageResult> response = new RestApiResponse<RestApiImageResult>();
        response.setData(result);
        response.getData().setUrls(aiUrls);
        return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
    }

    private RestApiServiceData<RestApiImageResult> pickAvatar(RestApiImageParam param){
        long startTime = System.currentTimeMillis();
        // Expects "url" and "formId" inside the request's "data" map.
        Map<String,Object> data = (Map<String, Object>) ((Map<?, ?>)param.getRequest().getData()).get("data");
        String url = (String) data.get("url");
        String formId = (String) data.get("formId");

        // 扫码打开的分享会话交给生成该二维码的用户, 否则交给最近生成二维码的用户
        String ocrImgCookie = NoCodeCacheService.getInstance().get("NOCODE_OCR_IMG_COOKIE" + Objects.toString(param.getShareId(), ""));
        // The cached value is the id of the user who should receive the image; it is parsed as a
        // long.
        long curUserId = Long.parseLong(ocrImgCookie);
        // The image is not stored again here; only its URL and form id are pushed to that user,
        // and the response carries an empty result.
        WsMessageSender.sendOcrImgConvertMsg(curUserId, url, formId);
        RestApiImageResult result = new RestApiImageResult();
        RestApiResponse<RestApiImageResult> response = new RestApiResponse<RestApiImageResult>();
        response.setData(result);

        return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
    }

    private String getDefaultThumbnailsParams() {
        // Values are strings because createThumbnails casts the scale and tag to String.
        Map<String, String> thumbnailsParam = new HashMap<>(2);
        thumbnailsParam.put(THUMBNAILS_TAG, "s50");
        // 按50%的比例缩小
        thumbnailsParam.put(THUMBNAILS_SCALE, "0.5");
        List<Map<String, String>> thumbnailsParams = Lists.newArrayList(thumbnailsParam);
        return SerializationUtils.toJsonString(thumbnailsParams);
    }

    /**
     * 处理path：校验图片格式，并生成最终的文件路径
     *
     * @param srcPath
     * @param thumbnailsTag
     * @param fileName
     * @return
     */
    private static String processPathString(String srcPath, String thumbnailsTag,String fileName) {
        // Collapses doubled slashes that appear when path segments are joined.
        String distPath = srcPath.replace("//", "/");
        boolean isMatch;
        // A path without any dot is treated as a folder, so the file name is appended and the
        // name's extension is checked instead.
        if (!distPath.contains(".")){
            distPath = String.format("%s%s", distPath,fileName);
            isMatch = SUPPORT_FORMAT.stream()
                    .anyMatch(format -> fileName.toLowerCase(Locale.ENGLISH).endsWith(format));
        } else {
            isMatch = SUPPORT_FORMAT.stream()
                    .anyMatch(format -> srcPath.toLowerCase(Locale.ENGLISH).endsWith(format));
        }
        if (!isMatch) {
            String msg_format = ResManager.loadKDString("仅支持上传图片文件类型：%s","ImageRestApiServiceImpl_4", "bos-nocode-service");
            String msg = String.format(msg_format,
                    StringUtils.join(SUPPORT_FORMAT.toArray()));
            throw new KDBizException(msg);
        }
        // Everything up to and including the last slash; the old file name is dropped.
        String prefixWithoutUuid = distPath.substring(0, distPath.lastIndexOf("/") + 1);
        // 文件的后缀名
        String ext = distPath.substring(StringUtils.lastIndexOf(distPath, "."));
        // 根据图片特征字符串重命名
        if (StringUtils.isNotBlank(thumbnailsTag)) {
            // Example: "/p/abc.png" with tag "s50" becomes "/p/abc_thumbnails_s50.png".
            String prefix = distPath.substring(0, StringUtils.lastIndexOf(distPath, "."));
            distPath = String.format("%s_thumbnails_%s%s", prefix, thumbnailsTag, ext);
        } else {
            // Example: "/p/photo.png" becomes "/p/" plus a new short UUID plus ".png", so each
            // upload gets a distinct name.
            distPath = prefixWithoutUuid + Uuid8.generateShortUuid() + ext;
        }
        return distPath;
    }

    public String getSpeSymbol(String fileFullName){
        // The check itself lives in AttachmentServiceHelper; this only logs the name and returns
        // what that helper finds.
        log.debug("kd.bos.nocode.restapi.service.sys.ImageRestApiServiceImpl.checkSpeSymbol fileName ---- "+fileFullName);
        return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
    }

    /**
     * Protected so a subclass can supply a different file service; every upload in this class goes
     * through it.
     */
    protected FileService getFileService() {
        return FileServiceFactory.getImageFileService();
    }

    private long getModelTimeCost(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Builds one extra FileItem per parameter map in list order, each from a fresh stream over the
     * same source bytes.
     */
    private List<FileItem> createThumbnails (final FileItem srcPic, final List<Map<String,Object>> thumbnailParams, final byte[] srcPicBytes) throws IOException {
        final List<FileItem> fileItems = new ArrayList<FileItem>(10);
        for (int i = 0; i < thumbnailParams.size(); i++) {
            final ByteArrayInputStream bis = new ByteArrayInputStream(srcPicBytes);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // 获取参数（tag为缩小后的图片在最终文件名中的标识，scale）
            Map<String, Object> thumbnailsParam = thumbnailParams.get(i);
            String thumbTag = (String)thumbnailsParam.get(THUMBNAILS_TAG);
            // A tag is required because it is the only part that tells thumbnail file names apart.
            if (StringUtils.isBlank(thumbTag)) {
                throw new IllegalArgumentException("params error: thumbnails tag is blank");
            }
            String scale = (String)thumbnailsParam.get(THUMBNAILS_SCALE);
            // Width and height are used only when no numeric scale is given.
            Integer width = (Integer)thumbnailsParam.get("width");
            Integer height = (Integer)thumbnailsParam.get("height");
            // Always 0.0 here, so the rotate branch in the small-image method is never reached
            // from this caller.
            double rotateDegree = 0.0;
            // The stream is fresh, so available() is the full byte count; above 5 MiB the AWT path
            // is used.
            if (bis.available() > 5 * FILE_FACTOR) {
                createThumbnailsForBigImage(bos, width, height, Double.parseDouble(scale), srcPicBytes);
            } else {
                createThumbnailsForSmallImage(bis, bos, scale, width, height, rotateDegree);
            }
            String tmpUrl = processPathString(srcPic.getPath(), thumbTag,srcPic.getFileName());
            fileItems.add(createFileItem(srcPic.getFileName(), tmpUrl, new ByteArrayInputStream(bos.toByteArray())));
        }
        return fileItems;
    }

    /**
     * Scale wins over width and height; example: scale "0.5" on 800x600 asks ImageUtils for half
     * size.
     */
    private void createThumbnailsForSmallImage(final ByteArrayInputStream bis, final ByteArrayOutputStream bos,
                                               final String scale, final Integer width, final Integer height, final double rotateDegree) throws IOException {
        if(StringUtils.isNotBlank(scale) && NumberUtils.isNumber(scale)) {
            if(rotateDegree > 1) {
                ImageUtils.rotateAndscale(bis, bos, rotateDegree, Double.parseDouble(scale));
            } else {
                ImageUtils.scale(bis, bos, Double.parseDouble(scale));
            }

        } else if(width != null && height != null) {
            ImageUtils.scale(bis, bos, width.intValue(), height.intValue());
        } else {
            // Reached when the scale is missing or non-numeric and width or height is absent.
            throw new IllegalArgumentException("params error: thumbnails scale is Illegal");
        }
    }

    /**
     * Decodes through ImageIcon and redraws with AWT, always writing PNG regardless of the source
     * format.
     */
    private void createThumbnailsForBigImage(final OutputStream out, Integer widthDist, Integer heightDist, final Double rate,
                                             final byte[] srcPicBytes) throws IOException {
        int srcWidth = 0;
        int srcHeight = 0;
        Graphics graphics = null;
        try {
            final ImageIcon imageIcon = new ImageIcon(srcPicBytes);
            final Image srcImage = imageIcon.getImage();
            srcWidth = imageIcon.getIconWidth();
            srcHeight = imageIcon.getIconHeight();
            // Zero or -1 dimensions leave the output empty and return; the finally block still
            // closes the stream.
            if (srcWidth == 0 || srcHeight == 0 || srcWidth == -1 || srcHeight == -1) {
                return;
            }
            // A positive rate overrides the given size; example: 4000x3000 at 0.5 gives 2000x1500,
            // truncated to int.
            if(rate != null && rate > 0.0) {
                widthDist = (int)(srcWidth * rate);
                heightDist = (int)(srcHeight * rate);
            }
            // TYPE_INT_RGB has no alpha channel, so transparent areas are flattened.
            final BufferedImage bufferedImage = new BufferedImage(widthDist, heightDist, BufferedImage.TYPE_INT_RGB);
            graphics = bufferedImage.getGraphics();
            graphics.drawImage(srcImage, 0, 0, widthDist, heightDist, null);
            ImageIO.write(bufferedImage, "png", out);
            srcImage.flush();
            bufferedImage.flush();
        } finally {
            if (graphics != null) {
                graphics.dispose();
            }
            // Closing is harmless here since the caller passes a ByteArrayOutputStream and reads
            // it afterwards.
            out.close();
        }
    }

    /**
     * Thumbnails are marked as picture-field files, unlike the plain FileItem used for the
     * original.
     */
    private FileItem createFileItem(final String fileName, final String path, final InputStream in) {
        final FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(FileSource.PICTURE_FIELD);
        return fileItemExt;
    }

    private void aiPicGenerate(String imageBase64, List<String> urls){
        long picStartTime = System.currentTimeMillis();
        // Counts down once per task; each task decrements in its finally block, so await returns
        // even when a call fails.
        CountDownLatch latch  = new CountDownLatch(2);
        String tenantId = RequestContext.get().getTenantId();
        log.info("开始上传ai图片_tenantId"+tenantId);
        // 需要上传用户空间，用账号id 和 用户id 都行
        String accountId = RequestContext.get().getAccountId();
        log.info("开始上传ai图片_accountId"+accountId);


        //同步生成2张图，并汇总到urls中
        Map<Integer,String> sortedMap = new ConcurrentHashMap<>();
        //调用腾讯变形头像功能
        ThreadPools.executeOnce("make-tencent-avatar", ()->{
            try{
                log.info("开始调用腾讯百变头像功能");
                String style;
                // The lock guards the remove-and-refill sequence because both this class's
                // requests and pool threads share the static list.
                synchronized (avatarLists) {
                    int index = ThreadLocalRandom.current().nextInt(avatarLists.size());
                    style = avatarLists.remove(index);
                    if(avatarLists.isEmpty() || avatarLists == null || avatarLists.size()==0){
                        avatarLists.add("commerce");
                        avatarLists.add("cartoon");
                        avatarLists.add("comic");
                    }
                }
                //调用变形头像功能
                String base64image = ImageStyleConvertUtil.GenerateAvatar(imageBase64, style);


                log.info("调用腾讯百变头像结果:" + base64image);

                // The conversion result is expected to be raw base64 without a prefix; decoding
                // errors land in the catch and drop this image.
                byte[] decodedBytes = Base64.getDecoder().decode(base64image);
                FileItem item = new FileItem("image.png", "image.png", new ByteArrayInputStream(decodedBytes));
                String url = uploadAiPic(item, tenantId, accountId);
                //将url放到顺序urls中
                sortedMap.put(2,url);

            }catch (Exception ex){
                ex.printStackTrace();
                log.info("调用腾讯百变头像异常："+ex.getMessage());
            }finally {
                log.info("调用腾讯百变头像功能结束");
                latch.countDown();
            }
        });

        //调用腾讯风格化功能
        ThreadPools.executeOnce("make-tencent-imgstyleconvert", ()->{
            try{
                log.info("开始调用腾讯风格化功能");
                // Picks a random style code without locking, since the list is never modified.
                int index = ThreadLocalRandom.current().nextInt(img2imgLists.size());

                String base64image = ImageStyleConvertUtil.ImageToImage(imageBase64,img2imgLists.get(index));
                log.info("调用腾讯风格化成功");


                byte[] decodedBytes = Base64.getDecoder().decode(base64image);
                FileItem item = new FileItem("image.png", "image.png", new ByteArrayInputStream(decodedBytes));
                String url = uploadAiPic(item, tenantId, accountId);
                //将url放到顺序urls中
                sortedMap.put(1,url);
            }catch (Exception ex){
                ex.printStackTrace();
                log.info("调用腾讯风格化异常："+ex.getMessage());
            }finally {
                log.info("调用腾讯风格化功能结束");
                latch.countDown();
            }
        });

        try {
            // Blocks the request thread until both tasks finish; there is no timeout.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        finally {
            // Missing keys mean that task failed, so the list may hold zero, one or two URLs, in
            // key order.
            if(sortedMap.containsKey(1))   urls.add(sortedMap.get(1));
            if(sortedMap.containsKey(2))   urls.add(sortedMap.get(2));
            long end = System.currentTimeMillis();
            // Whole seconds, truncated by integer division.
            long timeDiff = (end - picStartTime) / 1000;
            log.info("生成图片共耗时:"+timeDiff+"s");
        }
    }
    /**
     * Builds the same "/<tenant>/<account>/<yyyyMM>/nocode/<path>" layout as uploads, starting
     * from the fixed name "image.png".
     */
    private String uploadAiPic(FileItem item,String tenantId,String accountId){
        log.info("开始上传ai图片");
        String fileName = item.getFileName();
        String path = item.getPath();
        log.info("开始上传ai图片_path"+path);
        log.info("开始上传ai图片_accountId"+accountId);
        // Tenant and account ids are captured on the request thread and passed in, because this
        // runs on pool threads.
        path = dealPath(path);
        log.info("开始上传ai图片_path2"+path);
        String dateStr = getDateStr();
        path = String.format(ImageRestApiServiceImpl.FMT_IMAGE, tenantId, accountId,dateStr, path);
        // Reuses the decoded-bytes stream from the incoming item under the new path.
        item = new FileItem(fileName, path, item.getInputStream());
        log.info("开始上传ai图片的路径"+path);
        // 图片不进行增量文件处理
        item.setCreateNewFileWhenExists(true);


        //上传文件
        String url = getFileService().upload(item);
        log.info("a图片上传后的url是："+url);
        return url;
    }

}
