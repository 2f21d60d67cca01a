/*
 * Stand-in for the platform's TXHandle: one level of a transaction on the stand-in's database
 * connection. The outermost close commits, or rolls back when any level marked a rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Host;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private final Connection connection;

    private TXHandle(Connection connection) {
        this.connection = connection;
    }

    static synchronized TXHandle begin() {
        Connection connection = Host.db();
        try {
            if (depth++ == 0) {
                rollback = false;
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle(connection);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth > 0) {
                return;
            }
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
