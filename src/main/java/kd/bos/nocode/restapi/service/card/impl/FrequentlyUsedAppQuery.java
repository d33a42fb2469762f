/*
 * Builds the data of the frequently-used-apps card. It reads the app ids linked to the current
 * user in perm_nocode_appuser, loads those bos_devportal_bizapp rows ordered by number, and keeps
 * the first config.size of them. Their number and name are then returned under appInfos, as maps
 * made by PropertyHandleUtil.
 */
package kd.bos.nocode.restapi.service.card.impl;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.card.CardDataQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The apps of the current user (those he is a member or manager of), at most config.size of them:
 * {appInfos: [{id, number, name}]}.
 */
public class FrequentlyUsedAppQuery implements CardDataQuery {

    @Override
    public Map<String, Object> execute(Map<String, Object> config) {
        long userId = RequestContext.get().getCurrUserId();
        List<Object> appIds = QueryServiceHelper.query("perm_nocode_appuser", "appid",
                new QFilter[]{new QFilter("userid", "=", userId)}).stream().map(row -> row.get("appid")).collect(Collectors.toList());
        // size may be a number or text, since it goes through String.valueOf first: {size: "5"}
        // gives 5, and no size gives 10. Text that is not an integer throws NumberFormatException.
        int size = Integer.parseInt(String.valueOf(config.getOrDefault("size", 10)));
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number,name",
                new QFilter[]{new QFilter("id", "in", appIds)}, "number", 0, size);
        Map<String, Object> data = new HashMap<>(1);
        data.put("appInfos", PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", apps, Sets.newHashSet("number", "name")));
        return data;
    }
}
