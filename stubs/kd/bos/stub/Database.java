package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): the physical database behind {@code kd.bos.db.DB}, an
 * embedded in-memory H2 database reached through plain JDBC. One connection serves the whole
 * run, in auto-commit; every {@code DBRoute} lands on it. {@link #reset()} empties it when a
 * run starts, {@link #runScript(String)} runs the host driver's {@code sql FILE.sql} scripts.
 */
public final class Database {

    private static final String URL = "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1";

    private static Connection connection;

    private Database() {
    }

    /** The run's connection, opened on first use (auto-commit). */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                connection.setAutoCommit(true);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the embedded database: " + e.getMessage(), e);
        }
    }

    /** Drops every table, index, sequence and view: a fresh empty database. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            PhysicalTables.reset();
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reset the embedded database: " + e.getMessage(), e);
        }
    }

    /**
     * Runs a script of statements separated by {@code ;} (a {@code ;} inside quotes does not
     * split; line comments ({@code --}) and block comments are dropped).
     */
    public static synchronized void runScript(String sql) {
        if (sql == null) {
            return;
        }
        try (Statement st = connection().createStatement()) {
            for (String statement : split(sql)) {
                try {
                    st.execute(statement);
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage() + " in: " + statement, e);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (sql.charAt(end) == c) {
                        if (end + 1 < n && sql.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end + 1, n);
                current.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
                current.append(' ');
            } else if (c == ';') {
                add(statements, current);
                i++;
            } else {
                current.append(c);
                i++;
            }
        }
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
