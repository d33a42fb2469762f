/*
 * Deletes the business records that a REST request's filters match and reports an outcome for each
 * record. execute first lets SysServiceHelpHandle take the request over, then checks the template
 * and the delete function permission, builds the filters and narrows them with the list schema. It
 * queries every matching key, then queries again with the user's delete data rule added and drops
 * workflow-locked keys found by getLockObjects. The remaining keys go to the delete operation, and
 * handleRow turns the operation result for each one into a result row. Locked records and records
 * without permission get failure rows directly.
 */
package kd.bos.nocode.restapi.service.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListSchemaUtils;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 删除业务数据
 *
 */
public class DeleteRestApiServiceImpl implements DeleteRestApiService {

    /**
     * Key in the request body whose filter string is parsed again to work out display row numbers.
     */
    private static final String QUERY_FILTER = "queryFilter";
    /**
     * Query-string key for the search text that is combined with QUERY_FILTER.
     */
    private static final String SEARCH = "search";
    /**
     * Query-string key for the sort order, which defaults to "id desc" when absent.
     */
    private static final String ORDER_BY = "order_by";


    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
        // When the system handler claims the request (key true), its result is returned unchanged
        // and none of the checks or deletion below run.
        Pair<Boolean, RestApiServiceData<RestApiDeleteResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }
        long start = System.currentTimeMillis();

        NoCodeTemplateUtil.templateCheck(param);
        // 验证是否有删除权限
        String formId = param.getFormId();
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, formId);

        // Only the filter array is used; the Boolean half of the pair is ignored here.
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        // Rejecting empty filters stops a request with no conditions from selecting every record
        // of the form.
        if (CollectionUtil.isEmpty(filters)) {
            throw new RestApiException(ResManager.LoadKDString(
                    ResManager.loadKDString(
                            "删除操作的条件不能为空。",
                            "DeleteRestApiServiceImpl_0", "bos-nocode-service", new Object[0]),
                    "DeleteApiServiceImpl_0"));
        }

        // 获取排序
        String orderBy = param.getRequest().getHttpQueryString().get(ORDER_BY);
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id desc";
        }
        // 跟随用户列表
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        // Adds the list-schema conditions, so only records visible in the chosen user list are
        // candidates; schemaId may be absent from the query string.
        filters = ListSchemaUtils.getListDataFilter(param.getAppNumber(), formId, schemaId, filters, false,"");

        // Keys of every candidate, with no data permission applied; their count becomes the total,
        // so the failure count also covers records skipped for permission or lock.
        List<Object> allSelectedPkIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);
        int handleTotal = allSelectedPkIds.size();
        if (handleTotal == 0) {
            throw new RestApiException(ResManager.LoadKDString(
                    ResManager.loadKDString("未找到要删除的数据。",
                            "DeleteRestApiServiceImpl_1", "bos-nocode-service", new Object[0]),
                    "DeleteApiServiceImpl_1"));
        }
        // The current user's delete data-rule filter is appended, so the second query returns only
        // deletable keys; the first query stays unrestricted so the difference can be reported.
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, formId, PermItemEnum.DELETE);
        filters = ArrayUtils.addAll(filters, new QFilter[]{filter});
        List<Object> canDeleteIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, orderBy, Integer.MAX_VALUE);

        // Reached only when the query returns exactly Integer.MAX_VALUE keys, its row limit.
        if (canDeleteIds.size() == Integer.MAX_VALUE) {
            throw new RestApiException(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件。",
                    "DeleteRestApiServiceImpl_2", "bos-nocode-service", new Object[]{Integer.MAX_VALUE}));
        }
        // Keys matched by the first query but missing from the second; each lookup scans
        // canDeleteIds linearly.
        List<Object> notDeletePermPkIds = allSelectedPkIds.stream().filter(e -> !canDeleteIds.contains(e)).collect(Collectors.toList());

        // 锁定状态的不可删除
        List<Object> lockObjs = getLockObjects(formId, canDeleteIds);
        // 删除可删除ids ，排除锁定流程的
        canDeleteIds.removeIf(lockObjs::contains);


        OperateOption option = OperateOption.create();
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);

        // Only keys that are permitted and unlocked are sent; the operation result then tells, key
        // by key, whether deletion succeeded.
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate("delete", formId, canDeleteIds.toArray(), option);
        RestApiDeleteResult result = new RestApiDeleteResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // Example: 10 matched, 2 without permission, 1 locked, 6 of the remaining 7 deleted gives
        // success 6 and fail 4.
        result.setFailCount(handleTotal - operationResult.getSuccessPkIds().size());
        // At this point filters already includes the data-rule filter, so the reported text shows
        // it.
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(handleTotal);
        // 以下处理返回结果
        List<RestBaseFilterItemData> resultsData = new ArrayList<>(canDeleteIds.size());
        result.setResult(resultsData);

        // The request body is cast to a Map; a missing queryFilter entry passes null on to
        // FilterUtil.
        String queryFilter = (String) ((Map<?, ?>) param.getRequest().getData()).get(QUERY_FILTER);
        QFilter[] tempFilter = FilterUtil.getQFilters(formId, queryFilter, param.getRequest().getHttpQueryString().get(SEARCH));
        // Maps each key to its position in the list view; a key absent from the map gives a null
        // bill index.
        Map<Object, Integer> id2NumberMap = ListSchemaUtils.getId2NumberMap(param.getAppNumber(), formId, schemaId, orderBy, tempFilter);

        // Looping over allSelectedPkIds keeps the rows in sort order; a key in none of the three
        // groups adds no row.
        for (Object pkId : allSelectedPkIds) {
            if (canDeleteIds.contains(pkId)) {
                handleRow(dt, operationResult, resultsData, pkId, id2NumberMap);
            } else if (lockObjs.contains(pkId)) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(pkId.toString());
                data.setBillStatus(false);
                data.setBillIndex(id2NumberMap.get(pkId));
                data.getErrors().add(ResManager.loadKDString("流程锁定中，不可删除。",
                        "DeleteRestApiServiceImpl_3", "bos-nocode-service", new Object[0]));
                resultsData.add(data);
            } else if (notDeletePermPkIds.contains(pkId)) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setId(pkId.toString());
                data.setBillStatus(false);
                data.setBillIndex(id2NumberMap.get(pkId));
                data.getErrors().add(ResManager.loadKDString("没有删除权限，不可删除。",
                        "DeleteRestApiServiceImpl_4", "bos-nocode-service", new Object[0]));
                resultsData.add(data);
            }
        }
        RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
        response.setData(result);
        long end = System.currentTimeMillis();
        // The overall flag comes from the operation, not from whether every candidate was deleted.
        return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
    }

    /**
     * 获取流程锁状态的主键id
     */
    private List<Object> getLockObjects(String formId, List<Object> pkIds) {
        String selectFields = "id";
        // An empty input skips both the metadata lookup and the query.
        if (CollectionUtils.isEmpty(pkIds)) {
            return new ArrayList<>(0);
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        // A form without the lock-status field cannot hold locked records, so an empty list is
        // returned.
        boolean existLockStatusKey = NcEntityTypeUtil.existProperty(dt, WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        if (existLockStatusKey) {
            selectFields = selectFields.concat(",").concat(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
            // A single query loads the id and the lock status for all given keys.
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
            List<Object> lockObjs = new ArrayList<>(pkIds.size());
            for (DynamicObject returnField : returnFields) {
                // Objects.equals treats a null status as not locked.
                if (Objects.equals(returnField.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode())) {
                    lockObjs.add(returnField.get("id"));
                }
            }
            return lockObjs;
        }
        return new ArrayList<>(0);
    }

    /**
     * Builds the row for one key that was sent to the delete operation. The row is marked
     * successful when the key is among the success keys; otherwise it collects every error or
     * validation message recorded for that key.
     */
    private void handleRow(BillEntityType dt, OperationResult operationResult, List<RestBaseFilterItemData> resultsData, Object pkId, Map<Object, Integer> id2NumberMap) {
        RestBaseFilterItemData data = new RestBaseFilterItemData();
        data.setId(pkId.toString());

        // The number field also gets the key string.
        data.setNumber(pkId.toString());
        Optional<Object> first = operationResult.getSuccessPkIds().stream().filter(i -> i.equals(pkId)).findFirst();
        // Optional.empty() returns a shared instance and findFirst yields it when nothing matches,
        // so this reference test detects a failed key.
        if (first == Optional.empty()) {
            List<IOperateInfo> all = operationResult.getAllErrorOrValidateInfo().stream().filter(ev -> ev.getPkValue().equals(pkId)).collect(Collectors.toList());
            for (IOperateInfo iOperateInfo : all) {
                data.getErrors().add(iOperateInfo.getMessage());
                // The bill index is set only on failed rows with at least one message; successful
                // rows carry none.
                data.setBillIndex(id2NumberMap.get(pkId));
            }
        }
        boolean billStatus = first != Optional.empty();
        data.setBillStatus(billStatus);
        if (billStatus) {
            // After a successful delete, the workflow data for this entity name and key is removed
            // as well.
            WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(dt.getName(), pkId.toString());
        }
        resultsData.add(data);
    }
}
