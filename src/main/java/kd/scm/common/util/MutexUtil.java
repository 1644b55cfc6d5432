package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.operate.MutexHelper;

/**
 * 网络互斥工具类：按单据（或分录）ID 批量申请、释放互斥锁，查询锁的持有者
 */
public class MutexUtil {

    private MutexUtil() {
    }

    /**
     * 批量申请互斥锁，每个 ID 各自申请
     *
     * @param ids          数据 ID
     * @param entityId     实体标识
     * @param operationKey 操作标识
     * @return 每个 ID 是否申请成功（按 ID 的顺序）
     */
    public static Map<String, Boolean> batchRequest(Set<String> ids, String entityId, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, MutexHelper.require(entityId, id, operationKey, new StringBuilder()));
        }
        return result;
    }

    /**
     * 批量释放本人持有的互斥锁
     *
     * @param ids          数据 ID
     * @param entityId     实体标识
     * @param operationKey 操作标识
     */
    public static void batchRelease(Set<String> ids, String entityId, String operationKey) {
        for (String id : ids) {
            MutexHelper.release(entityId, operationKey, id);
        }
    }

    /**
     * 互斥锁的持有者
     *
     * @param id           数据 ID
     * @param entityId     实体标识
     * @param operationKey 操作标识
     * @return 持有者信息（userid：用户 ID，pageid：页面 ID），未加锁时为 null
     */
    public static Map<String, String> getLockInfo(String id, String entityId, String operationKey) {
        return MutexHelper.getLockInfo(entityId, operationKey, id);
    }
}
