package kd.bos.sqlscript;

import java.sql.Types;

/**
 * Platform stand-in (Kingdee Cosmic): the KSQL data type codes of the SQL script tools and
 * their {@link java.sql.Types} counterparts.
 */
public class KSQLDataType {

    private KSQLDataType() {
    }

    /** The {@link java.sql.Types} code of a KSQL type code; {@link Types#OTHER} when unknown. */
    public static int getJavaSQLType(int ksqlType) {
        switch (ksqlType) {
            case 0:
                return Types.CHAR;
            case 1:
                return Types.VARCHAR;
            case 2:
                return Types.NCHAR;
            case 3:
                return Types.NVARCHAR;
            case 6:
                return Types.BLOB;
            case 7:
                return Types.CLOB;
            case 8:
                return Types.NCLOB;
            case 9:
                return Types.INTEGER;
            case 10:
                return Types.SMALLINT;
            case 11:
                return Types.BIGINT;
            case 12:
                return Types.DATE;
            case 14:
                return Types.DECIMAL;
            case 15:
                return Types.SQLXML;
            default:
                return Types.OTHER;
        }
    }
}
