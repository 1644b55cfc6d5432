package kd.bos.db;

/**
 * Platform stand-in (Kingdee Cosmic): a statement parameter of {@link DB}: a value and,
 * when given, its {@link java.sql.Types} code.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter() {
        super();
    }

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
