package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the network-control mutex of the platform, as an in-memory
 * lock table. A lock is held on (entity, operation, data id) by a user on a page (the page of the
 * view the host is running); the same user on the same page may take it again, anybody else fails.
 */
public final class MutexHelper {

    /** Lock key "entity|operation|data id" to its holder: {userid, GLOBALSESSION, pageid}. */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    private MutexHelper() {
    }

    /**
     * Takes the lock of the data for the operation; false (and a message appended to
     * errorInfo) when another user or another page holds it.
     */
    /** A new run holds no locks. */
    public static synchronized void reset() {
        LOCKS.clear();
    }

    public static synchronized boolean require(String entityKey, Object dataObjId, String operationKey, StringBuilder errorInfo) {
        String key = key(entityKey, operationKey, String.valueOf(dataObjId));
        Map<String, String> holder = LOCKS.get(key);
        Map<String, String> me = holder();
        if (holder != null && !holder.equals(me)) {
            if (errorInfo != null) {
                errorInfo.append(String.format("数据（%s %s）正被用户 %s 执行“%s”操作锁定，请稍后再试。",
                        entityKey, dataObjId, holder.get("userid"), operationKey));
            }
            return false;
        }
        LOCKS.put(key, me);
        return true;
    }

    /** Releases the lock of the data if the current user on this page holds it; false otherwise. */
    public static synchronized boolean release(String entityKey, String operationKey, String dataObjId) {
        if (dataObjId == null) {
            return false;
        }
        String key = key(entityKey, operationKey, dataObjId);
        if (!holder().equals(LOCKS.get(key))) {
            return false;
        }
        LOCKS.remove(key);
        return true;
    }

    /** The holder of the lock ({@code userid}, {@code pageid}), null when the data is not locked. */
    public static synchronized Map<String, String> getLockInfo(String entityKey, String operationKey, String dataObjId) {
        Map<String, String> holder = LOCKS.get(key(entityKey, operationKey, dataObjId));
        return holder == null ? null : new HashMap<>(holder);
    }

    private static String key(String entityKey, String operationKey, String dataObjId) {
        return entityKey + "|" + operationKey + "|" + dataObjId;
    }

    /** The current user, the login's session and the page of the view the host is running. */
    private static Map<String, String> holder() {
        Map<String, String> holder = new HashMap<>();
        holder.put("userid", RequestContext.get().getUserId());
        holder.put("GLOBALSESSION", RequestContext.get().getGlobalSessionId());
        FormView view = Host.current() == null ? null : Host.current().view();
        holder.put("pageid", view == null ? "" : view.getPageId());
        return holder;
    }
}
