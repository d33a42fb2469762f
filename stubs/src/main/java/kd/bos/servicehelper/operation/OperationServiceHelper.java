/*
 * Stand-in of the host platform: runs an operation on records, one by one. delete removes the
 * record; submit, audit and unaudit set its billstatus to B, C and A; enable and disable set its
 * enable to 1 and 0. Submitting a record of a no-code form (one with the workflow lock field)
 * that is not locked starts its process (NoCodeWorkflowServiceHelper). A record that is missing,
 * lacks the field or is locked on submit fails with a message.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

public class OperationServiceHelper {

    /** Operation → {field, value}. */
    private static final Map<String, String[]> STATUS_OPERATIONS = Map.of(
            "submit", new String[]{"billstatus", "B"},
            "audit", new String[]{"billstatus", "C"},
            "unaudit", new String[]{"billstatus", "A"},
            "enable", new String[]{"enable", "1"},
            "disable", new String[]{"enable", "0"});

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        String[] status = STATUS_OPERATIONS.get(operationKey);
        for (Object pk : pks) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            String error = record == null ? "数据不存在：" + pk
                    : !"delete".equals(operationKey) && status == null ? "操作不存在：" + operationKey
                    : status != null && record.getDataEntityType().getProperty(status[0]) == null ? "没有字段：" + status[0]
                    : "submit".equals(operationKey) && WfLockStatusEnum.LOCKED.getCode().equals(lockStatus(record)) ? "流程锁定中：" + pk
                    : null;
            if (error != null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, error));
                continue;
            }
            if (status == null) {
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "=", pk)});
            } else {
                record.set(status[0], status[1]);
                SaveServiceHelper.update(record);
                if ("submit".equals(operationKey) && lockStatus(record) != null) {
                    NoCodeWorkflowServiceHelper.startProcess(entityNumber, pk.toString(), RequestContext.get().getCurrUserId());
                }
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    /** The workflow lock status of the record ("" when not set); null when its form has no lock field. */
    private static String lockStatus(DynamicObject record) {
        String key = WfLockStatusEnum.LOCK_STATUS_KEY;
        return record.getDataEntityType().getProperty(key) == null ? null : Objects.toString(record.get(key), "");
    }
}
