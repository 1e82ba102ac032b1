// Stand-in for the host platform: transactions on the current account's database, kept per thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** A new transaction of its own, apart from any open one. */
    public static TXHandle requiresNew() {
        String account = RequestContext.get().getAccountId();
        Connection c = DB.open(account);
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TXHandle h = new TXHandle(account, c, null);
        OPEN.get().push(h);
        return h;
    }

    /** Joins the open transaction of the current account, or starts one. */
    public static TXHandle required() {
        TXHandle top = OPEN.get().peek();
        if (top != null && top.account.equals(RequestContext.get().getAccountId())) {
            return new TXHandle(top.account, top.connection, top);
        }
        return requiresNew();
    }

    /** The connection of the innermost open transaction on the account, or null. */
    public static Connection connection(String account) {
        TXHandle top = OPEN.get().peek();
        return top != null && top.account.equals(account) ? top.connection : null;
    }

    static void end(TXHandle h) {
        OPEN.get().remove(h);
    }
}
