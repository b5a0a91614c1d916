/*
 * Shared localization resource type and metadata database route for balance rules.
 */
package kd.bos.metadata.balance;

import kd.bos.db.DBRoute;

public interface Constant {

    String SYS_TYPE = "bos-bal-metadata";

    DBRoute BAL_DB = DBRoute.of("sys.meta");
}
