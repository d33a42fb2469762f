/*
 * Creates and revokes shares for the save and revoke paths, dispatching on the action captured
 * from the full request URL. save reads fields from the request body and builds a NoCodeShare. Its
 * expiry is the request time plus a Base64-encoded duration, defaulting to one day, and its
 * context JSON carries the form and edit settings. save hands the NoCodeShare to
 * NoCodeShareSerivce to get the share URL, then stores a bos_nocode_share record linking that
 * URL's share id to the app. revoke ends a share by setting the linked bos_svc_share expiry to the
 * current time, which the list query then reports as invalid.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.share.NoCodeShare;
import kd.bos.share.service.NoCodeShareSerivce;

import org.apache.commons.lang3.time.FastDateFormat;

public class ShareServiceSaveImpl implements SaveRestApiService {

    private static final Log logger = LogFactory.getLog(ShareServiceSaveImpl.class);

    private static final String REGEX = "/share/(save|revoke)(/(\\d+))?";

    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, used as the expiry offset when no
     * validTime is sent.
     */
    private static final long DEFAULT_INVALID_TIME = 24 * 60 * 60 * 1000L;

    /**
     * FastDateFormat is thread-safe, so this one shared instance serves all requests.
     */
    private static final FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        String url = param.getRequest().getFullRequestUrl();
        Matcher matcher = PATTERN.matcher(url);

        String action = null;
        if (matcher.find()) {
            action = matcher.group(1);
        }

        assert action != null;

        switch (action) {
            case "save":
                return save(param);
            case "revoke":
                // For revoke, the trailing digits are the bos_nocode_share record id. Group 3 is
                // null when they are missing, and revoke rejects that as an empty id.
                String id = matcher.group(3);
                return revoke(id);
            default:
                throw new RestApiException("unknown request");
        }
    }

    private RestApiServiceData revoke(String id) {
        long start = System.currentTimeMillis();
        if (StringUtil.isEmpty(id)) {
            throw new RestApiException("invalid id");
        }
        DynamicObject share = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_share");
        if (share == null) {
            throw new RestApiException("invalid record");
        }
        // The share record only holds the id of its bos_svc_share record, and the expiry lives on
        // that linked record.
        Object shareid = share.getLong("shareid");
        DynamicObject r = BusinessDataServiceHelper.loadSingle(shareid, "bos_svc_share");
        if (r != null) {
            // Revocation only moves expiretime to now and deletes nothing. A missing linked record
            // is ignored, and success is still returned.
            r.set("expiretime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{r});
        }
        return RestApiServiceData.ofTrue(new RestApiResponse(),System.currentTimeMillis()-start);
    }

    private RestApiServiceData<RestApiQuerySingleResult> save(RestApiSaveParam param) {
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        String url = (String) ((Map<Object, Object>) param.getRequest().getData()).get("url");

        long start = System.currentTimeMillis();

        // A request for the OCR image viewer URL reuses the first share already stored under that
        // exact path instead of creating a new one. The reply carries the stored validTime and
        // shareid rather than a full share URL.
        if(url != null && url.contains("/nocode/ocr_meta/showImage")){
            DynamicObject[] dys = BusinessDataServiceHelper.load("bos_nocode_share","shareid, validTime",new QFilter[]{new QFilter("url","=","/nocode/ocr_meta/showImage")});
            if(dys.length>0){
                HashMap<String, Object> row = new HashMap<>();
                row.put("url", "/nocode/ocr_meta/showImage");
                row.put("validTime",dys[0].get("validTime"));
                row.put("shareid",dys[0].get("shareid") );
                RestApiQuerySingleResult result = new RestApiQuerySingleResult();
                result.setRow(row);
                result.setTotalCount(1);
                response.setData(result);
                return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
            }
        }

        String title = (String) ((Map<Object, Object>) param.getRequest().getData()).get("title");
        String time = (String) ((Map<Object, Object>) param.getRequest().getData()).get("validTime");
        String appId = (String) ((Map<Object, Object>) param.getRequest().getData()).get("appId");
        String formId = (String) ((Map<Object, Object>) param.getRequest().getData()).get("formId");
        String type = (String) ((Map<Object, Object>) param.getRequest().getData()).get("type");
        String mode = (String) ((Map<Object, Object>) param.getRequest().getData()).get("inputMode");

        // This check runs after the OCR branch; an empty url returns a DATA_INVALID failure
        // without creating anything.
        if (StringUtil.isEmpty(url)) {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), "url can not be null", response, 0L);
        }
        long validTime = 0;
        try {
            // time is Base64 text that must decode to a decimal millisecond duration, so decoded
            // text "3600000" gives an expiry one hour after start. Invalid Base64 or a non-number
            // falls into the catch and is returned as a DATA_INVALID failure carrying the
            // exception message.
            if (!StringUtil.isEmpty(time)) {
                // 有效时长(毫秒), 自分享时起
                validTime = start + Long.parseLong(new String(Base64.getDecoder().decode(time)));
            }
        } catch (Exception e) {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), e.getMessage(), response, 0L);
        }
        // Without a validTime the share expires one day after start; for example, start 1,000
        // gives 86,401,000.
        if (validTime == 0) {
            validTime = start + DEFAULT_INVALID_TIME;
        }
        NoCodeShare config = new NoCodeShare();
        config.setShareTime(start);
        config.setExpireTime(validTime);
        config.setUrl(url);

        String validType = (String) ((Map<Object, Object>) param.getRequest().getData()).get("validType");

        String editType = (String) ((Map<Object, Object>) param.getRequest().getData()).get("editType");
        Object viewEdit = ((Map<Object, Object>) param.getRequest().getData()).get("viewEdit");
        JSONObject context = new JSONObject();
        context.put("title", title);
        context.put("appId", appId);
        context.put("formId", formId);
        context.put("type", type);
        context.put("inputMode", mode);
        context.put("validType", validType);
        context.put("editType", editType);
        // inputLimit is copied into the context only when inputMode is "2".
        if ("2".equals(mode)) {
            context.put("inputLimit", ((Map<Object, Object>) param.getRequest().getData()).get("inputLimit"));
        }
        if ("hasEndDate".equals(editType)) { //如果是含有结束日期
            // Unlike validTime, editTimeLimit is decoded and stored as the raw number rather than
            // added to start. A missing value stores 0.
            String editTimeLimit = (String) ((Map<Object, Object>) param.getRequest().getData()).get("editTimeLimit");
            long inputValidTime = 0;
            try {
                if (!StringUtil.isEmpty(editTimeLimit)) {
                    inputValidTime = Long.parseLong(new String(Base64.getDecoder().decode(editTimeLimit)));
                }
            } catch (Exception e) {
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), e.getMessage(), response, 0L);
            }
            context.put("editTimeLimit", inputValidTime);
        }
        context.put("viewEdit", viewEdit);

        config.setContext(context.toJSONString());
        // The returned share string is both stored as the record's url and sent back to the
        // caller.
        String share = new NoCodeShareSerivce().share(config);

        String image = (String) ((Map<Object, Object>) param.getRequest().getData()).get("bgImage");
        String icon = (String) ((Map<Object, Object>) param.getRequest().getData()).get("icon");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share");
        dy.set("title", title);
        dy.set("image", image);
        dy.set("icon", icon);
        dy.set("appid", appId);
        // The share id is the text after the first "/share/" up to the first underscore, so
        // ".../share/123_x" stores "123". This is the value the list query joins to bos_svc_share
        // ids.
        dy.set("shareid", share.substring(share.indexOf("/share/") + "/share/".length()).split("_")[0]);
        // The creator is set to the current user's id.
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("url", share);
        SaveServiceHelper.save(new DynamicObject[]{dy});

        HashMap<String, Object> row = new HashMap<>();
        row.put("url", share);
        Date date = new Date(validTime);
        // The reply's validTime is the computed expiry instant formatted as yyyy-MM-dd HH:mm:ss,
        // not the encoded duration the request sent.
        row.put("validTime", FORMAT.format(date));

        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
    }

}
