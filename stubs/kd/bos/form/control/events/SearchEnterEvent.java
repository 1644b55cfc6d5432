package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): a search text was entered.
 */
public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String text;
    private final List<String> fieldNames;

    public SearchEnterEvent(Object source, String text, List<String> fieldNames) {
        super(source);
        this.text = text;
        this.fieldNames = fieldNames;
    }

    public String getText() {
        return text;
    }

    /** The fields searched in. */
    public List<String> getFieldNames() {
        return fieldNames;
    }
}
