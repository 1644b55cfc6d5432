package kd.bos.ksql.dom.stmt;

import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): {@code IF condition stmt} or {@code IF condition BEGIN stmts END};
 * the condition is a {@link kd.bos.ksql.dom.expr.SqlExistsExpr}.
 */
public class SqlIfStmt extends SqlStmt {

    public static final int TYPE = 7;

    public final SqlExpr condition;
    /** The statements run when the condition holds. */
    public final List<SqlStmt> trueStmtList;

    public SqlIfStmt(SqlExpr condition, List<SqlStmt> trueStmtList) {
        super(TYPE);
        this.condition = condition;
        this.trueStmtList = trueStmtList;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlIfStmt(this);
    }
}
