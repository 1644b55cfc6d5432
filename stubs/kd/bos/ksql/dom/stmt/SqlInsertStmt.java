package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): an INSERT statement.
 */
public class SqlInsertStmt extends SqlStmt {

    public static final int TYPE = 1;

    public final SqlInsert insert;

    public SqlInsertStmt(SqlInsert insert) {
        super(TYPE);
        this.insert = insert;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlInsertStmt(this);
    }
}
