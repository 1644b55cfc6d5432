/*
 * Order list for the personal center, with a fixed tab set instead of menu tabs: an all-orders tab
 * plus one tab per status group defined by MalNewShopCenterService. The tab ID is the group key
 * itself, so getBillParams only forwards it as the list parameter "status".
 */
package kd.scm.mal.business.shopcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.mal.business.service.MalNewShopCenterService;

/**
 * 我的订单（商城订单 mal_order）：页签为全部订单及订单状态分组（见 {@link MalNewShopCenterService}），
 * 分组作为订单列表的参数 status
 */
public class MalMyOrderService extends MalDefaultService {

    private static final String ALL = "all";

    public MalMyOrderService() {
        super("mal_order", null);
    }

    @Override
    public Map<String, Object> getBillParams(String tabKey) {
        Map<String, Object> params = new HashMap<>(4);
        // The all tab and a null key add no status, so the list is unfiltered. Any other key is
        // passed through unchecked.
        if (tabKey != null && !ALL.equals(tabKey)) {
            params.put("status", tabKey);
        }
        return params;
    }

    @Override
    public List<Map<String, Object>> getTabData() {
        List<Map<String, Object>> tabs = new ArrayList<>();
        // All orders is the default tab, and the order of these calls is the display order.
        tabs.add(tab(ALL, ResManager.loadKDString("全部订单", "MalMyOrderService_0", "scm-mal-business"), true));
        tabs.add(tab(MalNewShopCenterService.SAVESUBMIT, ResManager.loadKDString("待提交", "MalMyOrderService_1", "scm-mal-business"), false));
        tabs.add(tab(MalNewShopCenterService.SALOUTCOUNT, ResManager.loadKDString("待发货", "MalMyOrderService_2", "scm-mal-business"), false));
        tabs.add(tab(MalNewShopCenterService.RECEIVECOUNT, ResManager.loadKDString("待收货", "MalMyOrderService_3", "scm-mal-business"), false));
        tabs.add(tab(MalNewShopCenterService.FINISHCOUNT, ResManager.loadKDString("已完成", "MalMyOrderService_4", "scm-mal-business"), false));
        tabs.add(tab(MalNewShopCenterService.CANCELCOUNT, ResManager.loadKDString("已取消", "MalMyOrderService_5", "scm-mal-business"), false));
        return tabs;
    }
}
