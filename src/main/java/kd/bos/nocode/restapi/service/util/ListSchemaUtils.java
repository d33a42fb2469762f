/*
 * Assembles the filter array for a list query. It starts from the caller's filters and adds, in
 * order, the saved filters of a schema, a share filter that limits rows to those the current
 * submitter entered, and data-permission filters. getId2NumberMap runs the same filters without
 * sharing to number each matching row by its place in the sorted result.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class ListSchemaUtils {
    /**
     * Sharing is turned off here, so the share filter is never added and permission filters still
     * apply outside template apps.
     */
    public static Map<Object,Integer> getId2NumberMap(String appId,String entityNumber,String schemaId,String orderBy,QFilter[] tempFilters){
        QFilter[] listDataFilter = getListDataFilter(appId, entityNumber, schemaId, tempFilters,false,"");
        List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys(entityNumber, listDataFilter, orderBy, -1);
        // Maps each id to its 1-based position, e.g. ids [7, 3] give {7=1, 3=2}; Collectors.toMap
        // throws if an id appears twice.
        return IntStream.range(0, allIdList.size())
                .boxed()
                .collect(Collectors.toMap(allIdList::get, e -> e + 1));
    }
    // 构造查询数据的过滤条件
    public static QFilter[] getListDataFilter(String appId, String entityNumber, String schemaId, QFilter[] tempFilters, boolean share, String shareId) {
        // Copies the caller's array into a growable list, so later additions leave that array
        // unchanged.
        List<QFilter> listDataFilters = Arrays.stream(tempFilters).collect(Collectors.toList());
        // 如果用户查询时选择了筛选器，则加上筛选器字段
        // 方案筛选条件(设置的筛选器,取自方案)
        if (StringUtils.isNotEmpty(schemaId)){
            // schemaId must parse as a long, otherwise Long.parseLong throws
            // NumberFormatException.
            QFilter[] schemaFilters = ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId));
            listDataFilters.addAll(Arrays.stream(schemaFilters).collect(Collectors.toList()));
        }
        // Runs even when share is false; its result is only read inside the share branch.
        String shareFormId = NoCodePermHelper.getFormIdByShareId(shareId);
        if(share){
            if (!Objects.equals(shareFormId, entityNumber)){
                // 分享的不是该表单: 不返回任何记录
                listDataFilters.add(new QFilter("id", "in", Collections.emptySet()));
            } else {
                // The part of the share id before the first underscore decides whether entries are
                // matched by phone or by login IP.
                boolean validType = NoCodePermHelper.phoneInput(shareId.split("_")[0]);
                QFilter f1;
                // 如果是手机输入类型
                if (validType) {
                    long userId = RequestContext.get().getCurrUserId();
                    // The phone is read from the cache under the current user id as the key.
                    String phone = NoCodeCacheService.getInstance().get(String.valueOf(userId));
                    f1 = new QFilter("ip","=",phone);
                }else {
                    // 录入用户的ip
                    String ip = RequestContext.get().getLoginIP();
                    f1 = new QFilter("ip","=",ip);
                }
                Set<Long> records = NoCodePermHelper.inputRecords(entityNumber,f1);
                // 未录入记录时, 空的 in 条件不返回任何记录
                listDataFilters.add(new QFilter("id","in",records));
            }
        }
        // 加上数据权限的过滤条件(非共享数据)   模版应用除外
        if (!share && !NcEntityTypeUtil.queryTemplateAppIds().contains(appId)) {
            List<QFilter> permFilters = NoCodePermHelper.getDataPermFilters(entityNumber);
            if (CollectionUtils.isNotEmpty(permFilters)) {
                listDataFilters.addAll(permFilters);
            }
        }
        return listDataFilters.toArray(new QFilter[0]);
    }
}
