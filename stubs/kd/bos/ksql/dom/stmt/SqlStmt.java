package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): a parsed KSQL statement. {@code type} tells the kind: INSERT 1,
 * DELETE 2, UPDATE 3 (the data statements, whose values the script check compares with the table's
 * columns), CREATE TABLE 4, CREATE INDEX 5, EXEC 6, IF 7 (see each class's {@code TYPE}).
 */
public abstract class SqlStmt {

    public final int type;

    protected SqlStmt(int type) {
        this.type = type;
    }

    /** Calls the visitor's visit method of this statement's class and returns its result. */
    public abstract <T> T accept(ASTVisitorBase<T> visitor);
}
