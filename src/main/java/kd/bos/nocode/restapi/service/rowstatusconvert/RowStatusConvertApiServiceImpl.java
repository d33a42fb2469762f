/*
 * Runs a configured operation on every record of a form that matches a request filter, then
 * reports a per-record outcome. `execute` turns the request into filters, fetches all matching
 * primary keys, and passes them to `NoCodeOperationServiceHelper` with the options from
 * `createOption`. It then reads each record's bill number back and combines it with the success
 * keys and error messages of the `OperationResult`. `setOperationNumber` must be called before
 * `execute`, because the operation key is read from that field.
 */
package kd.bos.nocode.restapi.service.rowstatusconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.RestApiConstant;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RowStatusConvertApiServiceImpl<P extends RestBaseFilterParam, R extends RestBaseFilterResult> implements BaseFilterRestApiService<P, R> {
    /**
     * Operation key passed to `executeOperate`; it stays null until `setOperationNumber` is
     * called.
     */
    private String operationNumber;

    @Override
    public RestApiServiceData execute(RestBaseFilterParam param) {
        // Only the filter array of the returned pair is used; the Boolean half is ignored here.
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        // An empty filter array is rejected before any query, so the operation is never run
        // against the whole form.
        if (CollectionUtil.isEmpty(filters)) {
            throw new RestApiException(ResManager.loadKDString("条件不能为空。", "RowStatusConvertApiServiceImpl_0", "bos-nocode-service"));
        }

        FormConfig config = FormMetadataCache.getFormConfig(param.getFormId());
        // The resolved bill type supplies the entity name passed to the operation and the
        // bill-number field read back afterwards.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(config.getEntityTypeId()));
        // A limit of `Integer.MAX_VALUE` and no ordering means every matching key is fetched, in
        // whatever order the query returns them.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
        if(pkIds.size()==0){
            throw new RestApiException(ResManager.loadKDString("您要操作的数据在系统中不存在，可能已经被删除或者无权访问", "RowStatusConvertApiServiceImpl_1", "bos-nocode-service"));
        }
        // The timing brackets only the operation call, and the elapsed milliseconds are returned
        // with the service data.
        long start = System.currentTimeMillis();
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate(getOperationNumber(), dt.getName(), pkIds.toArray(), createOption());
        long end = System.currentTimeMillis();
        // With a bill-number field such as "billno", this yields "id,billno".
        String selectFields = "id".concat(",").concat(dt.getBillNo());
        DynamicObjectCollection returnFields = QueryServiceHelper.query(param.getFormId(), selectFields,
                new QFilter[]{new QFilter("id", "in", pkIds)});

        RestBaseFilterResult result = new RestBaseFilterResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // The fail count is derived, not read: for example, 10 matched keys with 7 successes give
        // 3 failures.
        result.setFailCount(pkIds.size() - operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(pkIds.size());
        List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
        result.setResult(resultsData);
        for (Object pkId : pkIds) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(pkId.toString());
             // Each key scans the returned rows linearly; when no row has that id, the item's
             // number is left unset.
             returnFields.stream().filter( obj -> obj.get("id").equals(pkId)).findFirst()
                    .ifPresent( dynamicObject -> data.setNumber(dynamicObject.getString(dt.getBillNo())));
            // Matching uses `equals`, so a key counts as successful only if the success list holds
            // a value of the same type and value.
            Optional<Object> first =
                    operationResult.getSuccessPkIds().stream().filter(i -> i.equals(pkId)).findFirst();
            // For a key absent from the success list, every error or validation message whose pk
            // value equals the key is attached to the item.
            if(first==Optional.empty()){
                for(IOperateInfo iOperateInfo: operationResult.getAllErrorOrValidateInfo().stream().filter(ev -> ev.getPkValue().equals(pkId)).collect(Collectors.toList())){
                    data.getErrors().add(iOperateInfo.getMessage());
                }
            }
            // The item status is true exactly when the key was found among the success keys.
            data.setBillStatus(first!=Optional.empty());
            resultsData.add(data);
        }

        RestApiResponse<RestBaseFilterResult> response = new RestApiResponse<>();
        response.setData(result);
        // When every key succeeded, the result status follows `operationResult.isSuccess()`.
        // Otherwise a `DATA_INVALID` status with the generic failure message is returned, still
        // carrying the per-item details.
        if (pkIds.size() == operationResult.getSuccessPkIds().size()) {
            return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
        } else {
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(), RestApiConstant.getOperationfalsemessage(), response, end - start);
        }
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getOperationNumber() {
        return this.operationNumber;
    }

    /**
     * Sets both "ignorewarn" and "ignoreinteraction" to "true", so the operation proceeds without
     * stopping on warnings or interactive confirmations; the method is protected so subclasses can
     * supply other options.
     */
    protected OperateOption createOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }
}
