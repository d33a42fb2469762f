/*
 * Stand-in of the host platform: the cache of records of a table; records are read from the
 * store each time here, so there is nothing to evict.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

    public DataEntityCacheManager(String tableName) {
    }

    public void removeByDt() {
    }
}
