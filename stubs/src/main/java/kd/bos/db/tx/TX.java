/*
 * Stand-in of the host platform: transaction scopes on the embedded store, per thread.
 * requiresNew() always begins a transaction on its own connection; required() joins the one in
 * progress or begins one; notSupported() runs its statements outside any transaction.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Connection c = DB.newConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        return push(new TXHandle(null, c));
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle current = SCOPES.get().peek();
        if (current != null && current.connection != null) {
            TXHandle owner = current.owner != null ? current.owner : current;
            return push(new TXHandle(owner, current.connection));
        }
        return requiresNew(name);
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    /** The connection of the transaction in progress on this thread, or null. */
    public static Connection currentConnection() {
        TXHandle current = SCOPES.get().peek();
        return current == null ? null : current.connection;
    }

    private static TXHandle push(TXHandle handle) {
        SCOPES.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        SCOPES.get().remove(handle);
        if (handle.owner != null || handle.connection == null) {
            return;
        }
        try (Connection c = handle.connection) {
            if (handle.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
