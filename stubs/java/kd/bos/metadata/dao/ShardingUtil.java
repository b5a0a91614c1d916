/*
 * Stand-in for the platform: there is one database and no sharding.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class ShardingUtil {

    public static boolean isUseSharding(EntityMetadata entityMetadata) {
        return false;
    }
}
