package kd.scm.mal.formplugin.jdcenter;

import java.util.List;
import java.util.Map;

import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * The mall's JD price centre, relaying to the JD stand-in.
 */
public class JdPriceCenter {

    /**
     * The JD prices of SKUs.
     *
     * @param account the JD account (null: the tenant's)
     * @return SKU → price; unknown SKUs are left out
     */
    public Map<String, PriceInfo> getPrice(String account, String tenantId, List<String> skus) {
        // Account and tenant are ignored here.
        return JdApiUtil.batchGetJdPriceMap(skus);
    }
}
