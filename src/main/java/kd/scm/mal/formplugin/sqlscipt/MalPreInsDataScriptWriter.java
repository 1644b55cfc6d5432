/*
 * Turns an XML document of long-text rows into SQL updates. Both insertPreInsData overloads read
 * the root element into a MalPreInsLongTextDataCollection through a JAXB unmarshaller over a StAX
 * reader that has external entities turned off, then pass it to deployXmlData. For each item,
 * deployXmlData checks the table, column and key names and builds a parameterized "update ... set
 * col = ? where key = ? and ..." statement. It runs that statement on the route named by the
 * item's dbkey inside TX.required. decodeBase64 turns Base64 blob text into bytes and unwraps a
 * serialized byte array when the payload holds one.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.KSQLDataType;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;

/**
 * 预置长文本数据入库
 */
final class MalPreInsDataScriptWriter {
    private static Log log = LogFactory.getLog(MalPreInsDataScriptWriter.class);

    /**
     * Stream overload: an XMLStreamException is wrapped in a KDException that uses the parser
     * message as error text. A JAXBException, or any exception from deployXmlData, passes through
     * unchanged, and the caller keeps ownership of the stream.
     */
    public void insertPreInsData(InputStream stream) throws JAXBException {
        JAXBContext cont = JAXBContext.newInstance(MalPreInsLongTextDataCollection.class);
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
        Unmarshaller unmarshaller = cont.createUnmarshaller();
        try {
            // The root element must be xmldata, the only root known to this context, and the items
            // come from its longtextdata children.
            MalPreInsLongTextDataCollection longTextDatas = (MalPreInsLongTextDataCollection) unmarshaller.unmarshal(xif.createXMLStreamReader(stream));
            deployXmlData(longTextDatas);
        } catch (XMLStreamException e) {
            throw new KDException(e, new ErrorCode("scm.mal.XMLStreamException", e.getMessage()));
        }
    }

    /**
     * 反序列化xml数据，并入库
     */
    public void insertPreInsData(String content) throws JAXBException {
        JAXBContext cont = JAXBContext.newInstance(MalPreInsLongTextDataCollection.class);
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // 防止xxe漏洞
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
        Unmarshaller unmarshaller = cont.createUnmarshaller();
        // String overload: any failure while parsing or writing is logged and rethrown as a
        // KDException carrying only the message. JAXBException can still come from
        // JAXBContext.newInstance, which runs outside this try.
        try (StringReader sr = new StringReader(content)) {
            MalPreInsLongTextDataCollection longTextDatas = (MalPreInsLongTextDataCollection) unmarshaller.unmarshal(xif.createXMLStreamReader(sr));
            deployXmlData(longTextDatas);
        } catch (Exception e) {
            log.error(e);
            throw new KDException(e.getMessage());
        }
    }

    /**
     * 遍历长文本对象集合，入库长文本数据
     */
    private void deployXmlData(MalPreInsLongTextDataCollection longTextDatas) {
        log.info("longTextDatas:" + longTextDatas);
        for (MalPreInsLongTextData longTextData : longTextDatas) {
            // Without key columns the where clause would be empty and the statement malformed. The
            // throw stops the loop at this item, and updates already run for earlier items are not
            // undone here.
            if (longTextData.getPkCols() == null || longTextData.getPkCols().isEmpty()) {
                throw new KDException(BosErrorCode.variableNotValid, ResManager.loadKDString("\u6ca1\u6709\u5b9a\u4e49\u4e3b\u952e\uff0c\u68c0\u67e5xml\u7684PKCol\u8282\u70b9\uff0c\u662f\u5426\u5b9a\u4e49name\u3002",
                        "MalPreInsDataScriptWriter_0", "scm-mal-formplugin"));
            }
            List<MalPKCol> listPk = longTextData.getPkCols();
            List<Object> sqlParams = new ArrayList<>(16);
            String data = longTextData.getData();
            // The match is exact and case-sensitive: only "blob" binds bytes, and every other type
            // binds the data string as it is.
            if ("blob".equals(longTextData.getTexttype())) {
                String val = data;
                // Example: "<![CDATA[abc]]>" loses its first 9 characters to give "abc]]>", then
                // its last 3 to give "abc".
                if (val.startsWith("<![CDATA[")) {
                    val = StringUtils.substring(data, 9);
                }
                if (val.endsWith("]]>")) {
                    val = StringUtils.substring(val, 0, val.length() - 3);
                }
                SqlParameter param = new SqlParameter();
                // Only the exact value "Base64" is decoded. Otherwise the text is bound as its
                // UTF-8 bytes.
                if ("Base64".equals(longTextData.getTextencode())) {
                    param.setValue(decodeBase64(val));
                } else {
                    param.setValue(val.getBytes(StandardCharsets.UTF_8));
                }
                sqlParams.add(param);
            } else {
                sqlParams.add(data);
            }
            // Table, column and key names are formatted straight into the SQL text, so each must
            // pass the identifier check. Values always travel as bound parameters.
            checkIdentifier(longTextData.getTable());
            checkIdentifier(longTextData.getColname());
            StringBuilder strWhere = new StringBuilder();
            for (MalPKCol pkCol : listPk) {
                checkIdentifier(pkCol.getName());
                if (strWhere.length() != 0) {
                    strWhere.append(" and ");
                }
                // The SqlParameter only maps the XML type name to a java.sql type. Only its value
                // is added, so DB.execute decides how to bind it.
                SqlParameter param = new SqlParameter(pkCol.getName(), KSQLDataType.getJavaSQLType(pkCol.getType()), pkCol.getValue());
                // Parameter order matches the placeholders: the data value comes first, for "set
                // col = ?", then each key value in pkcol order.
                sqlParams.add(param.getValue());
                strWhere.append(pkCol.getName()).append(" = ?");
            }
            // Example: table t, column c and keys id, org give "update t set c = ? where id = ?
            // and org = ? " with parameters [data, idValue, orgValue].
            String sql = String.format("update %1$s set %2$s = ? where %3$s "
                    , longTextData.getTable(), longTextData.getColname(), strWhere);
            // Each item's single update runs in its own TX.required scope, which closes right
            // after the statement.
            try (TXHandle txHandle = TX.required()) {
                DB.execute(DBRoute.of(longTextData.getDbKey()), sql, sqlParams.toArray());
            }
        }
    }


    /**
     * Throws a KDException that names the rejected identifier.
     */
    private static void checkIdentifier(String name) {
        if (!StringUtils.isJavaIdentifier(name)) {
            throw new KDException(BosErrorCode.variableNotValid, name, ResManager.loadKDString("\u975e\u6cd5\u6807\u8bc6\u7b26\u3002",
                    "MalPreInsLongTextData_0", "scm-mal-formplugin"));
        }
    }

    /**
     * Returns either the byte array read from a Java serialization stream or the raw decoded
     * bytes. Invalid Base64 makes the decoder throw IllegalArgumentException, which escapes
     * outside the try.
     */
    private static Object decodeBase64(String data) {
        byte[] bytes = Base64.getDecoder().decode(data);
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ValidatingObjectInputStream validatingObjectInputStream = new ValidatingObjectInputStream(bais)) {
            // The accept list holds only byte[], so a stream holding any other class is rejected
            // and ends in the KDException below.
            validatingObjectInputStream.accept(byte[].class);
            return validatingObjectInputStream.readObject();
        } catch (StreamCorruptedException | EOFException e) {
            // 非序列化数据，直接返回解码后的字节
            log.warn(e.getMessage(), e);
            // A missing stream header causes StreamCorruptedException. Input shorter than the
            // header, such as three decoded bytes, causes EOFException.
            return bytes;
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }
}
