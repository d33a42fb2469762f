/*
 * Passes the operation key, form number, primary keys and option unchanged to the host's operation
 * service and returns its result.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs an operation of the host (delete, submit, audit, ...) on records of a form.
 */
public class NoCodeOperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, option);
    }
}
