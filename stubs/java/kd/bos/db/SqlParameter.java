/*
 * Stand-in for the platform: the same SQL parameter under the name that some callers import.
 */
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
