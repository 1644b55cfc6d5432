package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): {@code left operator right}, the operator being one of
 * {@code = <> != < > <= >= AND OR} (keywords in upper case).
 */
public class SqlBinaryOpExpr extends SqlExpr {

    public final SqlExpr left;
    public final String operator;
    public final SqlExpr right;

    public SqlBinaryOpExpr(SqlExpr left, String operator, SqlExpr right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator + " " + right + ")";
    }
}
