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

    /** Each user's avatar: the {@code avatar} of the bos_user row, else the platform's default picture. */
    public static java.util.Map<Long, String> getUserAvatarPath(java.util.List<Long> userIds, boolean thumbnail) {
        java.util.Map<Long, String> paths = new java.util.HashMap<>();
        for (Long userId : userIds) {
            kd.bos.dataentity.entity.DynamicObject user = kd.bos.stub.Store.load("bos_user", userId);
            Object avatar = user == null || !user.getDataEntityType().getProperties().containsKey("avatar") ? null : user.get("avatar");
            paths.put(userId, avatar == null || avatar.toString().isEmpty() ? "/images/pc/emotion/default_person_82_82.png" : avatar.toString());
        }
        return paths;
    }
}
