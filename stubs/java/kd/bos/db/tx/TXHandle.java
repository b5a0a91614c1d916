/*
 * Stand-in for the platform: a handle on a transaction. Closing the handle that began it commits,
 * or rolls back when any handle on it was marked; closing a joining handle does nothing.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    final Connection connection;
    private boolean rollback = false;

    TXHandle(Connection connection) {
        this.owner = this;
        this.connection = connection;
    }

    TXHandle(TXHandle joined) {
        this.owner = joined;
        this.connection = joined.connection;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (owner != this) {
            return;
        }
        TX.end(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
