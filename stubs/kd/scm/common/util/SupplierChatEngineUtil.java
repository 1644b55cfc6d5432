package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the supplier chat engine (outside server: the chat service behind "contact the
 * supplier", whose chat account the YZJ client then opens). It answers from the supplier rows of the
 * run: a supplier's chat account is its {@code bd_supplier} field {@code chataccount}.
 */
public class SupplierChatEngineUtil {

    private SupplierChatEngineUtil() {
    }

    /**
     * Opens a chat with a supplier: {@code succed} "true" and {@code data} = the supplier's chat
     * account, or {@code succed} "false" and a {@code message} when there is no supplier or it has
     * no chat account.
     */
    public static Map<String, Object> createSupplierChat(DynamicObject supplier) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject row = supplier == null ? null : QueryServiceHelper.queryOne("bd_supplier", "chataccount",
                new QFilter("id", "=", supplier.getPkValue()).toArray());
        if (row == null) {
            result.put("succed", "false");
            result.put("message", ResManager.loadKDString("商品没有供应商，无法发起沟通。", "SupplierChatEngineUtil_0",
                    "scm-mal-formplugin"));
        } else if (StringUtils.isBlank(row.getString("chataccount"))) {
            result.put("succed", "false");
            result.put("message", ResManager.loadKDString("供应商未开通在线沟通。", "SupplierChatEngineUtil_1",
                    "scm-mal-formplugin"));
        } else {
            result.put("succed", "true");
            result.put("data", row.getString("chataccount"));
            result.put("message", "");
        }
        return result;
    }
}
