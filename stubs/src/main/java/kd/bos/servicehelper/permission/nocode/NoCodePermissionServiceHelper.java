/*
 * Stand-in of the host platform's permission service: the forms of other apps applied to an app,
 * from the rows of perm_nocode_appliedform; the data rules of a user, from the rows of
 * perm_nocode_datarule (a filter of the no-code filter language each).
 */
package kd.bos.servicehelper.permission.nocode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;

public class NoCodePermissionServiceHelper {

    public static Map<String, Set<String>> getAppliedAppPerm(List<String> appIds) {
        Map<String, Set<String>> applied = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_nocode_appliedform", "appid,formid",
                new QFilter[]{new QFilter("appid", "in", appIds)})) {
            applied.computeIfAbsent(row.getString("appid"), k -> new HashSet<>()).add(row.getString("formid"));
        }
        return applied;
    }

    /** The records of the form the user's rules for the item admit (any rule); null: all (no rule, or a manager of the app). */
    public static QFilter getDataRuleFilter(long uid, String formId, PermItemEnum item) {
        String appId = FormMetaUtil.getAppIdByFormId(formId);
        if (appId != null && NoCodePermHelper.checkUserAppManageInNoCode(uid, appId)) {
            return null;
        }
        return QueryServiceHelper.query("perm_nocode_datarule", "filter", new QFilter[]{new QFilter("userid", "=", uid),
                        new QFilter("formid", "=", formId), new QFilter("permitem", "=", item.getNumber())}).stream()
                .flatMap(rule -> Stream.of(FilterUtil.getQFilters(formId, rule.getString("filter"))).reduce(QFilter::and).stream())
                .reduce(QFilter::or).orElse(null);
    }
}
