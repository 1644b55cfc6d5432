package kd.bos.ksql.dom.stmt;

import java.util.List;

import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): {@code CREATE TABLE name (columnList)}.
 */
public class SqlCreateTableStmt extends SqlStmt {

    public static final int TYPE = 4;

    public final String name;
    public final List<SqlColumnDef> columnList;

    public SqlCreateTableStmt(String name, List<SqlColumnDef> columnList) {
        super(TYPE);
        this.name = name;
        this.columnList = columnList;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlCreateTableStmt(this);
    }
}
