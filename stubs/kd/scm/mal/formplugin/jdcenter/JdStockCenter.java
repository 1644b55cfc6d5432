package kd.scm.mal.formplugin.jdcenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;

/**
 * Stand-in for the mall's JD stock centre (the relay to JD's stock API, outside server): it relays
 * to the JD API stand-in {@link JdApiUtil}, which answers from the JD catalogue {@code jd_goods}.
 */
public class JdStockCenter {

    /**
     * The stock of SKUs in a JD area.
     *
     * @param account the JD account (null: the tenant's)
     * @param tenantId the tenant
     * @param skus SKUs, separated by commas
     * @param area JD area "province_city_county"
     * @return SKU → stock; unknown SKUs are left out
     */
    public Map<String, JdStockInfo> getStock(String account, String tenantId, String skus, String area) {
        List<String> skuList = new ArrayList<>();
        for (String sku : skus.split(",")) {
            if (!sku.trim().isEmpty()) {
                skuList.add(sku.trim());
            }
        }
        // Account and tenant are ignored here; the real centre queries JD with them.
        return JdApiUtil.batchGetJdStock(skuList, area);
    }
}
