/*
 * Answers permission questions for the request's user by querying the rights tables on each call,
 * keeping no result. App managers pass every form check; other users need form permission rows,
 * and data rules narrow the records through filters from NoCodePermissionServiceHelper. Per-record
 * checks join the two: a function right and a query for the record under the rule. Share ids are
 * resolved to their bos_svc_share row and parsed context on every call, so a share that expires or
 * changes state stops working at once.
 */
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * The current user's rights, answered from the stored rows: users may create apps
 * (bos_user.appcreator), app members and managers (perm_nocode_appuser), form rights
 * (perm_nocode_formperm), fields they may not view (perm_nocode_fieldperm), data rules
 * (perm_nocode_datarule); and the rights a share link gives
 * (bos_svc_share) and the records entered through shares (bos_nocode_shareinput).
 */
public class NoCodePermHelper {

    private static long currUserId() {
        // The user of the current request context; every check below uses it unless a user id is
        // passed.
        return RequestContext.get().getCurrUserId();
    }

    public static boolean checkUserAppCreateInNoCode() {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", currUserId()),
                new QFilter("appcreator", "=", true)});
    }

    public static boolean checkUserAppManageInNoCode(long userId, String appId) {
        // Only a member row with manage set counts; a plain member row does not.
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
        // A manager gets use even with no member row; otherwise any member row of the user in the
        // app gives it.
        perm.put("use", manage || QueryServiceHelper.exists("perm_nocode_appuser", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("userid", "=", currUserId())}));
        return perm;
    }

    /**
     * A manager of the form's app has every right on it; other users the items granted to them.
     */
    public static boolean checkFuncPerm(FuncPermItemEnum item, String formId) {
        // The app comes from the form's meta row; for an unknown form it is null and only form
        // permission rows count.
        return checkFuncPerm(item, formId, currUserId(), FormMetaUtil.getAppIdByFormId(formId));
    }

    /** As checkFuncPerm(item, formId), for the user, the form being one of the app appId. */
    public static boolean checkFuncPerm(FuncPermItemEnum item, String formId, long userId, String appId) {
        // Managers are answered without reading form permission rows.
        if (appId != null && checkUserAppManageInNoCode(userId, appId)) {
            return true;
        }
        // Matched on the item number, the constant name such as "view".
        return QueryServiceHelper.exists("perm_nocode_formperm", new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("formid", "=", formId), new QFilter("permitem", "=", item.getNumber())});
    }

    /**
     * Puts one boolean per item into out, keyed by item number, each checked on its own, e.g.
     * {"view": true, "edit": false, ...}.
     */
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
        // appId is used as given and not compared with the form's own app.
        if (!NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            verifyFuncPerm(item, formId);
        }
    }

    /**
     * The rights on one record, keyed by item id: none on a record that does not exist.
     */
    public static Map<String, Boolean> checkAllDataPermInNoCode(String formId, long pk) {
        Map<String, Boolean> perms = new HashMap<>();
        for (FuncPermItemEnum item : FuncPermItemEnum.values()) {
            // A new list per item, so the record filter can be added to it.
            List<QFilter> filters = getDataPermFilters(formId, item);
            filters.add(new QFilter("id", "=", pk));
            // The function right is checked first, and only when it holds does the query test the
            // record against the item's rule; e.g. view granted but record 42 outside the rule
            // gives "nocode_view" false.
            perms.put(item.getId(), checkFuncPerm(item, formId) && ORM.create().exists(formId, filters.toArray(new QFilter[0])));
        }
        return perms;
    }

    /**
     * The records of the form the user may act on for the item, as filters: the user's data rule
     * of the item (see NoCodePermissionServiceHelper.getDataRuleFilter); none: every record.
     */
    public static List<QFilter> getDataPermFilters(String formId, FuncPermItemEnum item) {
        List<QFilter> filters = new ArrayList<>();
        // The item is matched to a PermItemEnum of the same number; no match, or a null rule
        // filter, leaves the list empty, which means no narrowing.
        Arrays.stream(PermItemEnum.values()).filter(p -> p.getNumber().equals(item.getNumber())).findFirst()
                .map(p -> NoCodePermissionServiceHelper.getDataRuleFilter(currUserId(), formId, p)).ifPresent(filters::add);
        return filters;
    }

    public static List<QFilter> getDataPermFilters(String formId) {
        // The view rule, which decides the records a list may read.
        return getDataPermFilters(formId, FuncPermItemEnum.view);
    }

    /** The filters with the data permission of view added, except in template apps. */
    public static QFilter[] combinePermFilter(String appId, String formId, QFilter[] filters) {
        if (NoCodeTemplateUtil.queryTemplateAppIds().contains(appId)) {
            return filters;
        }
        // A new list, so the caller's array is not changed; filters must not be null.
        List<QFilter> combined = new ArrayList<>(Arrays.asList(filters));
        combined.addAll(getDataPermFilters(formId));
        return combined.toArray(new QFilter[0]);
    }

    /**
     * The bos_svc_share row of a share id "<id>_<suffix>" or "<id>" while it is valid (state "0",
     * not expired); null otherwise.
     */
    private static DynamicObject loadValidShare(String shareId) {
        if (shareId == null || shareId.isEmpty()) {
            return null;
        }
        // Only the part before the first "_" is the record id, e.g. "1024_ab" gives 1024; "_ab" or
        // "x1" give null without a load.
        String id = shareId.split("_")[0];
        if (!id.matches("\\d+")) {
            return null;
        }
        DynamicObject share = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "bos_svc_share");
        // Valid only in state "0" with an expiry strictly later than now; a missing expiry counts
        // as expired.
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
        // A valid share with no context gives an empty map, not null, so null means an unknown or
        // invalid share.
        return context == null || context.isEmpty() ? new HashMap<>() : new HashMap<>(JSON.parseObject(context));
    }

    public static boolean isShare(String appId, String formId, String shareId) {
        Map<String, Object> config = getShareConfig(shareId);
        // Both ids must equal the ones in the share's context.
        return config != null && Objects.equals(appId, config.get("appId")) && Objects.equals(formId, config.get("formId"));
    }

    private static Object getShareValue(String shareId, String key) {
        // Each accessor below loads and parses the share again.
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
        // Null for an invalid share or one with no inputMode.
        return (String) getShareValue(shareId, "inputMode");
    }

    /** Whether the user may see the record. */
    public static boolean checkDataPermInNoCode(String formId, long pk) {
        // Unboxes the view entry, which checkAllDataPermInNoCode always puts.
        return checkAllDataPermInNoCode(formId, pk).get(FuncPermItemEnum.view.getId());
    }

    /** The fields of the form the user may not view (perm_nocode_fieldperm rows). */
    public static Set<String> getNoViewFieldPermSet(String formId) {
        Set<String> fields = new HashSet<>();
        // Each row names one field hidden from the user on that form; duplicates collapse in the
        // set.
        for (DynamicObject row : QueryServiceHelper.query("perm_nocode_fieldperm", "fieldkey", new QFilter[]{
                new QFilter("userid", "=", currUserId()), new QFilter("formid", "=", formId)})) {
            fields.add(row.getString("fieldkey"));
        }
        return fields;
    }

    /** Whether the form is published in the app: it is one of the app's forms or applied to it. */
    public static boolean checkPublishEnt(String appId, String formId) {
        // The form's own app is checked first; otherwise the forms applied to the app are asked
        // for, and an app with no entry there gives false.
        return Objects.equals(appId, FormMetaUtil.getAppIdByFormId(formId))
                || NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appId))
                .getOrDefault(appId, Collections.emptySet()).contains(formId);
    }

    /** The form a valid share shows; null for none. */
    public static String getFormIdByShareId(String shareId) {
        return (String) getShareValue(shareId, "formId");
    }

    /** Whether the share asks who enters records for their phone (validType "phone"). */
    public static boolean phoneInput(String shareId) {
        return "phone".equals(getShareValue(shareId, "validType"));
    }

    /** The records of the form entered through shares by whom the filter names (bos_nocode_shareinput rows: phone or IP). */
    public static Set<Long> inputRecords(String formId, QFilter filter) {
        Set<Long> records = new HashSet<>();
        // Only rows of the form that also match the caller's filter count; a record entered
        // several times appears once.
        for (DynamicObject input : QueryServiceHelper.query("bos_nocode_shareinput", "recordid",
                new QFilter[]{new QFilter("formid", "=", formId), filter})) {
            records.add(input.getLong("recordid"));
        }
        return records;
    }
}
