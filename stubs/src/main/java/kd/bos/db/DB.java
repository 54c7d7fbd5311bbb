/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;

/**
 * Runs every route on one H2 database, URL from system property db.url (default: an in-memory
 * database kept while the JVM lives). The tables of every metadata.json are created on first use.
 */
public class DB {

    private static volatile boolean initialized;

    /** Work on a connection: the thread's transaction connection, else a new one closed after. */
    public interface ConnectionWork<T> {
        T run(Connection conn) throws Exception;
    }

    public static Connection getConnection() throws SQLException {
        Connection conn = TX.currentConnection();
        return conn != null ? conn : openConnection();
    }

    /** A new connection of its own (auto-commit), after the tables are there. */
    public static Connection openConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:permission;DB_CLOSE_DELAY=-1"), "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    try {
                        EntityMetadataCache.createTables(conn);
                        try (Statement stmt = conn.createStatement()) {
                            stmt.execute("CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 1000000000000");
                        }
                    } catch (Exception e) {
                        conn.close();
                        throw new SQLException(e);
                    }
                    initialized = true;
                }
            }
        }
        return conn;
    }

    public static <T> T run(ConnectionWork<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Every overload here ignores the route and runs on the one H2 database, where the platform
     * picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** A new id, unique in the database; the table name does not matter here. */
    public static long genLongId(String table) {
        try (Connection conn = openConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR t_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
