package kd.bos.ksql.dom.stmt;

import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): {@code EXEC processName param, ...}; the procedure name is upper case
 * (procedure names ignore case), the parameters are expressions.
 */
public class SqlExecStmt extends SqlStmt {

    public static final int TYPE = 6;

    public final String processName;
    public final List<SqlExpr> paramList;

    public SqlExecStmt(String processName, List<SqlExpr> paramList) {
        super(TYPE);
        this.processName = processName;
        this.paramList = paramList;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlExecStmt(this);
    }
}
