// Stand-in for the host platform: an open transaction; close commits it unless markRollback was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final String account;
    final Connection connection;
    private final TXHandle owner;
    private boolean rollback;

    TXHandle(String account, Connection connection, TXHandle owner) {
        this.account = account;
        this.connection = connection;
        this.owner = owner;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        }
        rollback = true;
    }

    @Override
    public void close() {
        if (owner != null) {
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
            throw new IllegalStateException(e);
        }
    }
}
