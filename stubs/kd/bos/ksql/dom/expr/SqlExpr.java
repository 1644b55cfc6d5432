package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): an expression of a parsed KSQL statement.
 */
public abstract class SqlExpr {
}
