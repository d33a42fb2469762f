/*
 * Handles app import requests whose url contains "/app_import". It first checks that the user may
 * create apps in the no-code environment, then reads the "file" value from the first data item.
 * When "pre" is "true", it opens that attachment as a zip and returns a preview of its
 * config.json. Otherwise it passes the whole request to AppServiceHelper.importAppFromZip and
 * returns the new app id under "appId" in the result's extra map. A missing file, a missing
 * config.json and any read failure all raise the same localized RestApiException.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;

public class AppImportServiceImpl implements SaveRestApiService {

    /**
     * Matched with find, so any url containing this text is accepted, e.g. "/api/app_import/x".
     */
    private final static String REGEX = "/app_import";

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    private static final Log logger = LogFactory.getLog(AppImportServiceImpl.class);

    @Override
    public boolean match(String url) {
        return PATTERN.matcher(url).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute( RestApiSaveParam param) {
        long begin = System.currentTimeMillis();
        // The permission check runs before anything else, so a user without create rights never
        // reaches the file service.
        boolean createInNoCode = NoCodePermHelper.checkUserAppCreateInNoCode();
        if(!createInNoCode) {
            throw new RestApiException(ResManager.loadKDString("您没有权限创建应用。", "AppImportServiceImpl_0",
                    "bos-nocode-service", new Object[0]));
        }
        // Only the first item of the data list is read; an empty list makes get(0) throw before
        // any validation.
        Map<String, Object> queryParam = param.getDataList().get(0);
        Object file = queryParam.get("file");
        if (file == null || StringUtil.isEmpty(file.toString())) {
            logger.debug("文件路径不可为空");
            throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入。", "AppImportServiceImpl_1",  "bos-nocode-service", new Object[0]));
        }else {
            // The value is cast to String. Only the exact text "true" selects preview; a missing
            // key defaults to "false" and runs the real import.
            String pre = (String) queryParam.getOrDefault("pre", "false");
            RestApiSaveResult result = new RestApiSaveResult();
            if("true".equals(pre)) {
                preImportApp(file.toString(), result);
            }else {
                // The whole param goes to the helper, not just the file path, so the helper reads
                // the request itself.
                String appId = AppServiceHelper.importAppFromZip(param);
                result.setExtra(Maps.of("appId", appId));
            }
            RestApiResponse<RestApiSaveResult> response  = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, begin, System.currentTimeMillis());
        }
    }

    /**
     * Reads config.json from the uploaded zip and returns the app's basic info for preview.
     */
    private void preImportApp(String filePath, RestApiSaveResult result) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Both streams are closed by try-with-resources, in reverse order, even when the scan
        // below throws.
        try (InputStream stream = fileService.getInputStream(filePath);
             ZipInputStream zipInputStream = new ZipInputStream(stream)) {
            ZipEntry zipEntry;
            JSONObject config = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Only a non-directory entry named exactly "config.json" at the zip root matches;
                // "app/config.json" is skipped. Every entry is scanned, so if the name repeats,
                // the last match wins.
                if (!zipEntry.isDirectory() && "config.json".equals(zipEntry.getName())) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // ZipInputStream.read stops at the end of the current entry, so the buffer
                        // collects only config.json's bytes, which are then decoded as UTF-8.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }
                        config = JSONObject.parseObject(baos.toString("UTF-8"));
                    }
                }
            }
            if(config == null) {
                throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入。", "AppImportServiceImpl_1",  "bos-nocode-service", new Object[0]));
            }
            Map<String, Object> extra = new HashMap<>();
            String appName = config.getString("appName");
            extra.put("name", appName);
            String description = config.getString("description");
            extra.put("description", description);
            String image = config.getString("image");
            extra.put("image", image);
            // withData is true whenever the "datas" key exists, even when its value is null.
            boolean hasBak = config.containsKey("datas");
            extra.put("withData", hasBak);
            result.setExtra(extra);
        } catch (Exception e) {
            logger.warn(e);
            throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入。", "AppImportServiceImpl_1",  "bos-nocode-service", new Object[0]));
        }
    }
}
