/*
 * The xmldata root element, which is itself the list of longtextdata items. The bound property's
 * getter returns this very list, so the writer iterates the collection directly.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "xmldata")
final class MalPreInsLongTextDataCollection extends ArrayList<MalPreInsLongTextData> {
    private static final long serialVersionUID = 19905607475232273L;

    @XmlElement(name = "longtextdata")
    public List<MalPreInsLongTextData> getLongTextDataCollection() {
        return this;
    }

    public void setLongTextDataCollection(List<MalPreInsLongTextData> ltDatas) {
        // Appends instead of replacing, so items already in the list are kept.
        addAll(ltDatas);
    }
}
