/*
 * Stand-in for the platform: a thread's transactions. "required" joins the thread's current
 * transaction or begins one; "requiresNew" always begins one on a connection of its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> BEGUN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        TXHandle current = BEGUN.get().peek();
        return current == null ? requiresNew(name) : new TXHandle(current);
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection conn = DB.openConnection();
            conn.setAutoCommit(false);
            TXHandle handle = new TXHandle(conn);
            BEGUN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The connection of the thread's current transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = BEGUN.get().peek();
        return current == null ? null : current.connection;
    }

    static void end(TXHandle handle) {
        BEGUN.get().remove(handle);
    }
}
