/*
 * Stand-in for the platform's database layer: runs SQL on one embedded H2 database over JDBC.
 * The JDBC URL is the system property "bal.db.url" (default: a file database under ./target).
 * On first use it runs the host schema and the module schema, both idempotent.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;

public class DB {

    public static final String URL_PROPERTY = "bal.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:./target/baldb;DB_CLOSE_DELAY=-1";
    private static boolean schemaReady = false;

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /** Opens a connection to the database, running the schemas on the first one. */
    public static synchronized Connection openConnection() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
        if (!schemaReady) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:/host-schema.sql'");
                st.execute("RUNSCRIPT FROM 'classpath:/balance-schema.sql'");
            }
            schemaReady = true;
        }
        return conn;
    }

    /**
     * The route argument is not read here or in execute, executeBatch or queryDataSet: all SQL
     * runs on the one H2 database, whereas the platform sends it to the database of the route.
     */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int execute(DBRoute route, String sql, SqlParameter[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Each element of a row is a SqlParameter or a plain value. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String name, DBRoute route, SqlBuilder builder) {
        return run(conn -> {
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement ps = prepare(conn, builder.getSql(), builder.getParams());
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        });
    }

    public static long genGlobalLongId() {
        return query(DBRoute.meta, "select next value for t_id_seq", new SqlParameter[0], rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }

    /** Runs on the thread's transaction connection, or on a connection of its own. */
    private static <T> T run(Work<T> work) {
        try {
            Connection current = TX.currentConnection();
            if (current != null) {
                return work.run(current);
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

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params == null ? new Object[0] : params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }
}
