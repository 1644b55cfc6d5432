package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * Platform stand-in (Kingdee Cosmic): a column of CREATE TABLE,
 * {@code name TYPE[(length[,scale])] [DEFAULT expr] [NULL | NOT NULL]}. {@code dataType} is upper case;
 * {@code length} is 0 when not written (1 for CHAR/VARCHAR/NCHAR/NVARCHAR, as in SQL); {@code allowNull} is
 * TRUE for NULL, FALSE for NOT NULL, null when neither is written; {@code defaultValueExpr} is null without
 * DEFAULT.
 */
public class SqlColumnDef {

    public final String name;
    public final String dataType;
    public final int length;
    public final SqlExpr defaultValueExpr;
    public final Boolean allowNull;

    public SqlColumnDef(String name, String dataType, int length, SqlExpr defaultValueExpr, Boolean allowNull) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.defaultValueExpr = defaultValueExpr;
        this.allowNull = allowNull;
    }
}
