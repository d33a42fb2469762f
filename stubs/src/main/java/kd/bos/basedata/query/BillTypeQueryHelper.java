/*
 * Stand-in of the host platform: the bill types of a bill (bos_billtype rows).
 */
package kd.bos.basedata.query;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeQueryHelper {

    public static Long[] queryAllBillTypeID(String billNumber) {
        return QueryServiceHelper.queryPrimaryKeys("bos_billtype", new QFilter[]{new QFilter("billformid", "=", billNumber)}, null, -1)
                .stream().map(pk -> ((Number) pk).longValue()).toArray(Long[]::new);
    }
}
