/*
 * Stand-in of the host platform: apps by number.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The id of the app of that number; null for an unknown number. */
    public static String getAppIdByAppNumber(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : app.getString("id");
    }
}
