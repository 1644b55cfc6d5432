package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): a search text was entered.
 */
public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The fields searched in (none chosen here: all). */
    public List<String> getFieldNames() {
        return new ArrayList<>();
    }
}
