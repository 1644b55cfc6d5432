package kd.bos.ksql.visitor;

import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;

/**
 * Platform stand-in (Kingdee Cosmic): a visitor of parsed statements ({@link SqlStmt#accept}); every visit
 * returns null except {@link #visitSqlIfStmt}, which visits the IF's statements with this same visitor.
 */
public class ASTVisitorBase<T> {

    public T visitSqlInsertStmt(SqlInsertStmt stmt) {
        return null;
    }

    public T visitSqlDeleteStmt(SqlDeleteStmt stmt) {
        return null;
    }

    public T visitSqlUpdateStmt(SqlUpdateStmt stmt) {
        return null;
    }

    public T visitSqlCreateTableStmt(SqlCreateTableStmt stmt) {
        return null;
    }

    public T visitSqlCreateIndexStmt(SqlCreateIndexStmt stmt) {
        return null;
    }

    public T visitSqlExecStmt(SqlExecStmt stmt) {
        return null;
    }

    /** Visits the IF's statements in order and returns the result of the last one (null if none). */
    public T visitSqlIfStmt(SqlIfStmt stmt) {
        T result = null;
        for (SqlStmt inner : stmt.trueStmtList) {
            result = inner.accept(this);
        }
        return result;
    }
}
