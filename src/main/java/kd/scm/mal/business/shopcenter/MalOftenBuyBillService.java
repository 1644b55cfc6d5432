/*
 * Frequent-purchase list with three fixed tabs whose IDs are the form IDs of the frequent-purchase
 * list, purchase schemes and organisation packages. Bill parameters still come from the inherited
 * tab-key lookup.
 */
package kd.scm.mal.business.shopcenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 常购清单（mal_oftenbuybill）：页签为常购清单、采购方案（mal_purscheme）与组织套餐（pmm_packageselection_org），
 * 后两个页签由采购方案、套餐选配的服务打开
 */
public class MalOftenBuyBillService extends MalDefaultService {

    public MalOftenBuyBillService() {
        super("mal_oftenbuybill", null);
    }

    @Override
    public List<Map<String, Object>> getTabData() {
        List<Map<String, Object>> tabs = new ArrayList<>();
        // These tab IDs lack the tab prefix, so the inherited getBillParams returns no filter for
        // them.
        tabs.add(tab("mal_oftenbuybill", ResManager.loadKDString("常购清单", "MalOftenBuyBillService_0", "scm-mal-business"), true));
        tabs.add(tab("mal_purscheme", ResManager.loadKDString("采购方案", "MalOftenBuyBillService_1", "scm-mal-business"), false));
        tabs.add(tab("pmm_packageselection_org", ResManager.loadKDString("组织套餐", "MalOftenBuyBillService_2", "scm-mal-business"), false));
        return tabs;
    }
}
