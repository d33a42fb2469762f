package kd.bos.nocode.utils;

import java.util.Collections;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import java.util.HashSet;
import java.util.Set;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current user's rights, answered from the stored rows: users may create apps
 * (bos_user.appcreator), app members and managers (perm_nocode_appuser), form rights
 * (perm_nocode_formperm); and the rights a share link gives (bos_svc_share).
 */
public class NoCodePermHelper {

    private static long currUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static boolean checkUserAppCreateInNoCode() {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", currUserId()),
                new QFilter("appcreator", "=", true)});
    }

    public static boolean checkUserAppManageInNoCode(long userId, String appId) {
        return QueryServiceHelper.exists("perm_nocode_appuser", new QFilter[]{new QFilter("appid", "=", appId),
                new QFilter("userid", "=", userId), new QFilter("manage", "=", true)});
    }

    public static void verifyManage(String appId) {
        if (!checkUserAppManageInNoCode(currUserId(), appId)) {
            throw new RestApiException(ResManager.loadKDString("您没有该应用的管理权限。", "NoCodePermHelper_0", "bos-nocode-service"));
        }
    }

    /**
     * manage: the user manages the app; use: the user manages it or is one of its members.
     */
    public static Map<String, Object> queryManagePerm(String appId) {
        Map<String, Object> perm = new HashMap<>();
        boolean manage = checkUserAppManageInNoCode(currUserId(), appId);
        perm.put("manage", manage);
        perm.put("use", manage || QueryServiceHelper.exists("perm_nocode_appuser", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("userid", "=", currUserId())}));
        return perm;
    }

    /**
     * A manager of the form's app has every right on it; other users the items granted to them.
     */
    public static boolean checkFuncPerm(FuncPermItemEnum item, String formId) {
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        if (appId != null && checkUserAppManageInNoCode(currUserId(), appId)) {
            return true;
        }
        return QueryServiceHelper.exists("perm_nocode_formperm", new QFilter[]{new QFilter("userid", "=", currUserId()),
                new QFilter("formid", "=", formId), new QFilter("permitem", "=", item.getNumber())});
    }

    public static void queryFuncPermItems(String formId, Map<String, Object> out) {
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            out.put(item.getNumber(), checkFuncPerm(item, formId));
        }
    }

    public static void verifyFuncPerm(FuncPermItemEnum item, String formId) {
        if (!checkFuncPerm(item, formId)) {
            throw new RestApiException(ResManager.loadKDString("您没有该表单的%s权限。", "NoCodePermHelper_1", "bos-nocode-service", item.getNumber()));
        }
    }

    /**
     * As verifyFuncPerm, but the forms of template apps pass.
     */
    public static void verifyFuncPermPassTemp(FuncPermItemEnum item, String appId, String formId) {
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            verifyFuncPerm(item, formId);
        }
    }

    /**
     * The rights on one record, keyed by item id: none on a record that does not exist.
     */
    public static Map<String, Boolean> checkAllDataPermInNoCode(String formId, long pk) {
        boolean exists = ORM.create().exists(formId, pk);
        Map<String, Boolean> perms = new HashMap<>();
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            perms.put(item.getId(), exists && checkFuncPerm(item, formId));
        }
        return perms;
    }

    /**
     * The bos_svc_share row of a share id "<id>_<suffix>" or "<id>" while it is valid (state "0",
     * not expired); null otherwise.
     */
    private static DynamicObject loadValidShare(String shareId) {
        if (shareId == null || shareId.isEmpty()) {
            return null;
        }
        String id = shareId.split("_")[0];
        if (!id.matches("\\d+")) {
            return null;
        }
        DynamicObject share = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "bos_svc_share");
        if (share == null || !"0".equals(share.getString("state")) || share.getDate("expiretime") == null
                || !share.getDate("expiretime").after(new Date())) {
            return null;
        }
        return share;
    }

    /**
     * The parsed context of a valid share; null when the share is unknown or no longer valid.
     */
    public static Map<String, Object> getShareConfig(String shareId) {
        DynamicObject share = loadValidShare(shareId);
        if (share == null) {
            return null;
        }
        String context = share.getString("context");
        return context == null || context.isEmpty() ? new HashMap<>() : new HashMap<>(JSON.parseObject(context));
    }

    public static boolean isShare(String appId, String formId, String shareId) {
        Map<String, Object> config = getShareConfig(shareId);
        return config != null && Objects.equals(appId, config.get("appId")) && Objects.equals(formId, config.get("formId"));
    }

    private static Object getShareValue(String shareId, String key) {
        Map<String, Object> config = getShareConfig(shareId);
        return config == null ? null : config.get(key);
    }

    public static boolean isViewShare(String shareId) {
        return "view".equals(getShareValue(shareId, "type"));
    }

    public static boolean isAddShare(String shareId) {
        return "add".equals(getShareValue(shareId, "type"));
    }

    public static String getAddShareMode(String shareId) {
        return (String) getShareValue(shareId, "inputMode");
    }

    /** Whether the user may see the record. */
    public static boolean checkDataPermInNoCode(String formId, long pk) {
        return checkAllDataPermInNoCode(formId, pk).get(FuncPermItemEnum.view.getId());
    }

    /** The fields of the form hidden from the user; the store keeps no field rights, so none. */
    public static Set<String> getNoViewFieldPermSet(String formId) {
        return new HashSet<>();
    }

    /** Whether the form is published in the app: it is one of the app's forms or applied to it. */
    public static boolean checkPublishEnt(String appId, String formId) {
        return Objects.equals(appId, FormMetaUtil.getAppIdByFormId(formId))
                || NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appId))
                .getOrDefault(appId, Collections.emptySet()).contains(formId);
    }
}
