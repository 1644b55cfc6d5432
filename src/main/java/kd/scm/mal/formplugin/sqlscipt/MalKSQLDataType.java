/*
 * Converts between the module's own column type codes and java.sql.Types values in both
 * directions, with EMPTY returned for any code that has no counterpart. The builder uses
 * javaSqlType2KSQLDataType to classify result-set columns, and the resulting codes decide how each
 * value is quoted or diverted when scripts are generated.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.sql.Types;

final class MalKSQLDataType {
    /**
     * Codes 4, 5 and 13 are not defined, so getJavaSQLType maps them to EMPTY like any other
     * unknown code.
     */
    public static final int CHAR = 0;
    public static final int VARCHAR = 1;
    public static final int NCHAR = 2;
    public static final int NVARCHAR = 3;
    public static final int BLOB = 6;
    public static final int CLOB = 7;
    public static final int NCLOB = 8;
    public static final int INT = 9;
    public static final int SMALLINT = 10;
    public static final int BIGINT = 11;
    public static final int DATETIME = 12;
    public static final int DECIMAL = 14;
    public static final int XMLTYPE = 15;


    /**
     * Same value as Types.OTHER, which lets it serve as the unknown result in both directions.
     */
    public static final int EMPTY = 1111;

    /**
     * DATETIME yields the DATE code, while the reverse method accepts both DATE and TIMESTAMP, so
     * a TIMESTAMP converted there and back comes out as DATE.
     */
    public static int getJavaSQLType(int iKSQLType) {
        switch (iKSQLType) {
            case CHAR:
                return 1; // CHAR
            case VARCHAR:
                return 12; // VARCHAR
            case NCHAR:
                return -15; // NCHAR
            case NVARCHAR:
                return -9; // NVARCHAR
            case BLOB:
                return 2004; // BLOB
            case CLOB:
                return 2005; // CLOB
            case NCLOB:
                return 2011; // NCLOB
            case INT:
                return 4; // INTEGER
            case SMALLINT:
                return 5; // SMALLINT
            case BIGINT:
                return -5; // BIGINT
            case DATETIME:
                return 91; // DATE
            case DECIMAL:
                return 3; // DECIMAL
            case XMLTYPE:
                return 2009; //xml
            default:
                return EMPTY;
        }
    }

    /**
     * Several JDBC types collapse onto one code: NCLOB, LONGNVARCHAR and LONGVARCHAR all become
     * NCLOB, and DATE and TIMESTAMP both become DATETIME. Any unlisted type, for example
     * Types.NUMERIC, yields EMPTY, which is why the builder handles scale-0 NUMBER columns itself.
     */
    public static int javaSqlType2KSQLDataType(int javaType) {
        switch (javaType) {
            case Types.CHAR:
                return MalKSQLDataType.CHAR;
            case Types.VARCHAR:
                return MalKSQLDataType.VARCHAR;
            case Types.NCHAR:
                return MalKSQLDataType.NCHAR;
            case Types.NVARCHAR:
                return MalKSQLDataType.NVARCHAR;
            case Types.BLOB:
                return MalKSQLDataType.BLOB;
            case Types.CLOB:
                return MalKSQLDataType.CLOB;
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return MalKSQLDataType.NCLOB;
            case Types.INTEGER:
                return MalKSQLDataType.INT;
            case Types.SMALLINT:
                return MalKSQLDataType.SMALLINT;
            case Types.BIGINT:
                return MalKSQLDataType.BIGINT;
            case Types.DATE:
            case Types.TIMESTAMP:
                return MalKSQLDataType.DATETIME;
            case Types.DECIMAL:
                return MalKSQLDataType.DECIMAL;
            case Types.SQLXML:
                return MalKSQLDataType.XMLTYPE;
            default:
                return MalKSQLDataType.EMPTY;
        }
    }
}
