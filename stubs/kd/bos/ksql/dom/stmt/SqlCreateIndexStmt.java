package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.visitor.ASTVisitorBase;

/**
 * Platform stand-in (Kingdee Cosmic): {@code CREATE [UNIQUE] INDEX indexName ON tableName (columns)}; the
 * columns are checked for syntax but not kept.
 */
public class SqlCreateIndexStmt extends SqlStmt {

    public static final int TYPE = 5;

    public final String indexName;
    public final String tableName;

    public SqlCreateIndexStmt(String indexName, String tableName) {
        super(TYPE);
        this.indexName = indexName;
        this.tableName = tableName;
    }

    @Override
    public <T> T accept(ASTVisitorBase<T> visitor) {
        return visitor.visitSqlCreateIndexStmt(this);
    }
}
