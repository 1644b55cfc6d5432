/*
 * Holds one longtextdata element: the dbkey, table, column, text type and encoding come from
 * attributes, the key columns from pkcols/pkcol and the value from data. With access type NONE
 * only annotated members are bound. The annotations sit on the fields, so JAXB fills those fields
 * directly and the checks in setTable and setTexttype run only when code calls those setters.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 预置长文本数据对象
 */
@XmlAccessorType(XmlAccessType.NONE)
final class MalPreInsLongTextData {
    @XmlAttribute(name = "dbkey")
    private String dbKey;
    @XmlAttribute(name = "tablename")
    private String table;
    @XmlAttribute(name = "colname")
    private String colname;
    @XmlAttribute(name = "texttype")
    private String texttype;
    @XmlAttribute(name = "textencode")
    private String textencode;
    /**
     * Not bound from XML. It stays 0 unless setTexttype is called.
     */
    private int colType;
    @XmlElementWrapper(name = "pkcols")
    @XmlElement(name = "pkcol")
    private List<MalPKCol> pkCols;
    @XmlElement(name = "data")
    private String data;
    private static final String BOS_BUSINESS_DAO = "bos-business-dao";

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        // The check runs before the assignment, so a rejected name leaves the previous table value
        // in place.
        if (!StringUtils.isJavaIdentifier(table)) {
            throw new KDException(BosErrorCode.variableNotValid, table, ResManager.loadKDString("\u975e\u6cd5\u6807\u8bc6\u7b26\u3002",
                    "MalPreInsLongTextData_0", "scm-mal-formplugin"));
        }
        this.table = table;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public String getTexttype() {
        return texttype;
    }

    public void setTexttype(String texttype) {
        // These comparisons ignore case, so "BLOB" is accepted here, while the writer's blob
        // branch matches only lowercase "blob". Any other value, including null, throws and leaves
        // texttype and colType unchanged.
        if ("nclob".equalsIgnoreCase(texttype)) {
            this.colType = 8;
        } else if ("xml".equalsIgnoreCase(texttype)) {
            this.colType = 15;
        } else if ("blob".equalsIgnoreCase(texttype)) {
            this.colType = 6;
        } else {
            throw new KDException(BosErrorCode.variableNotValid, ResManager.loadKDString("\u7c7b\u578b\u65e0\u6548\uff0c\u4ec5\u652f\u6301nclob\u548cxml\u7c7b\u578b",
                    "MalPreInsLongTextData_1", "scm-mal-formplugin"));
        }
        this.texttype = texttype;
    }

    public List<MalPKCol> getPkCols() {
        return pkCols;
    }

    public void setPkCol(List<MalPKCol> pkCols) {
        // Stores the list reference as given.
        this.pkCols = pkCols;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getColType() {
        return colType;
    }

    public String getTextencode() {
        return textencode;
    }

    public void setTextencode(String textencode) {
        this.textencode = textencode;
    }
}
