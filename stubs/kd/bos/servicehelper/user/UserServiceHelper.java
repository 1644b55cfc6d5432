package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * Platform stand-in (Kingdee Cosmic): the user service; the current user is the login's.
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
