/*
 * Stand-in of the host platform's permission service: the forms of other apps applied to an app,
 * from the rows of perm_nocode_appliedform.
 */
package kd.bos.servicehelper.permission.nocode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
}
