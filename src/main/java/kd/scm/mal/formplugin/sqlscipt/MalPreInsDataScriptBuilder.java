/*
 * Produces a data script for one table: for each row matched by the caller's filter it writes a
 * DELETE keyed on the row's key columns, followed by an INSERT carrying the row's values.
 * genInsertSQLScript resolves the key columns and the select list, genInsertScript runs the SELECT
 * and walks the result set, and GetStr renders each value as an SQL literal. Long CLOB/NCLOB text,
 * BLOB and XML values are diverted into a per-row XML document of MalPreInsLongTextData entries
 * named by GetXmlFileName. The result map holds the script under "sql" and, when any row produced
 * such a document, a map of file name to StringWriter under "xml".
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.IndexInfo;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.DBVersion;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

final class MalPreInsDataScriptBuilder {
    private final static Log log = LogFactory.getLog(MalPreInsDataScriptBuilder.class);
    /**
     * Compared with compareTo, so any DECIMAL equal to zero at any scale, such as 0 or 0.0000, is
     * written as 0.00.
     */
    private BigDecimal ZERO = new BigDecimal("0.00");

    private static final String WHERE =" WHERE ";
    /**
     * 生成预处理数据的SQL脚本
     *
     * @param strTableName - 表名
     * @param strFields    - 预处理的表字段（若字段有别名则表示为"field as alisa"，要求转大写）
     * @param strWhere     - WHERE 条件
     * @param strOders     - ORDER BY 字句
     * @param strDesc      - 描述信息
     * @return sql脚本
     */
    public final Map<String, Object> genInsertSQLScript(DBRoute dbRoute, String strTableName, String strFields, String strWhere,
                                                        String strOders, String strDesc) {
        if (dbRoute == null || StringUtils.isBlank(dbRoute.getRouteKey()))
            throw new KDException(BosErrorCode.bOS,
                    new Object[]{ResManager.loadKDString("DBRoute 不能为空！", "MalPreInsDataScriptBuilder_0", "scm-mal-formplugin", new Object[0])});

        // Keyed by output column name (the alias if one was found, otherwise the field text), with
        // the select expression as the value. Primary keys go in first, so they lead the list; a
        // later field with the same key replaces the value but keeps the original position.
        Map<String, String> filedMap = new LinkedHashMap<>(16); //filed as alise
        // Each row's DELETE is built from its key values, so a table without a primary key is
        // rejected before any query runs.
        List<String> pkColNames = DB.getPrimaryKeys(dbRoute, strTableName);
        if (pkColNames.isEmpty()) {
            log.error("Table " + strTableName + ": primary key not defined.");
            throw new KDException(BosErrorCode.bOS, new Object[]{ResManager.loadKDString("表未定义主键，不能生成脚本！", "MalPreInsDataScriptBuilder_1", "scm-mal-formplugin", new Object[0])});
        }

        // Holds upper-case key names, which are later matched against upper-cased result-set
        // column names. The keys are also forced into the select list so that every row carries
        // the values its DELETE needs.
        HashSet<String> mapPKCols = new HashSet<>(16);
        for (String pk : pkColNames) {
            String upperPK = pk.toUpperCase();
            mapPKCols.add(upperPK);
            filedMap.put(upperPK, upperPK);
        }

        List<IndexInfo> indexInfo = DB.getIndexInfo(dbRoute, strTableName);

        //多语言
        if (strTableName.endsWith("_l")) { //多语言表
            multip: for (IndexInfo info : indexInfo) {
                int i = 0;
                List<IndexInfo.IndexFieldInfo> indexFieldInfo = info.getIndexFieldInfo();
                for (IndexInfo.IndexFieldInfo fieldInfo : indexFieldInfo) {
                    String fieldName = fieldInfo.getFieldName();
                    if (StringUtils.equalsIgnoreCase("FLOCALEID", fieldName))
                        i++;
                    if (StringUtils.equalsIgnoreCase("FID", fieldName))
                        i++;
                    if (i >= 2) {
                        mapPKCols.clear();
                        for (IndexInfo.IndexFieldInfo idxFld : indexFieldInfo) {
                            String fieldName2 = idxFld.getFieldName();
                            mapPKCols.add(fieldName2.toUpperCase());
                        }
                        // Stops at the first qualifying index, so later indexes are never
                        // examined.
                        break multip;
                    }
                }
            }
        }

        // Every run of spaces is removed before splitting on commas; for example, "fid, fname"
        // becomes ["fid", "fname"].
        String[] fields = strFields.replaceAll(" +", "").split(",");
        for (String field : fields) {
            String[] aliasFields = new String[]{"", ""};
            int indAlias = StringUtils.lastIndexOfIgnoreCase(field, " as ");
            if (indAlias > 0) {
                aliasFields[0] = field.substring(0, indAlias);
                aliasFields[1] = field.substring(indAlias + 3, field.length());
            } else {
                int indSpace = field.lastIndexOf(' ');
                if (indSpace > 0) {
                    aliasFields[0] = field.substring(0, indSpace);
                    aliasFields[1] = field.substring(indSpace, field.length());
                }
            }
            // A field without an alias is keyed by its own text, so repeating a key name in the
            // same case leaves the existing entry unchanged.
            if (StringUtils.isNotBlank(aliasFields[1]))
                filedMap.put(aliasFields[1], field);
            else
                filedMap.put(field, field);
        }

        StringBuffer sqlFields = new StringBuffer();
        for (String field : filedMap.values())
            sqlFields.append(field).append(',');
        if (sqlFields.length() == 0)
            return null;

        String consFields = sqlFields.substring(0, sqlFields.length() - 1);
        return genInsertScript(dbRoute, strTableName, mapPKCols, consFields, strWhere, strOders, strDesc);
    }

    /**
     * Builds the SELECT, omitting WHERE and ORDER BY when they are blank. For example, table T,
     * fields "A, B" and where "A>1" give "SELECT A, B FROM T  WHERE A>1 ".
     */
    private static String getDataSql(String strTableName, String strFieldList, String strWhere, String strOder) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(strFieldList).append(" FROM ");
        sb.append(strTableName).append(' ');
        sb.append(StringUtils.isNotBlank(strWhere) ? (" WHERE " + strWhere) : "").append(' ');
        sb.append(StringUtils.isNotBlank(strOder) ? ("ORDER BY " + strOder) : "");
        return sb.toString();
    }

    /**
     * Writes a comment banner that names desc and the current time, ending with CRLF.
     */
    private static void genHeadScript(String desc, StringBuilder sbScript) {
        sbScript.append("/****** Object:Data   ").append(desc).append("    Script Date: ");
        sbScript.append(new Date()).append(" ******/");
        sbScript.append("\r\n");
    }

    /**
     * Writes a filtered or table-wide DELETE, ending with a semicolon and the platform line
     * separator.
     */
    private static void genDeleteScript(String strTableName, String strWhere, StringBuilder sb) {
        sb.append("DELETE ").append(strTableName);
        sb.append(StringUtils.isNotBlank(strWhere) ? (WHERE + strWhere) : "");
        sb.append(';').append(System.getProperty("line.separator"));
    }

    /**
     * Runs the select once, and all script text is built inside the result-set handler while the
     * result set is still open.
     */
    private Map<String, Object> genInsertScript(final DBRoute dbRoute, final String strTableName, final HashSet mapPKCols,
                                                String colFields, String strWhere, String strOders, String strDesc) {
        // Upper-casing into a HashSet drops names that differ only in case, such as fid and FID,
        // but leaves the SELECT column order to set iteration. The INSERT column list is rebuilt
        // from result-set metadata, so it stays aligned with the values.
        final String[] cols = colFields.split(",");
        HashSet<String> setCols = new HashSet<>();
        for (String colStr : cols)
            setCols.add(colStr.toUpperCase());
        final String consFields = String.join(", ", setCols.toArray(new String[setCols.size()]));
        String strSQL = getDataSql(strTableName, consFields, strWhere, strOders);
        return DB.query(dbRoute, strSQL, new SqlParameter[]{}, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws KDException {
                try {
                    List<MalColumn> columns = new ArrayList<MalColumn>();
                    HashMap<String, Object> longTextDataFile = new HashMap<>();
                    // Columns are filled from metadata before the first rs.next(), so every row
                    // reuses the same name, type and index list.
                    String strSQL = getInsertFieldSQL(strTableName, rs, columns);

                    StringBuilder sbScript = new StringBuilder();
                    while (rs.next()) {
                        StringBuilder valuesSQL = new StringBuilder();
                        valuesSQL.append("VALUES (");
                        /*获取每条数据的主键信息*/
                        Map<String, Object[]> dictPK = new HashMap<>();
                        Map<String, String[]> dictLongTextCol = new HashMap<>();
                        String xmlValue; //超长字符值
                        for (MalColumn col : columns) {
                            // The name is upper-cased because mapPKCols holds only upper-case
                            // names.
                            if (mapPKCols.contains(col.getName().toUpperCase())) { //如果是主键
                                Object objValue = rs.getObject(col.getIndex());
                                dictPK.put(col.getName(), new Object[]{Integer.valueOf(col.getType()), objValue});
                            }

                            // A new ref, reset to empty for each column, stops one column's
                            // diverted text from leaking into the next. GetStr returns the inline
                            // literal and may place text destined for the XML file in the ref.
                            xmlValue = "";
                            RefObject<String> xmlValueRef=new RefObject<>(xmlValue);
                            valuesSQL.append(GetStr(dbRoute,strTableName, col, rs, xmlValueRef)).append(',');
                            xmlValue = xmlValueRef.argvalue;
                            if (StringUtils.isNotBlank(xmlValue)) {
                                String[] val = new String[2];
                                val[0] = xmlValue;
                                // Only BLOB is tagged blob; XML values and long CLOB/NCLOB text
                                // are tagged nclob.
                                if (col.getType() == MalKSQLDataType.BLOB) {
                                    val[1] = "blob";
                                } else {
                                    val[1] = "nclob";
                                }
                                dictLongTextCol.put(col.getName(), val);
                            }
                        }

                        String strVal = valuesSQL.toString();
                        // Replaces the final comma with the closing parenthesis; for example,
                        // "VALUES (1,'a'," becomes "VALUES (1,'a'); ".
                        strVal = strVal.substring(0, strVal.length() - 1) + "); ";

                        // Deleting by key before inserting lets the script be run again without
                        // creating duplicate rows.
                        sbScript.append("DELETE FROM ").append(strTableName);
                        sbScript.append(WHERE);
                        int i = 0;
                        for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
                            if (0 < i++) {
                                sbScript.append(" and ");
                            }
                            int type = (Integer) entry.getValue()[0];
                            String pkVal = entry.getValue()[1].toString();
                            // Only the four character types are quoted; other key types are
                            // written bare. For example, FID 1001 gives FID = 1001, while an
                            // NVARCHAR FNUMBER A01 gives FNUMBER = 'A01'.
                            if (type != MalKSQLDataType.CHAR & type != MalKSQLDataType.VARCHAR & type != MalKSQLDataType.NCHAR & type != MalKSQLDataType.NVARCHAR) {
                                sbScript.append(entry.getKey()).append(" = ").append(pkVal);
                            } else {
                                sbScript.append(entry.getKey()).append(" = '").append(pkVal).append("'");
                            }
                        }

                        sbScript.append(';').append(System.getProperty("line.separator"));
                        // strSQL ends with ") ", so the VALUES clause follows on the same line.
                        sbScript.append(strSQL);
                        sbScript.append(strVal);
                        sbScript.append(System.lineSeparator());

                        // A fresh collection for each row means each row that has diverted data
                        // gets its own XML document.
                        MalPreInsLongTextDataCollection ltds = new MalPreInsLongTextDataCollection();
                        for (Map.Entry<String, String[]> item : dictLongTextCol.entrySet()) {
                            if (StringUtils.isNotBlank(item.getValue()[0])) {
                                MalPreInsLongTextData longTextData = new MalPreInsLongTextData();
                                longTextData.setDbKey(dbRoute.getRouteKey());
                                longTextData.setTable(strTableName);
                                longTextData.setColname(item.getKey());
                                longTextData.setTexttype(item.getValue()[1]);
                                List<MalPKCol> pkCols = new ArrayList<>(16);
                                longTextData.setPkCol(pkCols);
                                // Each entry copies all of the row's key columns, with values as
                                // strings, so it identifies its row by the same key used in the
                                // DELETE.
                                for (Map.Entry<String, Object[]> pk : dictPK.entrySet()) {
                                    MalPKCol pkCol = new MalPKCol();
                                    pkCol.setName(pk.getKey());
                                    pkCol.setType((Integer) dictPK.get(pk.getKey())[0]);
                                    pkCol.setValue(dictPK.get(pk.getKey())[1].toString());
                                    pkCols.add(pkCol);
                                }
                                longTextData.setData(item.getValue()[0]);
                                ltds.add(longTextData);
                            }
                        }
                        if (ltds.size() > 0) {
                            // A new JAXBContext is created for every row that has diverted data.
                            JAXBContext cont = JAXBContext.newInstance(MalPreInsLongTextDataCollection.class);
                            Marshaller marshaller = cont.createMarshaller();
                            StringWriter sw = new StringWriter();
                            marshaller.marshal(ltds, sw);

                            String strxmlFileName = GetXmlFileName(strTableName, dictPK);
                            // A later row whose file name matches an earlier one replaces that
                            // row's StringWriter in this map.
                            longTextDataFile.put(strxmlFileName, sw);
                        }
                    }
                    Map<String, Object> resultMap = new HashMap<>();
                    resultMap.put("sql", sbScript.toString());
                    if (!longTextDataFile.isEmpty()) {
                        resultMap.put("xml", longTextDataFile);
                    }
                    return resultMap;
                } catch (SQLException | JAXBException e) {
                    // SQL and JAXB failures are wrapped in a KDException with the SQL error code
                    // and the original message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            }

            // Builds the INSERT column list from result-set metadata and records each column's
            // type code and 1-based index in the same pass. A NUMERIC column named NUMBER with
            // scale 0 becomes INT up to precision 10 and BIGINT from 11 to 19. For example,
            // NUMBER(19,0) becomes BIGINT, and a VARCHAR reported as text becomes NCLOB.
            private String getInsertFieldSQL(String strTableName, ResultSet rs, List<MalColumn> columns)
                    throws SQLException {
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int fieldCount = resultSetMetaData.getColumnCount();
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(strTableName).append("(");
                for (int i = 1; i <= fieldCount; ++i) {
                    String fieldName = resultSetMetaData.getColumnName(i);
                    int colType = resultSetMetaData.getColumnType(i);
                    MalColumn col = new MalColumn();
                    // setName validates the name, so a column whose name is not a Java identifier
                    // aborts the whole script.
                    col.setName(fieldName);
                    String colTypeName = resultSetMetaData.getColumnTypeName(i);
                    if (colType == java.sql.Types.NUMERIC
                            && "NUMBER".equals(colTypeName)
                            && resultSetMetaData.getScale(i) == 0) {
                        int precision = resultSetMetaData.getPrecision(i);
                        if (precision > 10 && precision <= 19)
                            col.setType(MalKSQLDataType.BIGINT);
                        else if (precision <= 10) // 0-10
                            col.setType(MalKSQLDataType.INT);
                    } else if (colType == java.sql.Types.VARCHAR
                            && "text".equals(resultSetMetaData.getColumnTypeName(i))) {
                        col.setType(MalKSQLDataType.NCLOB);
                    } else {
                        col.setType(MalKSQLDataType.javaSqlType2KSQLDataType(colType));
                    }

                    col.setIndex(i);
                    columns.add(col);
                    sb.append(fieldName).append(',');
                }
                String strInsertSQL = sb.toString();
                // Drops the trailing comma; for example, columns FID and FNAME give "INSERT INTO
                // T(FID,FNAME) ".
                String strSQL = strInsertSQL.substring(0, strInsertSQL.length() - 1) + ") ";
                return strSQL;
            }
        });
    }

    /**
     * Builds the name as isv_major.minor.YYWW_table.key.xml from the ISV id, the first two
     * dot-separated parts of DBVersion, the two-digit year, the unpadded week number, the table
     * and a key value. A blank key part is replaced by a random UUID.
     */
    private String GetXmlFileName(String strTableName, Map<String, Object[]> dictPK) {
        String strxmlFileName = "";
        String strPKValue = "";
        if (dictPK != null) {
            // strPKValue keeps only the last entry visited, with its trailing underscore removed
            // later by the substring. A null value leaves it blank, which selects the UUID.
            for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
                Object value = entry.getValue()[1];
                strPKValue = value == null ? "" : value.toString() + "_";
            }
        }
        int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        String isv = ISVService.getISVInfo().getId();
        // One specific ISV id is shortened to kd; every other id is used as is.
        if ("kingdee".equals(isv)) {
            isv = "kd";
        }
        // ver[1] requires DBVersion to contain at least one dot.
        String[] ver = DBVersion.getVer().split("\\.");
        strxmlFileName = String.format("%s_%s.%s.%s%s_%s.%s.xml", isv, ver[0], ver[1], year, week, strTableName, StringUtils.isBlank(strPKValue) ? UUID.randomUUID() : strPKValue.substring(0, strPKValue.length() - 1));
        return strxmlFileName;
    }

    /**
     * Renders one column of the current row as an SQL literal. It adds an N prefix for national
     * types on SQL Server, a {ts'...'} escape for DATETIME on other databases, and single quotes
     * for character and CLOB types. Text that cannot be inlined is handed back through the ref.
     */
    private String GetStr(DBRoute dbRoute,String tableName, MalColumn col, ResultSet rs, RefObject<String> xmlValue) throws SQLException {
        // Checked with getObject before any typed getter, so a null of any type becomes the bare
        // NULL keyword.
        boolean isNull = rs.getObject(col.getIndex()) == null;
        if (isNull) {
            return "NULL";
        }

        StringBuilder sb=new StringBuilder();
        int colType = col.getType();

        DBType dbtype=DB.getDBType(dbRoute);
        if (DBType.SQLServer == dbtype) {
            if (colType == MalKSQLDataType.NVARCHAR || colType == MalKSQLDataType.NCLOB ||
                    colType == MalKSQLDataType.NCHAR) {
                sb.append('N');
            }
        } else if (colType == MalKSQLDataType.DATETIME) {
            sb.append("{ts'");
        }

        boolean withMark = colType == MalKSQLDataType.NVARCHAR ||
                colType == MalKSQLDataType.NCLOB || colType == MalKSQLDataType.NCHAR ||
                colType == MalKSQLDataType.VARCHAR || colType == MalKSQLDataType.CHAR || colType == MalKSQLDataType.CLOB;
        if (withMark) {
            sb.append("'");
        }

        // A zero DECIMAL is written as 0.00; other decimals fall through to the generic toString
        // branch at the end.
        if (colType == MalKSQLDataType.DECIMAL && 0 == ZERO.compareTo(rs.getBigDecimal(col.getIndex()))) {
            sb.append("0.00");
        } else if (colType == MalKSQLDataType.XMLTYPE) {
            SQLXML objValue = rs.getSQLXML(col.getIndex());
            String value = objValue == null ? "'<xml></xml>'" : objValue.toString();
            xmlValue.argvalue = value;
        } else if (colType == MalKSQLDataType.NCLOB || colType == MalKSQLDataType.CLOB) {
            Object clob = null;
            // On DM the text is read with getString; other databases use getObject and its
            // toString.
            if (dbtype == DBType.DM) {
                clob = rs.getString(col.getIndex());
            } else {
                clob = rs.getObject(col.getIndex());
            }
            // Text under 1000 characters is inlined with quotes doubled, so O'Neil becomes
            // O''Neil. Text of 1000 characters or more goes to the ref, and a single space is
            // inlined in its place.
            if (clob == null || clob.toString().length() < 1000) {
                String value = clob == null ? "" : clob.toString();
                value = value.replace("'", "''");
                // An empty value is written as one space, so the literal is ' ' rather than ''.
                if (value.length() == 0) {
                    value = " ";
                }
                sb.append(value);
            } else {
                xmlValue.argvalue = clob.toString();
                sb.append(' ');
            }
        } else if (colType == MalKSQLDataType.DATETIME) {
            Date objValue = rs.getTimestamp(col.getIndex());
            String value;
            if (objValue != null) {
                // The pattern has two spaces between date and time; the wrapper gives, for
                // example, {ts'yyyy-MM-dd  HH:mm:ss'}.
                SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
                value = sFormat.format(objValue);
            } else {
                value = "";
            }
            value = value.replace("'", "''");
            if (value.length() == 0) {
                value = " ";
            }
            sb.append(value);
        } else if (colType == MalKSQLDataType.BLOB) {
            // The BLOB bytes are decoded as UTF-8 and wrapped in CDATA for the XML file, while the
            // INSERT itself receives NULL; the length is cast to int for getBytes.
            Blob blob = rs.getBlob(col.getIndex());
            byte[] bdata = blob.getBytes(1, (int) blob.length());
            String s = new String(bdata, StandardCharsets.UTF_8);
            xmlValue.argvalue = "<![CDATA[" + s + "]]>";
            sb.append("NULL");
        } else {
            Object objValue = rs.getObject(col.getIndex());
            String value = objValue == null ? "" : objValue.toString();
            value = value.replace("'", "''");
            if (value.length() == 0) {
                value = " ";
            }
            sb.append(value);
        }

        // Closes the quote or the timestamp escape opened before the value.
        if (withMark) {
            sb.append("'");
        } else if (colType == MalKSQLDataType.DATETIME) {
            sb.append("'}");
        }
        return sb.toString();
    }
}
