package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): a DELETE statement.
 */
public class SqlDeleteStmt extends SqlStmt {

    public static final int TYPE = 2;

    public final SqlDelete delete;

    public SqlDeleteStmt(SqlDelete delete) {
        super(TYPE);
        this.delete = delete;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlDeleteStmt(this);
    }
}
