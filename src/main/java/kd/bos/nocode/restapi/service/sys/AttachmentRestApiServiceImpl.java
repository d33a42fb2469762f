/*
 * Handles the attachment REST call, which supports only uploads. execute wraps the request bytes
 * in a FileItem, and upload checks the name, the extension and the type detected from the content
 * before doSave stores the stream. Storage goes either to the temp-file cache, which returns a
 * full URL that expires, or to the attachment file service under a path from getNewFilePath and
 * generateAttPath. Designer requests also save a bd_attachment record, and each successful save is
 * logged as a FileRecord. Allowed and forbidden extensions are read from the attachment settings
 * service on every check, so changes there apply to the next upload.
 */
package kd.bos.nocode.restapi.service.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.nocode.restapi.api.AttachmentRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiAttachmentParam;
import kd.bos.nocode.restapi.api.result.RestApiAttachmentResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.AttachmentAction;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.AttachExceptionHandler;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;

public class AttachmentRestApiServiceImpl implements AttachmentRestApiService {
    private static final Log log = LogFactory.getLog(AttachmentRestApiServiceImpl.class);
    /**
     * 附件默认路径
     */
    public static final String DEFAULT_ROOT_PATH = "/";

    /**
     * 附件上传时间2小时
     */
    public static final int UPLOAD_FILE_TIMEOUT = 7200;

    /**
     * 文件名最小长度：fileName.fileExtension，范围是1.1。
     */
    public static final int FILENAME_SPLIT_LENGTH = 2;

    /**
     * 上传文件限制后缀名列表初始容量
     */
    public static final int FORBIDDEN_FILE_TYPE_LIST_SIZE = 10;

    /**
     * Converts megabytes to bytes for getMaxSize: 1024 * 1024 = 1048576.
     */
    public static final int FILE_FACTOR = 1024 * 1024;
    /**
     * 附件URL生成公式，分别为租户代码、账套ID、月份、UUID、附件名称
     */
    public static final String FMT_IMAGE = "/%s/%s/%s/nocode/%s/%s";


    @Override
    public RestApiServiceData<RestApiAttachmentResult> execute(RestApiAttachmentParam param) {
        // The action is compared ignoring case; any other action falls through to the exception
        // below.
        if (AttachmentAction.UPLOAD.getCode().equalsIgnoreCase(param.getAction())) {
            FileItem fileItem = new FileItem(param.getFilename(), param.getFilename(), new ByteArrayInputStream(param.getFileData()));
            // A random path is preset only for permanent storage when URL-based upload is off.
            // saveFile still replaces it when path encryption is on or when the path has no slash.
            if (!param.isTempStorage() && !FileUploadUrlUtil.isFileUploadWithUrl()) {
                fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
            }
            return upload(fileItem, param);
        }
        throw new RestApiException(ResManager.loadKDString("不支持的附件操作。", "AttachmentRestApiServiceImpl_0", "bos-nocode-service", new Object[0]));
    }

    private RestApiServiceData<RestApiAttachmentResult> upload(FileItem fileItem, RestApiAttachmentParam param) {
        long startTime = System.currentTimeMillis();
        RestApiAttachmentResult result = new RestApiAttachmentResult();
        RestApiResponse<RestApiAttachmentResult> response = new RestApiResponse<>();
        response.setData(result);
        fileItem.setAppId(param.getAppNumber());
        fileItem.setFId(param.getFormId());
        String fileName = fileItem.getFileName();
        // A name with no dot, such as "readme", is rejected before the stream is read.
        if (!fileName.contains(".")) {
            String errMsg = fileName + ResManager.loadKDString("文件无后缀名，不支持上传。", "AttachmentRestApiServiceImpl_1",
                    "bos-nocode-service", new Object[0]);
            throw new RestApiException(errMsg);
        }
        String speSymbol = AttachmentServiceHelper.checkSpeSymbol(fileName);
        if (StringUtils.isNotBlank(speSymbol)) {
            throw new RestApiException(ResManager.loadKDString("文件名不能包含下列任何字符：", "AttachmentRestApiServiceImpl_2", "bos-nocode-service", new Object[0]) + speSymbol);
        }

        // 保存
        try (InputStream is = fileItem.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(is)) {
            // The size is used only for the debug log.
            int size = bis.available();
            log.debug("upload InputStream.available() " + size);
            // The type check runs before doSave, so a rejected file is never stored or logged.
            assertNotForbidden(fileName, bis);
            doSave(fileItem, param, response, fileName, bis);
            return RestApiServiceData.ofTrue(response, getModelTimeCost(startTime));
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        }
    }

    private void doSave(FileItem fileItem, RestApiAttachmentParam param, RestApiResponse<RestApiAttachmentResult> response, String fileName, BufferedInputStream bis) {
        try {
            String url;
            if (param.isTempStorage()) {
                url = saveTempFile(fileItem, bis);
            } else {
                url = saveFile(fileItem, bis);
            }

            // getJSONObject turns the single FileItem into a JSON object, and createNewAttachments
            // takes the record name from its fileName entry.
            if (param.isDesigner()) {
                List<Object> list = new ArrayList<>();
                list.add(fileItem);
                JSONArray jsonArray = new JSONArray(list);
                createNewAttachments(jsonArray, url);
            }

            response.getData().setFilename(fileName);
            response.getData().setUrl(url);

            // The record stores the stored URL with the current user and the current time.
            FileRecord fileRecord = new FileRecord();
            fileRecord.setUrl(url);
            fileRecord.setType("1");
            fileRecord.setUserId(RequestContext.get().getCurrUserId());
            fileRecord.setCreateTime(DateTimeUtils.getNow());
            FileRecordUtil.doLog(Collections.singletonList(fileRecord));
        } catch (Exception e) {
            // A KDException goes to AttachExceptionHandler first; if the handler returns, it is
            // still wrapped like any other failure.
            if (e instanceof KDException) {
                AttachExceptionHandler.dealException((KDException) e);
            }
            log.debug(e.getMessage(), e);
            throw new RestApiException(e.getMessage());
        } finally {
            // The item is closed whether the save succeeded or failed.
            fileItem.close();
        }
    }

    private String saveFile(FileItem fileItem, BufferedInputStream bis) throws IOException {
        int size = bis.available();
        String path = getNewFilePath(fileItem.getPath(), fileItem.getFileName());
        try {
            // If dealPath throws a KDException and the handler returns, the path from
            // getNewFilePath is kept.
            path = FilePathUtil.dealPath(path, "attach");
        } catch (KDException e) {
            AttachExceptionHandler.dealException(e);
        }
        fileItem = new FileItem(fileItem.getFileName(), path, bis);
        // A plus sign in the path becomes an underscore, for example /a/b+c.txt becomes
        // /a/b_c.txt, and the item is rebuilt around the same stream. Only the path changes; the
        // file name keeps the plus.
        if (path.contains("+")) {
            path = path.replace('+', '_');
            fileItem = new FileItem(fileItem.getFileName(), path, bis);
        }

        log.debug("before FileService.upload InputStream.available() " + size);
        log.debug("fileservice.ext.impl.classname is " + System.getProperty("fileservice.ext.impl.classname"));
        log.debug("check.file.security is " + System.getProperty("check.file.security", "false"));

        // The value returned by the file service becomes the attachment URL in the response and in
        // the file record.
        return getFileService().upload(fileItem);
    }

    private String saveTempFile(FileItem fileItem, BufferedInputStream bis) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        log.debug("before cache.saveAsUrl InputStream.available() " + bis.available());
        log.debug("TempFileExtension.impl.classname is " + System.getProperty("TempFileExtension.impl.classname", ""));
        log.debug("check.file.security is " + System.getProperty("check.file.security", "false"));
        int timeout = AttachmentRestApiServiceImpl.UPLOAD_FILE_TIMEOUT;
        String tempUrl = cache.saveAsUrl(fileItem.getFileName(), bis, timeout);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 校验文件类型是否禁止上传，禁止时抛出异常。
     */
    private void assertNotForbidden(String fileName, BufferedInputStream bis) throws IOException {
        // The name is checked twice: first by its own extension, then by the real name that
        // FileTypeUtil derives from the content. This catches a forbidden file renamed to an
        // allowed extension.
        assertFileTypeValid(fileName);

        String[] splits = fileName.trim().split("\\.");
        // A name that splits into fewer than two parts, such as "a." (split gives ["a"]), skips
        // the content check.
        if (splits.length < FILENAME_SPLIT_LENGTH) {
            return;
        }

        fileName = FileTypeUtil.getFileRealName(fileName, bis);
        // When getFileRealName reports "errorfile.errorfile", the upload is refused as an illegal
        // file.
        if ("errorfile.errorfile".equals(fileName)) {
            throw new RestApiException(ResManager.loadKDString("禁止上传非法文件。", "AttachmentRestApiServiceImpl_3", "bos-nocode-service", new Object[0]));
        }

        assertFileTypeValid(fileName);
    }

    /**
     * 文件类型是否允许上传
     */
    @SuppressWarnings("unchecked")
    private void assertFileTypeValid(String fileName) {
        // If the settings call does not return a Map, both lists stay empty and every extension is
        // allowed.
        List<String> forbiddenTypeList = new ArrayList<>(FORBIDDEN_FILE_TYPE_LIST_SIZE);
        List<String> whiteTypeList = new ArrayList<>();
        Object setting = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttSetting");
        if (setting instanceof Map) {
            forbiddenTypeList = (List<String>) ((Map<String, Object>) setting).get("forbidfiletype");
            whiteTypeList = (((Map<String, Object>) setting).get("whitelist") == null ? new ArrayList<String>() :
                    (List<String>) ((Map<String, Object>) setting).get("whitelist"));
        }

        String[] splits = fileName.trim().split("\\.");

        if (splits.length < FILENAME_SPLIT_LENGTH) {
            return;
        }

        // The extension is the last dot-separated part, so "report.tar.gz" gives "gz".
        String fileType = splits[splits.length - 1];

        // A forbidden listing always wins. Otherwise an empty whitelist allows everything, and a
        // non-empty one must contain the extension, ignoring case. For example, with forbidden
        // [exe] and whitelist [pdf], "a.PDF" passes, while "a.doc" and "a.exe" are rejected.
        long occurCounts = forbiddenTypeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count();
        boolean enableUpLoad = false;
        if (occurCounts == 0) {
            if (whiteTypeList.isEmpty()) {
                enableUpLoad = true;
            } else {
                enableUpLoad = whiteTypeList.stream().anyMatch(s -> s.equalsIgnoreCase(fileType));
            }
        }
        if (enableUpLoad) {
            return;
        }

        throw new RestApiException(ResManager.loadKDString("不允许上传该文件类型：", "AttachmentRestApiServiceImpl_4", "bos-nocode-service", new Object[0]) + fileType + "");
    }

    public static long getMaxSize() {
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache",
                new Object[]{"maxuploadsize"});
        // A null or "0" system parameter means no system limit, so only the file service maximum
        // applies.
        if (sizeMb == null || "0".equals(sizeMb.toString())) {
            return getFileService().maxUploadSize();
        }
        // The parameter is in megabytes: 5 gives 5 * 1048576 = 5242880 bytes, capped at the file
        // service maximum.
        long size = Long.parseLong(String.valueOf(sizeMb));
        return Math.min(size * FILE_FACTOR, getFileService().maxUploadSize());
    }

    protected static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    private String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        String isEncrptyPathMethodName = "isEncrptyPath";
        String attachServiceName = IAttachmentService.class.getSimpleName();
        Object isEncryptPath = DispatchServiceHelper.invokeBOSService(attachServiceName, isEncrptyPathMethodName);
        // A null reply becomes the string "null" and parses to false, so encryption is treated as
        // off.
        boolean encryptPath = Boolean.parseBoolean(String.valueOf(isEncryptPath));
        // A null path, or one without a slash, is replaced by a generated path. With encryption
        // on, the given path is always discarded for a fresh generated one.
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        if (!encryptPath) {
            return selfPath;
        }
        return generateAttPath(fileName);
    }

    /**
     * 设置附件存储路径：<p>
     *
     * <pre>
     * {rootPath}/{tenantCode}/{accountId}/{month}/nocode/{uuid}/{fileName}
     * </pre>
     *
     * @param fileName : 附件名称
     * @return 附件存储路径
     */
    private String generateAttPath(String fileName) {
        // The root is normalised to a leading slash and no trailing slash: "data/" becomes
        // "/data", and the default "/" becomes "". The format's own leading slash then joins the
        // two.
        String rootPath = System.getProperty("attachment.rootpath", DEFAULT_ROOT_PATH);
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        // The 32-character dashless UUID gives each upload its own folder, so files with the same
        // name do not collide.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + String.format(FMT_IMAGE, rc.getTenantCode(), rc.getAccountId(), getMonthStr(), uuid, fileName);
    }

    /**
     * Returns the current year and month as six digits in the default time zone, which groups
     * stored files by month.
     */
    static String getMonthStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }


    /**
     * Elapsed milliseconds since the upload began, reported with the result.
     */
    private long getModelTimeCost(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Creates one bd_attachment record per array element. IDs are allocated in one batch of the
     * array's size, every record gets the same url and status 0, and all are saved in a single
     * call. The IDs are returned in element order.
     */
    public long[] createNewAttachments(JSONArray defAttaches, String url) {
        ArrayList<DynamicObject> allAttObjs = new ArrayList<>();
        Date now = new Date();

        long[] ids = ORM.create().genLongIds("bd_attachment", defAttaches.size());
        for (int i = 0; i < defAttaches.size(); i++) {
            JSONObject attachment = defAttaches.getJSONObject(i);
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attObj.set("id", ids[i]);
            String fileName = (String) attachment.get("fileName");
            attObj.set("name", fileName);
            attObj.set("uid", UUID.randomUUID().toString());
            attObj.set("url", url);
            attObj.set("status", 0);
            allAttObjs.add(attObj);
        }
        DynamicObject[] attArrays = allAttObjs.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(attArrays);
        return ids;
    }
}
