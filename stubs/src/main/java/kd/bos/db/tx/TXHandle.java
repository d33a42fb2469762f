/*
 * Stand-in of the host platform: an open transaction scope, closed by try-with-resources. A scope
 * that began a transaction commits it on close, or rolls it back when it (or a scope that joined
 * it) was marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {

    final TXHandle owner;

    final Connection connection;

    boolean rollback;

    private boolean closed;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
