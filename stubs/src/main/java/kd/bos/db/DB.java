/*
 * Stand-in of the host platform: runs SQL on the one embedded H2 database
 * (jdbc:h2:mem:nocode;DB_CLOSE_DELAY=-1), opened on first use. Parameters bind to the "?" marks in
 * order; a parameter is either a value or a SqlParameter. Inside a TX the statements use the
 * transaction's connection; outside, each thread uses its own auto-commit connection. The
 * statements of the resource /schema.sql run when the store opens.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public class DB {

    public static final String URL = "jdbc:h2:mem:nocode;DB_CLOSE_DELAY=-1";

    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();

    /** A new connection to the store (the caller closes it). */
    public static Connection newConnection() {
        try {
            Connection c = DriverManager.getConnection(URL);
            runSchema(c);
            return c;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static volatile boolean schemaRun;

    /** Runs the statements of the resource /schema.sql once, when the store opens. */
    private static void runSchema(Connection c) throws SQLException {
        if (schemaRun) {
            return;
        }
        synchronized (DB.class) {
            if (schemaRun) {
                return;
            }
            try (java.io.InputStream in = DB.class.getResourceAsStream("/schema.sql"); java.sql.Statement st = c.createStatement()) {
                if (in != null) {
                    String script = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                    for (String sql : script.split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            schemaRun = true;
        }
    }

    /** The connection statements of this thread use now: the transaction's, else an auto-commit one. */
    public static Connection getConnection() {
        Connection tx = TX.currentConnection();
        if (tx != null) {
            return tx;
        }
        try {
            Connection c = AUTO_COMMIT.get();
            if (c == null || c.isClosed()) {
                c = newConnection();
                AUTO_COMMIT.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(getConnection(), sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
        }
    }

    /** Runs an insert, update, delete or DDL statement; answers the count of rows changed. */
    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(getConnection(), sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
        }
    }

    /** Runs the statement once per parameter row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        if (paramRows == null || paramRows.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : paramRows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
        }
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    /** Unique string ids (base 36 of new long ids). */
    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(ID.genLongId(), 36).toUpperCase();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        List<Object> values = params == null ? Collections.emptyList() : new ArrayList<>(params.length);
        if (params != null) {
            for (Object p : params) {
                values.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
