package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): an UPDATE statement.
 */
public class SqlUpdateStmt extends SqlStmt {

    public static final int TYPE = 3;

    public final SqlUpdate update;

    public SqlUpdateStmt(SqlUpdate update) {
        super(TYPE);
        this.update = update;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlUpdateStmt(this);
    }
}
