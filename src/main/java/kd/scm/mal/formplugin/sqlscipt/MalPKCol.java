/*
 * JAXB-bound bean for one primary-key column, read from the XML attributes name, type and value.
 * Because the access type is NONE, only the three annotated fields are bound; the getters and
 * setters play no part in the mapping, and type is held as an int code.
 */
package kd.scm.mal.formplugin.sqlscipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 预置长文本数据的主键列：列名、KSQL 类型、值
 */
@XmlAccessorType(XmlAccessType.NONE)
final class MalPKCol {
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "type")
    private int type;
    @XmlAttribute(name = "value")
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
