package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Platform stand-in (Kingdee Cosmic): localized texts; the text given is the Chinese one, with
 * {0}-style arguments formatted in.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
