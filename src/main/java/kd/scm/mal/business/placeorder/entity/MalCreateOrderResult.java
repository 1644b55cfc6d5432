/*
 * The list is final and exposed directly, so callers add messages through the getter; there is no
 * setter to replace it.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成商城订单的结果：失败原因（全部成功时为空）
 */
public class MalCreateOrderResult {

    private final List<String> errorMsgs = new ArrayList<>();

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
