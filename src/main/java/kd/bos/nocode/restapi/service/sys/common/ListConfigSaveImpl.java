/*
 * Saves or deletes per-user list configuration records in bos_nocode_list_config. getAction takes
 * the url text after "/list_config/", so "save" and "delete" select the operation. Each data item
 * must carry appid and formid and pass a view permission check. Records are keyed by appid, formid
 * and a user id derived from the "env" query parameter. Save loads or creates one record per item
 * and writes them all in one call; delete issues one delete per item as the loop runs.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ListConfigSaveImpl implements SaveRestApiService {

    /**
     * The trailing slash is optional, and getAction also splits the url on this pattern.
     */
    private final static String REGEX = "/list_config/?";

    private final static Pattern PATTERN = Pattern.compile(REGEX);

    private final static String BOS_NOCODE_LIST_CONFIG = "bos_nocode_list_config";

    private static final Log logger = LogFactory.getLog(ListConfigSaveImpl.class);

    private static final String USERID = "userid";

    @Override
    public boolean match(String url) {
        return PATTERN.matcher(url).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute( RestApiSaveParam param) {

        // For "/list_config/save" the split yields ["", "save"], giving "save".
        // "/list_config/save/x" yields "save/x" and falls to the unknown-request branch.
        String action = getAction(param);

        switch (action) {
            case "save":
                return save(param);
            case "delete":
                return delete(param);
            default: throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData<RestApiSaveResult> delete(RestApiSaveParam param) {
        long begin = System.currentTimeMillis();
        // Each item's delete runs before the next item is validated, so a missing appid in the
        // second item throws after the first item's delete call.
        for (Map<String, Object> dataItem : param.getDataList()) {
            ArrayList<QFilter> params = new ArrayList<>();
            String appid = (String) dataItem.get("appid");
            if(StringUtil.isEmpty(appid)){
                throw new RestApiException("appid can not be null");
            }
            String formid = (String) dataItem.get("formid");
            if (StringUtil.isEmpty(formid)) {
                throw new RestApiException("formid can not be null");
            }
            // Delete checks view permission by formid alone, while save uses the PassTemp variant
            // with both appid and formid.
            NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view,formid);
            QFilter f1 = new QFilter("appid", "=",appid);
            params.add(f1);
            QFilter f2 = new QFilter("formid", "=",formid);
            params.add(f2);
            String env = param.getRequest().getHttpQueryString().get("env");
            // Guava's checkState throws IllegalStateException here, not RestApiException. The same
            // env value is read again for every item.
            Preconditions.checkState(StringUtils.isNotBlank(env), ResManager.loadKDString("env不能为空。", "ListConfigSaveImpl_0", "bos-nocode-service", new Object[0]));
            // The user id comes from env rather than the data item, so one request always affects
            // a single user's records.
            long userId = ListConfigUtils.getDBUserIdByEnv(env);
            QFilter f3 = new QFilter(USERID, "=", userId);
            params.add(f3);
            DeleteServiceHelper.delete(BOS_NOCODE_LIST_CONFIG, params.toArray(new QFilter[0]));
        }
        return RestApiServiceData.ofTrue(null, begin, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiSaveResult> save( RestApiSaveParam param) {
        ArrayList<DynamicObject> ups = new ArrayList<>();
        long begin = System.currentTimeMillis();
        for (Map<String, Object> dataItem : param.getDataList()) {
            ArrayList<QFilter> params = new ArrayList<>();
            String appid = (String) dataItem.get("appid");
            if(StringUtil.isEmpty(appid)){
                throw new RestApiException("appid can not be null");
            }
            String formid = (String) dataItem.get("formid");
            if (StringUtil.isEmpty(formid)) {
                throw new RestApiException("formid can not be null");
            }
            NoCodePermHelper.verifyFuncPermPassTemp(FuncPermItemEnum.view, appid, formid);
            QFilter f1 = new QFilter("appid", "=", appid);
            params.add(f1);
            QFilter f2 = new QFilter("formid", "=", formid);
            params.add(f2);
            String env = param.getRequest().getHttpQueryString().get("env");
            Preconditions.checkState(StringUtils.isNotBlank(env), ResManager.loadKDString("env不能为空。", "ListConfigSaveImpl_0", "bos-nocode-service", new Object[0]));
            long userId = ListConfigUtils.getDBUserIdByEnv(env);
            QFilter f3 = new QFilter(USERID, "=", userId);
            params.add(f3);
            // The three filters pick at most the stored record for this app, form and user. Only
            // the four listed fields are loaded.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(BOS_NOCODE_LIST_CONFIG, "appid,formid,userid,config", params.toArray(new QFilter[0]));
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_LIST_CONFIG);
                data.set("appid", appid);
                data.set("formid", formid);
                data.set(USERID, userId);
            }
            // The stored config is the one sent in the item, empty when none is sent.
            data.set("config", Objects.toString(dataItem.get("config"), ""));
            // Records are only collected here. Nothing is written until every item has passed its
            // checks, so an invalid item saves nothing.
            ups.add(data);
        }

        // A failed save becomes an ofFalse result with the internal-error status and the exception
        // message. It passes the elapsed milliseconds, whereas ofTrue receives the begin and end
        // times.
        try {
            SaveServiceHelper.save(ups.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            logger.debug("save failed,data list :{}",param.getDataList());
            return RestApiServiceData.ofFalse(RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    e.getMessage(), new RestApiResponse(), System.currentTimeMillis() - begin);
        }
        return RestApiServiceData.ofTrue(new RestApiResponse(), begin, System.currentTimeMillis());
    }

    private String getAction( RestApiSaveParam param) {
        String url = param.getRequest().getUrl();
        String[] split = url.split(REGEX);
        // A url with nothing after the match, such as "/list_config/", leaves no action element
        // and is rejected here.
        if(split.length<2){
            throw new RestApiException("unknown request");
        }
        return split[1];
    }
}
