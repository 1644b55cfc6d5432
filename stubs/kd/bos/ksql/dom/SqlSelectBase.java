package kd.bos.ksql.dom;

/**
 * Platform stand-in (Kingdee Cosmic): a query; here only the subquery of {@code IF [NOT] EXISTS (...)}.
 */
public abstract class SqlSelectBase {
}
