/*
 * Holds one result-set column's name, its MalKSQLDataType code and its 1-based position, with name
 * and type exposed as XML attributes through JAXB.
 */
package kd.scm.mal.formplugin.sqlscipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Access type NONE means only the two annotated fields are marshalled, so index never appears in
 * the XML.
 */
@XmlAccessorType(XmlAccessType.NONE)
final class MalColumn {
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "type")
	private int type;

	/**
	 * 1-based JDBC column position, used to read the value back from the ResultSet.
	 */
	private int index;

	private static final String BOS_BUSINESS_DAO = "bos-business-dao";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A name that is not a valid Java identifier raises a KDException, and the field keeps its
		// previous value.
		if (!StringUtils.isJavaIdentifier(name))
			throw new KDException(BosErrorCode.variableNotValid, new Object[] { name,
					ResManager.loadKDString("非法标识符。", "MalPreInsLongTextData_0", "scm-mal-formplugin", new Object[0]) });
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
