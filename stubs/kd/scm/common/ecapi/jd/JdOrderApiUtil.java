package kd.scm.common.ecapi.jd;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the JD.com open API's order receipt confirmation (outside server). JD's orders are
 * the {@code jd_order} rows (see {@link JdApiUtil}: an order it takes is kept under its JD order id;
 * child orders carry their parent's JD order id in {@code jdorderid} and their own in {@code number}).
 * The logistics state {@code jdstate} is 0 new, 1 delivered (妥投), 2 refused (拒收), 3 receipt
 * confirmed; {@code jdchildorderstatus} is JD's order state (19 完成).
 */
public class JdOrderApiUtil {

    private static final String ORDERS = "jd_order";
    private static final String REFUSED = "2";
    private static final String CONFIRMED = "3";
    private static final String FINISHED = "19";

    private JdOrderApiUtil() {
    }

    /**
     * The buyer confirms the receipt of a JD order (the order kept under that JD order id and its
     * child orders): each order not refused and not yet confirmed becomes confirmed (state 3) and
     * finished (19). JSON text of {@code success} (false when JD has no such order),
     * {@code resultMessage} (one sentence per order) and {@code result} (the orders' {@code jdOrderId}
     * and {@code state}).
     */
    public static String confirmReceived(String jdOrderId) {
        QFilter filter = new QFilter("jdorderid", "=", jdOrderId);
        if (jdOrderId != null && jdOrderId.trim().matches("[0-9]+")) {
            filter.or(new QFilter("id", "=", Long.parseLong(jdOrderId.trim())));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDERS, "id,number,jdstate,jdchildorderstatus",
                filter.toArray(), "id");
        JSONObject response = new JSONObject(true);
        if (orders.length == 0) {
            response.put("success", false);
            response.put("resultMessage", "京东订单" + jdOrderId + "不存在。");
            return response.toJSONString();
        }
        List<String> messages = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        JSONArray result = new JSONArray();
        for (DynamicObject order : orders) {
            String number = order.getString("number") == null || order.getString("number").trim().isEmpty()
                    ? String.valueOf(order.getPkValue()) : order.getString("number");
            String state = order.getString("jdstate");
            if (REFUSED.equals(state)) {
                messages.add("京东订单" + number + "已拒收，不能确认收货。");
            } else if (CONFIRMED.equals(state)) {
                messages.add("京东订单" + number + "已确认收货。");
            } else {
                order.set("jdstate", CONFIRMED);
                order.set("jdchildorderstatus", FINISHED);
                changed.add(order);
                messages.add("京东订单" + number + "确认收货成功。");
            }
            JSONObject item = new JSONObject(true);
            item.put("jdOrderId", number);
            item.put("state", order.getString("jdstate"));
            result.add(item);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        response.put("success", true);
        response.put("resultMessage", String.join("", messages));
        response.put("result", result);
        return response.toJSONString();
    }
}
