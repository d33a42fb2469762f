/*
 * Stand-in of the host platform: whether an entity's table is sharded; one database here, never.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class ShardingUtil {

    public static boolean isUseSharding(EntityMetadata entityMetadata) {
        return false;
    }
}
