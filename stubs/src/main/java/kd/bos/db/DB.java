// Stand-in for the host platform: database access. One H2 in-memory database per account id (the current
// RequestContext's); when it is first opened the tables of every entity definition are created (DBSchema).
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Set<String> READY = new HashSet<>();

    /** A connection to the current account's database; inside a transaction it is the transaction's (close keeps it open). */
    public static Connection getConnection() {
        String account = RequestContext.get().getAccountId();
        Connection tx = TX.connection(account);
        if (tx != null) {
            return (Connection) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[]{Connection.class},
                    (p, m, a) -> {
                        try {
                            return "close".equals(m.getName()) ? null : m.invoke(tx, a);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        }
        return open(account);
    }

    /** Opens a new connection to an account's database, creating its tables the first time. */
    public static Connection open(String account) {
        try {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:acct_" + account + ";DB_CLOSE_DELAY=-1", "sa", "");
            synchronized (READY) {
                if (!READY.contains(account)) {
                    DBSchema.create(c);
                    READY.add(account);
                }
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The route argument is ignored here: every query and update runs on the current account's H2
     * database, while the platform picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /**
     * Only each parameter's value is bound. Any SQL type a SqlParameter declares is not used, so
     * binding falls to bind's own conversions.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.toString(), sql.getParams(), handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Binds values by position (dates as timestamps, characters as text, booleans as '1'/'0' like check box columns). */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v instanceof Character ? v.toString()
                    : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
