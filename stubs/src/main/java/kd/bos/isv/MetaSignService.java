/*
 * Stand-in of the host platform: the signatures of the developers (ISVs) of forms, one row per
 * form in t_meta_isvsign.
 */
package kd.bos.isv;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetaSignService {

    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public void insertSign(String formNumber, String isvSign) {
        DB.execute(DBRoute.meta, "delete from t_meta_isvsign where fnumber = ?", new Object[]{formNumber});
        DB.execute(DBRoute.meta, "insert into t_meta_isvsign (fnumber, fsign) values (?, ?)", new Object[]{formNumber, isvSign});
    }
}
