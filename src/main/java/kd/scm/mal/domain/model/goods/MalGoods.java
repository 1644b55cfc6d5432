package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品：自营商品按商品池判断上架与可售组织，库存取可用量；
 * 电商商品按商城商品状态判断上下架，库存取电商平台库存。
 * 含税单价取商品的含税价；启用了阶梯价（商城参数 latestladderprice）时，自营商品按参数的数量和组织取商品池的阶梯价。
 */
public class MalGoods {

    /** 商城商品状态：已下架 */
    private static final String EC_OFF_SHELF = "0";
    /** 商品池可售范围：全部组织 */
    private static final String SALE_ALL = "A";
    /** 商品池 */
    private static final String PMM_PRODPOOL = "pmm_prodpool";
    /** 商城参数：阶梯价 */
    private static final String LATESTLADDERPRICE = "latestladderprice";

    private Long id;
    private String number;
    private String name;
    private String platform;
    private boolean onSale;
    private boolean saleToAllOrgs;
    private final Set<Long> saleOrgIds = new HashSet<>();
    private BigDecimal stockQty;
    private BigDecimal taxPrice = BigDecimal.ZERO;

    /**
     * 实例化一个商品（含库存）
     */
    public static MalGoods of(long goodsId) {
        DynamicObject row = QueryServiceHelper.queryOne("pbd_goods", "number,source", new QFilter("id", "=", goodsId).toArray());
        return row == null ? null : batchInstance(Collections.singletonList(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId,
                row.getString("number"), row.getString("source"), BigDecimal.ONE, null, RequestContext.get().getOrgId())), true, false)
                .get(goodsId);
    }

    /**
     * 按参数实例化一个商品
     *
     * @param param 商品参数
     * @param withStock 是否取库存
     * @param withDetail 是否取详情信息（按数量的阶梯价不受它影响，见类的说明）
     * @return 商品，不存在时为 null
     */
    public static MalGoods of(MalMatGoodsInitParam param, boolean withStock, boolean withDetail) {
        return batchInstance(Collections.singletonList(param), withStock, withDetail).get(param.getGoodsId());
    }

    /**
     * 批量实例化商品，按商品 ID 返回
     *
     * @param params 商品参数
     * @param withStock 是否取库存
     * @param withDetail 是否取详情信息（按数量的阶梯价不受它影响，见类的说明）
     */
    public static Map<Long, MalGoods> batchInstance(List<MalMatGoodsInitParam> params, boolean withStock, boolean withDetail) {
        Set<Long> goodsIds = new HashSet<>();
        for (MalMatGoodsInitParam param : params) {
            goodsIds.add(param.getGoodsId());
        }
        Map<Long, MalGoods> goodsMap = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "id,number,name,source,availableqty,taxprice",
                new QFilter("id", "in", goodsIds).toArray())) {
            MalGoods goods = new MalGoods();
            goods.id = row.getLong("id");
            goods.number = row.getString("number");
            goods.name = row.getString("name");
            goods.platform = row.getString("source");
            goods.onSale = !goods.isSelf();
            goods.stockQty = goods.isSelf() ? row.getBigDecimal("availableqty") : null;
            goods.taxPrice = row.getBigDecimal("taxprice");
            goodsMap.put(goods.id, goods);
        }
        for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool", "goods,mallstatus,salestatus,entryentity.orgname",
                new QFilter("goods", "in", goodsIds).toArray())) {
            MalGoods goods = goodsMap.get(pool.getLong("goods"));
            if (goods != null && goods.isSelf()) {
                goods.onSale |= MallStatusEnum.SOLD.getVal().equals(pool.getString("mallstatus"));
                goods.saleToAllOrgs |= SALE_ALL.equals(pool.getString("salestatus"));
                goods.saleOrgIds.add(pool.getLong("entryentity.orgname"));
            }
        }
        for (DynamicObject status : QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods,mallstatus",
                new QFilter("mallgoods", "in", goodsIds).toArray())) {
            MalGoods goods = goodsMap.get(status.getLong("mallgoods"));
            if (goods != null && !goods.isSelf() && EC_OFF_SHELF.equals(status.getString("mallstatus"))) {
                goods.onSale = false;
            }
        }
        if (withStock) {
            fillJdStock(goodsMap);
        }
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam(ParamUtil.MAL_APPID, LATESTLADDERPRICE))) {
            applyLadderPrice(goodsMap, params);
        }
        return goodsMap;
    }

    /**
     * 自营商品按参数的数量取阶梯价：数量落在某一阶梯（取起始数量最大的一个）时，含税单价为该阶梯价
     */
    private static void applyLadderPrice(Map<Long, MalGoods> goodsMap, List<MalMatGoodsInitParam> params) {
        Map<Long, List<MalMatGoodsInitParam>> paramsByOrg = new HashMap<>();
        for (MalMatGoodsInitParam param : params) {
            MalGoods goods = goodsMap.get(param.getGoodsId());
            if (goods != null && goods.isSelf() && param.getQty() != null) {
                long orgId = param.getOrgId() == null ? RequestContext.get().getOrgId() : param.getOrgId();
                paramsByOrg.computeIfAbsent(orgId, key -> new ArrayList<>()).add(param);
            }
        }
        for (Map.Entry<Long, List<MalMatGoodsInitParam>> orgParams : paramsByOrg.entrySet()) {
            List<Long> goodsIds = new ArrayList<>();
            orgParams.getValue().forEach(param -> goodsIds.add(param.getGoodsId()));
            Map<Long, List<LadderPriceInfo>> ladders = batchGetLadderPrice(goodsIds, orgParams.getKey());
            for (MalMatGoodsInitParam param : orgParams.getValue()) {
                BigDecimal price = getLadderPrice(ladders.get(param.getGoodsId()), param.getQty());
                if (price != null) {
                    goodsMap.get(param.getGoodsId()).taxPrice = price;
                }
            }
        }
    }

    /**
     * 数量对应的阶梯价：数量不小于起始数量、不大于截止数量（截止数量不大于 0 时不封顶）的阶梯中起始数量最大的一个；没有时为 null
     */
    private static BigDecimal getLadderPrice(List<LadderPriceInfo> ladders, BigDecimal qty) {
        BigDecimal price = null;
        if (ladders != null) {
            for (LadderPriceInfo ladder : ladders) {
                if (qty.compareTo(ladder.getQtyfrom()) >= 0
                        && (ladder.getQtyto().signum() <= 0 || qty.compareTo(ladder.getQtyto()) <= 0)) {
                    price = ladder.getPrice();
                }
            }
        }
        return price;
    }

    /**
     * 商品对组织的阶梯价：取已上架、对该组织可售（优先指定了该组织的，其次全部组织可售的）的商品池的价格分录，按起始数量排序。
     * 只有维护了阶梯价的商品在结果中。
     *
     * @param goodsIds 商品 ID
     * @param orgId 采购组织 ID
     * @return 商品 ID → 阶梯价
     */
    public static Map<Long, List<LadderPriceInfo>> batchGetLadderPrice(List<Long> goodsIds, long orgId) {
        Map<Long, List<LadderPriceInfo>> result = new HashMap<>();
        if (goodsIds == null || goodsIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> orgPools = new HashMap<>();
        Map<Long, Long> allOrgPools = new HashMap<>();
        for (DynamicObject pool : QueryServiceHelper.query(PMM_PRODPOOL, "id,goods,salestatus,entryentity.orgname orgname",
                new QFilter("goods", "in", new ArrayList<>(goodsIds)).and("mallstatus", "=", MallStatusEnum.SOLD.getVal()).toArray(), "id")) {
            if (pool.getLong("orgname") == orgId) {
                orgPools.putIfAbsent(pool.getLong("goods"), pool.getLong("id"));
            } else if (SALE_ALL.equals(pool.getString("salestatus"))) {
                allOrgPools.putIfAbsent(pool.getLong("goods"), pool.getLong("id"));
            }
        }
        Map<Long, Long> poolGoods = new HashMap<>();
        allOrgPools.forEach((goodsId, poolId) -> {
            if (!orgPools.containsKey(goodsId)) {
                poolGoods.put(poolId, goodsId);
            }
        });
        orgPools.forEach((goodsId, poolId) -> poolGoods.put(poolId, goodsId));
        if (poolGoods.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODPOOL,
                "id,priceentry.qtyfrom qtyfrom,priceentry.qtyto qtyto,priceentry.ladprice ladprice",
                new QFilter("id", "in", new ArrayList<>(poolGoods.keySet())).toArray())) {
            if (row.getBigDecimal("ladprice").signum() <= 0) {
                continue;
            }
            result.computeIfAbsent(poolGoods.get(row.getLong("id")), key -> new ArrayList<>())
                    .add(new LadderPriceInfo(row.getBigDecimal("qtyfrom"), row.getBigDecimal("qtyto"), row.getBigDecimal("ladprice")));
        }
        result.values().forEach(ladders -> ladders.sort(Comparator.comparing(LadderPriceInfo::getQtyfrom)));
        return result;
    }

    private static void fillJdStock(Map<Long, MalGoods> goodsMap) {
        Map<String, MalGoods> jdGoods = new LinkedHashMap<>();
        for (MalGoods goods : goodsMap.values()) {
            if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(goods.platform)) {
                jdGoods.put(goods.number, goods);
            }
        }
        if (jdGoods.isEmpty()) {
            return;
        }
        Map<String, JdStockInfo> stocks = JdApiUtil.batchGetJdStock(new ArrayList<>(jdGoods.keySet()), null);
        for (Map.Entry<String, JdStockInfo> stock : stocks.entrySet()) {
            jdGoods.get(stock.getKey()).stockQty = BigDecimal.valueOf(stock.getValue().getRemainNum());
        }
    }

    private boolean isSelf() {
        return EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform);
    }

    /**
     * 组织是否可购买：自营商品须在对该组织可售的商品池中
     */
    public boolean validateOrgSaleable(long orgId) {
        return !isSelf() || saleToAllOrgs || saleOrgIds.contains(orgId);
    }

    /**
     * 商品是否上架
     */
    public boolean validateMallStatus() {
        return onSale;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    /** 含税单价 */
    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    /**
     * 库存描述：自营商品不限库存时为空串，无库存信息时为 null，否则为库存数量
     */
    public String getStockDesc() {
        if (isSelf() && MalOrderParamUtil.isSelfInventoryUnlimited()) {
            return "";
        }
        return stockQty == null ? null : stockQty.stripTrailingZeros().toPlainString();
    }

    /** 库存数量，无库存信息时为 null */
    public BigDecimal getStockQty() {
        return stockQty;
    }
}
