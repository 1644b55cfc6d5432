package kd.bos.db;

import java.sql.ResultSet;

/**
 * Platform stand-in (Kingdee Cosmic): reads the JDBC result set of
 * {@link DB#query(DBRoute, String, kd.bos.dataentity.SqlParameter[], ResultSetHandler)}
 * while it is open.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
