// Host platform stand-in: raw SQL, run on one in-memory H2 database per run (opened by reset(),
// which the runner calls at the start of each run) that holds the tables behind the entities
// (SqlTables), and the global id sequence.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.runner.Host;
import kd.bos.runner.SqlTables;

public final class DB {
    /** The plug-ins' SQL is written for a SQL Server like dialect. */
    private static final String MODE = "MSSQLServer";
    private static Connection connection;
    private static int runs;

    private DB() {
    }

    /** Closes the database of the previous run, if any, and opens a fresh empty one. */
    public static synchronized void reset() {
        close();
        try {
            runs++;
            connection = DriverManager.getConnection("jdbc:h2:mem:run" + runs + ";MODE=" + MODE, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                connection = null;
            }
        }
    }

    private static Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** The rows of the query, with the column names H2 reports (found ignoring case). */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = rs.getObject(i + 1);
                    values[i] = v instanceof Date ? new Date(((Date) v).getTime()) : v;
                }
                rows.add(values);
            }
            return new MemDataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** Runs an update or a statement of the script; gives the number of rows changed, which reach the store. */
    public static synchronized int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int count = ps.executeUpdate();
            SqlTables.readBack(connection());
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The statement, after the tables behind the entities that it names are made from the store. */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        SqlTables.fill(connection(), sql);
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, SqlTables.jdbc(params[i]));
        }
        return ps;
    }

    public static long genGlobalLongId() {
        return Host.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.nextId();
        }
        return ids;
    }
}
