/*
 * Serves any request path containing /app_export by exporting one app as a zip, with or without
 * its data. The dispatcher calls match with the path and then execute. execute reads appId and
 * withData from the query string, rejects an empty appId, and checks manage permission unless the
 * id is a template app. It then hands off to AppServiceHelper.exportAppToZip and rewraps any
 * failure as a RestApiException.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * 应用导出执行器
 */
public class AppExportServiceImpl implements DirectRestApiService {
    private final static String REGEX = "/app_export";
    private final static Log log = LogFactory.getLog(AppExportServiceImpl.class);

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public boolean match(String path) {
        // find succeeds on a match anywhere in the path, so /v1/app_export/run also matches; it is
        // not a whole-path match.
        return PATTERN.matcher(path).find();
    }

    @Override
    public void execute(RestApiParam<?> param) {
        exportApp(param);
    }

    /**
     * 导出应用的逻辑
     *
     * @param param
     */
    private void exportApp(RestApiParam<?> param) {
        String id = param.getRequest().getHttpQueryString().getOrDefault("appId", "");
        // A missing parameter means true, but any value other than a case-insensitive "true"
        // parses to false, so withData=yes exports without data.
        String withData = param.getRequest().getHttpQueryString().getOrDefault("withData", "true");
        if (StringUtils.isEmpty(id)) {
            throw new RestApiException(ResManager.loadKDString("appId 不能为空。", "AppExportServiceImpl_0", "bos-nocode-service", new Object[0]));
        }
        // 模板应用不做权限拦截
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(id)) {
            NoCodePermHelper.verifyManage(id);
        }

        try {
            AppServiceHelper.exportAppToZip(id, Boolean.parseBoolean(withData));
        } catch (Exception e) {
            // The cause is kept as an argument, but the client only gets its message under the
            // generic error code.
            log.warn(e);
            throw new RestApiException(RestApiErrorCode.ERROR, e.getMessage(), new Object[]{e});
        }
    }
}
