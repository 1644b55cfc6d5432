package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the user's session: its open views by page id.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of that page, null if none. */
    public IFormView getView(String pageId) {
        return Host.current().viewOf(pageId);
    }
}
