package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Database;

/**
 * Platform stand-in (Kingdee Cosmic): raw SQL on the physical database, here the embedded
 * H2 database of {@link Database} (every route reaches it). Queries hand the JDBC result set
 * to a {@link ResultSetHandler} (a CLOB read with getObject comes as its text); the table metadata readers find a table by its
 * name in any case and give column names in lower case. SQL errors are thrown as
 * {@link KDException} ({@link BosErrorCode#sQL}).
 */
public class DB {

    private DB() {
    }

    /** Runs a query and gives what the handler makes of its open result set. */
    public static <T> T query(DBRoute dbRoute, String sql, kd.bos.dataentity.SqlParameter[] params,
                              ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(textClobs(rs));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    /** The result set as the platform hands it: a CLOB read with getObject comes as its text. */
    private static ResultSet textClobs(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
            try {
                Object value = method.invoke(rs, args);
                if ("getObject".equals(method.getName()) && value instanceof Clob) {
                    Clob clob = (Clob) value;
                    return clob.getSubString(1, (int) clob.length());
                }
                return value;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * Runs a statement; a parameter is a plain value or a {@link kd.bos.dataentity.SqlParameter}.
     * Gives true when the statement produced a result set (JDBC's meaning).
     */
    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** The primary key columns of a table, in key order, lower case; empty when it has none. */
    public static List<String> getPrimaryKeys(DBRoute dbRoute, String tableName) {
        try {
            DatabaseMetaData md = Database.connection().getMetaData();
            String table = physicalName(md, tableName);
            TreeMap<Integer, String> keys = new TreeMap<>();
            if (table != null) {
                try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
                    while (rs.next()) {
                        keys.put(rs.getInt("KEY_SEQ"), lower(rs.getString("COLUMN_NAME")));
                    }
                }
            }
            return new ArrayList<>(keys.values());
        } catch (SQLException e) {
            throw failure(tableName, e);
        }
    }

    /** The indexes of a table (the primary key's too), each with its columns in index order. */
    public static List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName) {
        try {
            DatabaseMetaData md = Database.connection().getMetaData();
            String table = physicalName(md, tableName);
            Map<String, TreeMap<Integer, String>> indexes = new LinkedHashMap<>();
            if (table != null) {
                try (ResultSet rs = md.getIndexInfo(null, null, table, false, false)) {
                    while (rs.next()) {
                        String column = rs.getString("COLUMN_NAME");
                        if (!table.equals(rs.getString("TABLE_NAME")) || column == null) {
                            continue;
                        }
                        indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new TreeMap<>())
                                .put(rs.getInt("ORDINAL_POSITION"), lower(column));
                    }
                }
            }
            List<IndexInfo> result = new ArrayList<>();
            for (TreeMap<Integer, String> columns : indexes.values()) {
                List<IndexInfo.IndexFieldInfo> fields = new ArrayList<>();
                for (String column : columns.values()) {
                    fields.add(new IndexInfo.IndexFieldInfo(column));
                }
                result.add(new IndexInfo(fields));
            }
            return result;
        } catch (SQLException e) {
            throw failure(tableName, e);
        }
    }

    /** The columns of a table in table order: lower-case name and {@link Types} code. */
    public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName) {
        try {
            DatabaseMetaData md = Database.connection().getMetaData();
            String table = physicalName(md, tableName);
            TreeMap<Integer, FieldInfo> fields = new TreeMap<>();
            if (table != null) {
                try (ResultSet rs = md.getColumns(null, null, escape(md, table), null)) {
                    while (rs.next()) {
                        if (table.equals(rs.getString("TABLE_NAME"))) {
                            fields.put(rs.getInt("ORDINAL_POSITION"),
                                    new FieldInfo(lower(rs.getString("COLUMN_NAME")), rs.getInt("DATA_TYPE")));
                        }
                    }
                }
            }
            return new ArrayList<>(fields.values());
        } catch (SQLException e) {
            throw failure(tableName, e);
        }
    }

    /** The kind of the route's database: always {@link DBType#H2}. */
    public static DBType getDBType(DBRoute dbRoute) {
        return DBType.H2;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof kd.bos.dataentity.SqlParameter) {
                kd.bos.dataentity.SqlParameter p = (kd.bos.dataentity.SqlParameter) param;
                if (p.getValue() == null) {
                    ps.setObject(i + 1, null);
                } else if (p.getDbType() == Types.OTHER) {
                    ps.setObject(i + 1, p.getValue());
                } else {
                    ps.setObject(i + 1, p.getValue(), p.getDbType());
                }
            } else {
                ps.setObject(i + 1, param);
            }
        }
    }

    /** The stored name of a user table named in any case (upper case first), or null. */
    private static String physicalName(DatabaseMetaData md, String tableName) throws SQLException {
        if (tableName == null) {
            return null;
        }
        String name = tableName.trim();
        String[] candidates = {name.toUpperCase(Locale.ROOT), name, name.toLowerCase(Locale.ROOT)};
        for (String candidate : candidates) {
            try (ResultSet rs = md.getTables(null, null, escape(md, candidate), null)) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    if (candidate.equals(rs.getString("TABLE_NAME"))
                            && !"INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /** Escapes the pattern characters of a name for the metadata readers that take patterns. */
    private static String escape(DatabaseMetaData md, String name) throws SQLException {
        String esc = md.getSearchStringEscape();
        if (esc == null || esc.isEmpty()) {
            return name;
        }
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    private static String lower(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    private static KDException failure(String what, Exception e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + " (" + what + ")");
    }
}
