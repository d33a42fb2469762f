/*
 * Stand-in of the host platform: the table that records which records use a base data record
 * (<base table>_r: the base id and the referring entity and id).
 */
package kd.bos.basedataref;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataCheckRefrence {

    public void createRefTable(DBRoute route, BaseDataRefenceKey key) {
        DB.execute(route, "CREATE TABLE IF NOT EXISTS " + key.getBaseTableName()
                + "_r (fbaseid VARCHAR, frefentity VARCHAR, frefid VARCHAR)");
    }
}
