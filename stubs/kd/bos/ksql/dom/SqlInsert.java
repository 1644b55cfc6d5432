package kd.bos.ksql.dom;

import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): {@code INSERT INTO tableName (columnList) VALUES (valueList)};
 * the columns are names (String), the values {@link kd.bos.ksql.dom.expr.SqlExpr}s, as many as the columns.
 */
public class SqlInsert {

    public final String tableName;
    public final List<Object> columnList;
    public final List<Object> valueList;

    public SqlInsert(String tableName, List<Object> columnList, List<Object> valueList) {
        this.tableName = tableName;
        this.columnList = columnList;
        this.valueList = valueList;
    }
}
