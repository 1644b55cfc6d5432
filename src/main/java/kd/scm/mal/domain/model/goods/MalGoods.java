/*
 * Builds mall goods from goods rows, their supplier, category and brand records, product pools and
 * e-commerce platform calls, and keeps per-page copies. batchInstance reads all rows with one
 * query and builds each goods from a row or, for an unsynced SKU, from the platform. It then fills
 * shelf state, platform data, stock, video position and ladder price in that order, so the ladder
 * price overrides a self-operated row price. Getters load sales, promise tips, material,
 * comparisons, similar and same-kind goods on first call and keep them. ecSync writes platform
 * SKUs into three records sharing one ID.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.SaleAttrInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品：商品详情页、搜索、购物车等按它读商品。
 * <p>
 * 自营商品取商城商品（pbd_goods），按商品池（pmm_prodpool）判断上架与可售组织，库存取可用量；
 * 电商商品取同步到商城的商品（pbd_goods / pbd_mallgoods，同一 ID），按商城商品状态判断上下架，
 * 价格、库存、图片详情、配送承诺、无理由退货取电商平台接口；未同步到商城的电商商品（商品 ID 为 0）按来源和 SKU 全取电商平台接口。
 * 含税单价取商品的含税价（电商商品为平台价）；启用了阶梯价（商城参数 latestladderprice）时，自营商品按参数的数量和组织取商品池的阶梯价。
 * <p>
 * 同款商品（相似 SKU）：自营商品为同一 SPU（pbd_goods.spu）的商品，各带销售属性（分录 saleattrentry 的属性名 salename、属性值 salevalue），
 * 按当前商品的属性次序为维度；电商商品取平台的同款 SKU。
 * 同类商品：按采购管理的同款规则（同分类，规则字段相同）在商城中搜到的其他商品。
 * <p>
 * 详情页按页面缓存商品（{@link #cache}），页面关闭时移除。
 */
public class MalGoods {

    /**
     * Used only when asyncEcSync catches a runtime exception from ecSync.
     */
    private static final Log log = LogFactory.getLog(MalGoods.class);

    /** 商城商品状态：已下架 */
    private static final String EC_OFF_SHELF = "0";
    /** 商城商品状态：上架 */
    private static final String EC_ON_SHELF = "1";
    /** 商品池可售范围：全部组织 */
    private static final String SALE_ALL = "A";
    /** 商品池 */
    private static final String PMM_PRODPOOL = "pmm_prodpool";
    /** 商城参数：阶梯价 */
    private static final String LATESTLADDERPRICE = "latestladderprice";
    /** 商品 */
    private static final String PBD_GOODS = "pbd_goods";
    /** 电商商品（与商品同 ID） */
    private static final String PBD_MALLGOODS = "pbd_mallgoods";
    /** 电商商品价格 */
    private static final String PBD_MALLGOODS_PRICE = "pbd_mallgoods_price";
    /** 比价记录 */
    private static final String PMM_COMPAREPRICE = "pmm_compareprice";
    /** 同类商品最多取的个数 */
    private static final int SAME_KIND_LIMIT = 50;

    /**
     * fromGoodsRow reads each of these fields from the row, so a field it starts reading must be
     * added here.
     */
    private static final String BASE_SELECT = "id,number,name,model,source,thumbnail,price,taxprice,shopprice,taxrate,"
            + "availableqty,minorderqty,unit,supplier,category,brand,centralpurtype,protocolbillno,leadtime,spu,mallstatus";
    /**
     * Starts with a comma because it is appended to BASE_SELECT, and only when withDetail is set,
     * which is also the only case where fromGoodsRow reads these fields.
     */
    private static final String DETAIL_SELECT = ",picture1,picture2,picture3,picture4,content,content_tag,"
            + "specification,specification_tag,packinglist,guarantee";

    /** 空商品：各信息为空、价格为 0、不上架、无库存（清除行上的商品时用） */
    public static final MalGoods EMPTY_GOODS = emptyGoods();

    /** 页面 ID → 商品 ID → 商品 */
    private static final Map<String, Map<Long, MalGoods>> PAGE_CACHE = new ConcurrentHashMap<>();

    /** 商品信息（商品 ID、编码、名称、图片、价格等都在其中） */
    private final GoodsInfo goodsInfo = new GoodsInfo();
    /**
     * Taken from the init parameter in batchInstance or set by setOrg; stays null when the
     * parameter carried no org.
     */
    private Long orgId;
    /**
     * batchInstance replaces a null or non-positive parameter quantity with one; getStockDesc
     * compares the platform stock against it.
     */
    private BigDecimal qty = BigDecimal.ONE;
    /**
     * When non-zero, getComparePrices returns only this comparison record.
     */
    private Long compareId;
    /**
     * Platform goods start on sale and lose it only on an off-shelf status record; self-operated
     * goods start off sale and gain it from the first sold pool.
     */
    private boolean onSale;
    private boolean saleToAllOrgs;
    /**
     * Filled by fillPoolAndStatus; validateOrgSaleable reads it only for self-operated goods.
     */
    private final Set<Long> saleOrgIds = new HashSet<>();
    /**
     * Null means no stock was read: self-operated goods take the row's available quantity,
     * platform goods get a value only from fillEcStock, and validateStock treats null as not
     * enough.
     */
    private BigDecimal stockQty;
    private String supplierName;
    /**
     * Stays 0 when the row has no supplier, which getSupplierId then renders as "0".
     */
    private long supplierId;
    private String supplierPhone;
    private int leadtime;
    private String spu;

    /**
     * The fields from here on are filled on first use by their getters; null means not loaded yet.
     */
    private List<MalSimilarGoods> similarGoods;
    private GoodsSameRule sameRule;
    private List<MalSameKindGoods> sameKindGoods;
    private List<ComparePriceInfo> comparePrices;
    private String promiseAddress;
    private String promiseTips;
    private String noReasonToReturnText;
    private String salesDesc;
    private Long materialId;
    /**
     * Separate flag because a null materialId is also a valid loaded result, so a goods without
     * mapping is not queried again.
     */
    private boolean materialLoaded;

    /**
     * 实例化一个商品（含库存）
     */
    public static MalGoods of(long goodsId) {
        // Reads number and source first because the init parameter needs them; the goods is built
        // with quantity one and the current org, and a missing row gives null.
        DynamicObject row = QueryServiceHelper.queryOne(PBD_GOODS, "number,source", new QFilter("id", "=", goodsId).toArray());
        return row == null ? null : batchInstance(Collections.singletonList(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId,
                row.getString("number"), row.getString("source"), BigDecimal.ONE, null, RequestContext.get().getOrgId())), true, false)
                .get(goodsId);
    }

    /**
     * 按参数实例化一个商品
     *
     * @param param 商品参数（电商商品未同步到商城时商品 ID 为 0，按来源和 SKU 取）
     * @param withStock 是否取库存
     * @param withDetail 是否取详情信息（更多图片、详情、规格、包装清单、售后、视频位置、无理由退货）
     * @return 商品，不存在时为 null
     */
    public static MalGoods of(MalMatGoodsInitParam param, boolean withStock, boolean withDetail) {
        // The batch result is keyed by the parameter's goods ID, so an unsynced platform goods is
        // found under that same 0 or null key.
        return batchInstance(Collections.singletonList(param), withStock, withDetail).get(param.getGoodsId());
    }

    /**
     * 批量实例化商品，按参数的商品 ID 返回（未同步的电商商品为 0）
     *
     * @param params 商品参数
     * @param withStock 是否取库存（自营商品总取可用量）
     * @param withDetail 是否取详情信息，见 {@link #of(MalMatGoodsInitParam, boolean, boolean)}
     */
    public static Map<Long, MalGoods> batchInstance(List<MalMatGoodsInitParam> params, boolean withStock, boolean withDetail) {
        // Only real goods IDs go into the batch query; null and 0 mark platform goods that are
        // resolved by source and SKU below.
        Set<Long> goodsIds = new HashSet<>();
        for (MalMatGoodsInitParam param : params) {
            if (param.getGoodsId() != null && param.getGoodsId() != 0L) {
                goodsIds.add(param.getGoodsId());
            }
        }
        Map<Long, DynamicObject> rows = new HashMap<>();
        if (!goodsIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(PBD_GOODS, withDetail ? BASE_SELECT + DETAIL_SELECT : BASE_SELECT,
                    new QFilter("id", "in", goodsIds).toArray())) {
                rows.put(row.getLong("id"), row);
            }
        }
        // References for all batch rows are read together; a row found later by SKU is not in rows
        // and gets its own lookup.
        Map<String, Map<Long, DynamicObject>> references = loadReferences(rows.values());
        Map<Long, MalGoods> goodsMap = new LinkedHashMap<>();
        for (MalMatGoodsInitParam param : params) {
            // Without a goods ID, the synced row is looked up by platform and SKU; the result is
            // still keyed by the parameter's ID, not by the row ID.
            DynamicObject row = param.getGoodsId() == null || param.getGoodsId() == 0L
                    ? findSyncedRow(param, withDetail) : rows.get(param.getGoodsId());
            MalGoods goods = null;
            if (row != null) {
                // The containsKey check decides whether the shared reference maps cover this row
                // or a single-row lookup is needed.
                goods = fromGoodsRow(row, rows.containsKey(row.getLong("id")) ? references
                        : loadReferences(Collections.singletonList(row)), withDetail);
            } else if ((param.getGoodsId() == null || param.getGoodsId() == 0L) && StringUtils.isNotBlank(param.getSku())
                    && StringUtils.isNotBlank(param.getPlatform()) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(param.getPlatform())) {
                goods = fromCatalogue(param.getPlatform(), param.getSku().trim(), withDetail);
            }
            if (goods != null) {
                goods.orgId = param.getOrgId();
                // A quantity of null, 0 or -3 becomes 1, while 2.5 stays 2.5; the ladder price
                // below still uses the parameter's own quantity.
                goods.qty = param.getQty() == null || param.getQty().signum() <= 0 ? BigDecimal.ONE : param.getQty();
                goods.compareId = param.getCompareId();
                goods.goodsInfo.setShippingAddress(param.getAddressId());
                // A later parameter with the same goods ID replaces the earlier entry, which is
                // why batchInstanceOfInitParamMap splits duplicates into separate rounds.
                goodsMap.put(param.getGoodsId(), goods);
            }
        }
        // Runs before the other fills; it needs getId, so only goods with a non-zero ID take part.
        fillPoolAndStatus(goodsMap);
        fillEcGoods(goodsMap, withDetail);
        if (withStock) {
            // Only platform goods are touched; self-operated goods already carry the row's
            // available quantity.
            fillEcStock(goodsMap);
        }
        if (withDetail) {
            fillVideoLocation(goodsMap);
        }
        // Boolean.parseBoolean gives false for a null or any value other than "true", so ladder
        // prices stay off unless the parameter reads true.
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam(ParamUtil.MAL_APPID, LATESTLADDERPRICE))) {
            // Runs last so a matching ladder price overwrites the row tax price of a self-operated
            // goods.
            applyLadderPrice(goodsMap, params);
        }
        return goodsMap;
    }

    /**
     * 按调用方的键批量实例化商品（含库存），结果沿用参数的键（如采购计划分录 ID）；
     * 同一商品出现在多个参数中时分批实例化，各自按自己的数量取价
     *
     * @param params 键 → 商品参数
     * @return 键 → 商品，商品不存在的键不在其中
     */
    public static <K> Map<K, MalGoods> batchInstanceOfInitParamMap(Map<K, MalMatGoodsInitParam> params) {
        // Each round takes the first parameter of every goods ID and defers the rest; e.g. keys a,
        // b, c on goods 5, 5, 6 give round one [a, c] and round two [b], so each key is priced
        // with its own quantity.
        Map<K, MalGoods> result = new LinkedHashMap<>();
        List<Map.Entry<K, MalMatGoodsInitParam>> pending = new ArrayList<>(params.entrySet());
        while (!pending.isEmpty()) {
            Map<Long, K> keyByGoodsId = new LinkedHashMap<>();
            List<MalMatGoodsInitParam> batch = new ArrayList<>();
            List<Map.Entry<K, MalMatGoodsInitParam>> next = new ArrayList<>();
            for (Map.Entry<K, MalMatGoodsInitParam> entry : pending) {
                // A null goods ID is a valid map key too, so several parameters without ID are
                // also spread over rounds.
                if (keyByGoodsId.containsKey(entry.getValue().getGoodsId())) {
                    next.add(entry);
                } else {
                    keyByGoodsId.put(entry.getValue().getGoodsId(), entry.getKey());
                    batch.add(entry.getValue());
                }
            }
            // A goods ID missing from the batch result leaves its key out of the result.
            batchInstance(batch, true, false).forEach((goodsId, goods) -> result.put(keyByGoodsId.get(goodsId), goods));
            pending = next;
        }
        return result;
    }

    /**
     * The source is an empty string, so isSelf is false; onSale stays false and stockQty null, so
     * both shelf and stock checks fail.
     */
    private static MalGoods emptyGoods() {
        MalGoods goods = new MalGoods();
        goods.goodsInfo.setProductId("0");
        goods.goodsInfo.setProductNumber("");
        goods.goodsInfo.setProductName("");
        goods.goodsInfo.setProductModel("");
        goods.goodsInfo.setProductSource("");
        goods.goodsInfo.setProductImgPath("");
        goods.goodsInfo.setTaxPrice(BigDecimal.ZERO);
        goods.goodsInfo.setMinOrderQty(BigDecimal.ZERO);
        return goods;
    }

    /**
     * 未给商品 ID 的电商商品：按来源和 SKU 找已同步到商城的商品行
     */
    private static DynamicObject findSyncedRow(MalMatGoodsInitParam param, boolean withDetail) {
        // Both SKU and platform are required; the SKU is trimmed to match the number field written
        // by syncGoods.
        if (StringUtils.isBlank(param.getSku()) || StringUtils.isBlank(param.getPlatform())) {
            return null;
        }
        return QueryServiceHelper.queryOne(PBD_GOODS, withDetail ? BASE_SELECT + DETAIL_SELECT : BASE_SELECT,
                new QFilter("source", "=", param.getPlatform()).and("number", "=", param.getSku().trim()).toArray());
    }

    /**
     * 商品引用的供应商、分类、品牌（按 ID 取，基础资料类型 → ID → 资料）
     */
    private static Map<String, Map<Long, DynamicObject>> loadReferences(Iterable<DynamicObject> goodsRows) {
        // Collects the non-zero supplier, category and brand IDs of all rows so each type needs
        // one query.
        Map<String, Set<Long>> ids = new HashMap<>();
        for (DynamicObject row : goodsRows) {
            for (String field : new String[]{"supplier", "category", "brand"}) {
                if (row.getLong(field) != 0L) {
                    ids.computeIfAbsent(field, key -> new HashSet<>()).add(row.getLong(field));
                }
            }
        }
        Map<String, Map<Long, DynamicObject>> references = new HashMap<>();
        // Each entry holds the row field, the entity read and the fields selected from it.
        String[][] entities = {{"supplier", "bd_supplier", "id,name,phone"}, {"category", "mdr_goodsclass", "id,name,number"},
                {"brand", "bd_brand", "id,name,number"}};
        for (String[] entity : entities) {
            Map<Long, DynamicObject> byId = new HashMap<>();
            Set<Long> refIds = ids.get(entity[0]);
            if (refIds != null) {
                for (DynamicObject ref : QueryServiceHelper.query(entity[1], entity[2], new QFilter("id", "in", refIds).toArray())) {
                    byId.put(ref.getLong("id"), ref);
                }
            }
            // Every type gets a map, empty when no row references it, so refValue can look it up
            // unconditionally.
            references.put(entity[0], byId);
        }
        return references;
    }

    private static String refValue(Map<String, Map<Long, DynamicObject>> references, DynamicObject row, String field, String property) {
        // Yields null for an ID of 0 and for an ID without a record.
        DynamicObject ref = references.getOrDefault(field, Collections.emptyMap()).get(row.getLong(field));
        return ref == null ? null : ref.getString(property);
    }

    private static MalGoods fromGoodsRow(DynamicObject row, Map<String, Map<Long, DynamicObject>> references, boolean withDetail) {
        MalGoods goods = new MalGoods();
        GoodsInfo info = goods.goodsInfo;
        info.setProductId(row.getString("id"));
        info.setProductNumber(row.getString("number"));
        info.setProductName(row.getString("name"));
        info.setProductModel(row.getString("model"));
        info.setProductSource(row.getString("source"));
        // Must follow setProductSource, because isSelf reads the source just set.
        boolean self = goods.isSelf();
        // Self-operated images are file service paths turned into full URLs; platform image values
        // are kept as stored.
        info.setProductImgPath(self ? imageUrl(row.getString("thumbnail")) : row.getString("thumbnail"));
        info.setTaxPrice(row.getBigDecimal("taxprice"));
        BigDecimal shopPrice = row.getBigDecimal("shopprice");
        // A shop price that is not positive falls back to the tax price, e.g. shop price 0 and tax
        // price 12.5 give 12.5.
        info.setShopPrice(shopPrice.signum() > 0 ? shopPrice : row.getBigDecimal("taxprice"));
        info.setTaxRate(row.getBigDecimal("taxrate"));
        info.setMinOrderQty(row.getBigDecimal("minorderqty"));
        info.setProductUnitID(row.getLong("unit") == 0L ? null : row.getString("unit"));
        info.setCentralpurtype(row.getString("centralpurtype") == null ? "" : row.getString("centralpurtype"));
        info.setCategoryId(row.getLong("category") == 0L ? null : row.getString("category"));
        info.setCategoryName(refValue(references, row, "category", "name"));
        info.setCategoryNumber(refValue(references, row, "category", "number"));
        info.setBrandId(row.getLong("brand") == 0L ? null : row.getString("brand"));
        info.setBrandName(refValue(references, row, "brand", "name"));
        info.setBrandNumber(refValue(references, row, "brand", "number"));
        info.setProtocolBillno(row.getString("protocolbillno"));
        goods.supplierName = refValue(references, row, "supplier", "name");
        goods.supplierId = row.getLong("supplier");
        info.setSupplier(goods.supplierName);
        goods.supplierPhone = refValue(references, row, "supplier", "phone");
        goods.leadtime = row.getInt("leadtime");
        goods.spu = row.getString("spu");
        // Platform goods leave stock null here; fillEcStock sets it when stock is requested.
        goods.stockQty = self ? row.getBigDecimal("availableqty") : null;
        goods.onSale = !self;
        info.setSupplierMallStatus(self ? row.getString("mallstatus") : MallStatusEnum.SOLD.getVal());
        // Self-operated goods start with no mall status so fillPoolAndStatus can take it from
        // their pools.
        info.setMallStatus(self ? null : EC_ON_SHELF);
        if (withDetail) {
            info.setPicture1(self ? imageUrl(row.getString("picture1")) : row.getString("picture1"));
            info.setPicture2(self ? imageUrl(row.getString("picture2")) : row.getString("picture2"));
            info.setPicture3(self ? imageUrl(row.getString("picture3")) : row.getString("picture3"));
            info.setPicture4(self ? imageUrl(row.getString("picture4")) : row.getString("picture4"));
            // The tagged content is preferred; the plain field is used only when the tagged one is
            // blank.
            info.setProductDetail(firstNotBlank(row.getString("content_tag"), row.getString("content")));
            info.setSpecification(firstNotBlank(row.getString("specification_tag"), row.getString("specification")));
            info.setPackinglist(row.getString("packinglist"));
            info.setGuarantee(row.getString("guarantee"));
        }
        return goods;
    }

    /**
     * 未同步到商城的电商商品：全取电商平台接口，商品 ID 为 "0"；平台没有该 SKU 时为 null
     */
    private static MalGoods fromCatalogue(String platform, String sku, boolean withDetail) {
        // Called only for unsynced platform SKUs; price, image and details are then filled by
        // fillEcGoods, which calls the platform again for this SKU.
        GoodsInfo ecInfo = EcApiUtil.getGoodsDetail(platform, sku, withDetail);
        if (ecInfo == null) {
            return null;
        }
        MalGoods goods = new MalGoods();
        // The "0" ID makes getId return 0, so pool, video, sales, material and comparison lookups
        // all skip this goods.
        goods.goodsInfo.setProductId("0");
        goods.goodsInfo.setProductNumber(sku);
        goods.goodsInfo.setProductName(ecInfo.getProductName());
        goods.goodsInfo.setProductSource(platform);
        goods.goodsInfo.setCentralpurtype("");
        goods.goodsInfo.setTaxRate(BigDecimal.ZERO);
        goods.goodsInfo.setMinOrderQty(BigDecimal.ZERO);
        goods.goodsInfo.setMallStatus(EC_ON_SHELF);
        goods.goodsInfo.setSupplierMallStatus(MallStatusEnum.SOLD.getVal());
        goods.onSale = true;
        return goods;
    }

    /**
     * 自营商品的商品池（上架、可售组织、商品池 ID），电商商品的商城商品状态
     */
    private static void fillPoolAndStatus(Map<Long, MalGoods> goodsMap) {
        // Unsynced platform goods have ID 0 and no pool or status records, so they are left out.
        Map<Long, MalGoods> byId = new HashMap<>();
        for (MalGoods goods : goodsMap.values()) {
            if (goods.getId() != 0L) {
                byId.put(goods.getId(), goods);
            }
        }
        if (byId.isEmpty()) {
            return;
        }
        // Ordered by pool ID, so the first pool seen is the one with the lowest ID; each row
        // carries one org of its pool's entry.
        for (DynamicObject pool : QueryServiceHelper.query(PMM_PRODPOOL, "id,goods,mallstatus,salestatus,entryentity.orgname",
                new QFilter("goods", "in", byId.keySet()).toArray(), "id")) {
            MalGoods goods = byId.get(pool.getLong("goods"));
            if (goods != null && goods.isSelf()) {
                boolean sold = MallStatusEnum.SOLD.getVal().equals(pool.getString("mallstatus"));
                boolean wasOnSale = goods.onSale;
                // Example with pools in ID order: P1 unsold for org 10, P2 sold for org 20, P3
                // sold for all orgs. After P1 the orgs are {10}; P2 turns the goods on sale,
                // clears them and adds 20; P3 sets sale-to-all. Unsold pools after a sold one are
                // skipped.
                goods.onSale |= sold;
                // 有上架的商品池时，可售组织只看上架的商品池
                if (sold && !wasOnSale) {
                    goods.saleToAllOrgs = false;
                    goods.saleOrgIds.clear();
                }
                // Orgs are gathered from sold pools, or from every pool while none is sold.
                if (sold || !goods.onSale) {
                    goods.saleToAllOrgs |= SALE_ALL.equals(pool.getString("salestatus"));
                    goods.saleOrgIds.add(pool.getLong("entryentity.orgname"));
                }
                // 商品池：上架的那个，没有上架的则为第一个
                if (goods.goodsInfo.getProdPoolId() == null || sold && !wasOnSale) {
                    goods.goodsInfo.setProdPoolId(pool.getLong("id"));
                }
                // The mall status follows each pool in turn until a sold one is seen, after which
                // it stays sold.
                if (!MallStatusEnum.SOLD.getVal().equals(goods.goodsInfo.getMallStatus())) {
                    goods.goodsInfo.setMallStatus(pool.getString("mallstatus"));
                }
            }
        }
        for (DynamicObject status : QueryServiceHelper.query("pbd_mallgoods_status", "mallgoods,mallstatus",
                new QFilter("mallgoods", "in", byId.keySet()).toArray())) {
            MalGoods goods = byId.get(status.getLong("mallgoods"));
            // Only an off-shelf status changes anything; a platform goods without a status record
            // stays on sale.
            if (goods != null && !goods.isSelf() && EC_OFF_SHELF.equals(status.getString("mallstatus"))) {
                goods.onSale = false;
                goods.goodsInfo.setMallStatus(EC_OFF_SHELF);
            }
        }
    }

    /**
     * 电商商品按平台接口取价格、名称、图片（及详情信息）；平台已没有的 SKU 保留商城中的信息
     */
    private static void fillEcGoods(Map<Long, MalGoods> goodsMap, boolean withDetail) {
        for (MalGoods goods : goodsMap.values()) {
            // A platform goods without SKU cannot be queried and keeps the row values.
            if (goods.isSelf() || StringUtils.isBlank(goods.getNumber())) {
                continue;
            }
            GoodsInfo ecInfo = EcApiUtil.getGoodsDetail(goods.getPlatform(), goods.getNumber(), withDetail);
            // A null reply keeps the mall values, e.g. for a SKU the platform no longer has.
            if (ecInfo == null) {
                continue;
            }
            GoodsInfo info = goods.goodsInfo;
            // Name and image fall back to the current values when the platform gives blank ones.
            info.setProductName(firstNotBlank(ecInfo.getProductName(), info.getProductName()));
            info.setProductImgPath(firstNotBlank(ecInfo.getProductImgPath(), info.getProductImgPath()));
            // Only a positive platform price replaces the stored one, so a zero or missing price
            // keeps the row price.
            if (ecInfo.getTaxPrice() != null && ecInfo.getTaxPrice().signum() > 0) {
                info.setTaxPrice(ecInfo.getTaxPrice());
            }
            if (ecInfo.getShopPrice() != null && ecInfo.getShopPrice().signum() > 0) {
                info.setShopPrice(ecInfo.getShopPrice());
            }
            if (withDetail) {
                info.setProductModel(firstNotBlank(ecInfo.getProductModel(), info.getProductModel()));
                if (ecInfo.getTaxRate() != null && ecInfo.getTaxRate().signum() > 0) {
                    info.setTaxRate(ecInfo.getTaxRate());
                }
                if (ecInfo.getMinOrderQty() != null && ecInfo.getMinOrderQty().signum() > 0) {
                    info.setMinOrderQty(ecInfo.getMinOrderQty());
                }
                // The detail fields are overwritten with the platform values as they come, even
                // when these are null.
                info.setPicture1(ecInfo.getPicture1());
                info.setPicture2(ecInfo.getPicture2());
                info.setPicture3(ecInfo.getPicture3());
                info.setPicture4(ecInfo.getPicture4());
                info.setProductDetail(ecInfo.getProductDetail());
                info.setSpecification(ecInfo.getSpecification());
                info.setPackinglist(ecInfo.getPackinglist());
                info.setGuarantee(ecInfo.getGuarantee());
                // A brand from the row's brand record is kept; the platform brand name only fills
                // a blank one.
                if (StringUtils.isBlank(info.getBrandName())) {
                    info.setBrandName(ecInfo.getBrandName());
                }
            }
        }
    }

    /**
     * 电商商品的库存：京东取京东接口，其他平台取电商平台接口；平台没有的 SKU 库存为 0
     */
    private static void fillEcStock(Map<Long, MalGoods> goodsMap) {
        Map<String, Map<String, MalGoods>> byPlatform = new LinkedHashMap<>();
        for (MalGoods goods : goodsMap.values()) {
            if (!goods.isSelf() && StringUtils.isNotBlank(goods.getNumber())) {
                // SKUs are grouped per platform so each platform gets one stock call.
                byPlatform.computeIfAbsent(goods.getPlatform(), key -> new LinkedHashMap<>()).put(goods.getNumber(), goods);
            }
        }
        for (Map.Entry<String, Map<String, MalGoods>> platform : byPlatform.entrySet()) {
            Map<String, BigDecimal> stocks = new HashMap<>();
            if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform.getKey())) {
                // JD stock comes from its batch call keyed by SKU; the remaining number becomes
                // the stock quantity.
                for (JdStockInfo stock : JdApiUtil.batchGetJdStock(new ArrayList<>(platform.getValue().keySet()), null).values()) {
                    stocks.put(stock.getSkuId(), BigDecimal.valueOf(stock.getRemainNum()));
                }
            } else {
                stocks.putAll(EcGroupApiUtil.catalogueStock(platform.getKey(), platform.getValue().keySet()));
            }
            for (Map.Entry<String, MalGoods> goods : platform.getValue().entrySet()) {
                // A SKU missing from the reply gets zero stock, which reads as sold out and fails
                // validateStock for any positive quantity.
                goods.getValue().stockQty = stocks.getOrDefault(goods.getKey(), BigDecimal.ZERO);
            }
        }
    }

    /**
     * 自营商品视频的位置（商品管理 pmm_prodmanage，与商品同 ID）
     */
    private static void fillVideoLocation(Map<Long, MalGoods> goodsMap) {
        Map<Long, MalGoods> selfGoods = new HashMap<>();
        for (MalGoods goods : goodsMap.values()) {
            if (goods.isSelf()) {
                // The goods ID is also the product management record ID.
                selfGoods.put(goods.getId(), goods);
            }
        }
        if (selfGoods.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodmanage", "id,videolocation",
                new QFilter("id", "in", selfGoods.keySet()).toArray())) {
            MalGoods goods = selfGoods.get(row.getLong("id"));
            if (goods != null) {
                goods.goodsInfo.setVideoLocation(row.getBoolean("videolocation"));
            }
        }
    }

    /**
     * 自营商品按参数的数量取阶梯价：数量落在某一阶梯（取起始数量最大的一个）时，含税单价为该阶梯价
     */
    private static void applyLadderPrice(Map<Long, MalGoods> goodsMap, List<MalMatGoodsInitParam> params) {
        Map<Long, List<MalMatGoodsInitParam>> paramsByOrg = new HashMap<>();
        for (MalMatGoodsInitParam param : params) {
            MalGoods goods = goodsMap.get(param.getGoodsId());
            // Only self-operated goods whose parameter carries a quantity get a ladder price; the
            // quantity is used as given, before the default of one applies.
            if (goods != null && goods.isSelf() && param.getQty() != null) {
                // A parameter without org uses the current org; grouping by org lets
                // batchGetLadderPrice run once per org.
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
                // No matching ladder keeps the current tax price.
                if (price != null) {
                    goodsMap.get(param.getGoodsId()).goodsInfo.setTaxPrice(price);
                }
            }
        }
    }

    /**
     * 数量对应的阶梯价：数量不小于起始数量、不大于截止数量（截止数量不大于 0 时不封顶）的阶梯中起始数量最大的一个；没有时为 null
     */
    public static BigDecimal getLadderPrice(List<LadderPriceInfo> ladders, BigDecimal qty) {
        BigDecimal price = null;
        if (ladders != null && qty != null) {
            for (LadderPriceInfo ladder : ladders) {
                // The last matching ladder wins, so with the list sorted by start quantity it is
                // the one with the largest start. E.g. ladders [1–9: 10, 10–0: 8]: qty 12 gives 8
                // (0 means no upper limit), qty 5 gives 10, qty 0.5 gives null.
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
        // Only sold pools are read, in pool ID order, so putIfAbsent keeps the lowest-ID pool for
        // each goods.
        for (DynamicObject pool : QueryServiceHelper.query(PMM_PRODPOOL, "id,goods,salestatus,entryentity.orgname orgname",
                new QFilter("goods", "in", new ArrayList<>(goodsIds)).and("mallstatus", "=", MallStatusEnum.SOLD.getVal()).toArray(), "id")) {
            // A pool naming this org wins; a pool for another org counts only when it is marked
            // for all orgs.
            if (pool.getLong("orgname") == orgId) {
                orgPools.putIfAbsent(pool.getLong("goods"), pool.getLong("id"));
            } else if (SALE_ALL.equals(pool.getString("salestatus"))) {
                allOrgPools.putIfAbsent(pool.getLong("goods"), pool.getLong("id"));
            }
        }
        Map<Long, Long> poolGoods = new HashMap<>();
        // Maps pool ID to goods ID; an all-org pool is used only when the goods has no pool for
        // the org, e.g. goods 5 with pool 100 for org 7 and an all-org pool 101 uses 100 for org 7
        // and 101 for org 8.
        allOrgPools.forEach((goodsId, poolId) -> {
            if (!orgPools.containsKey(goodsId)) {
                poolGoods.put(poolId, goodsId);
            }
        });
        orgPools.forEach((goodsId, poolId) -> poolGoods.put(poolId, goodsId));
        if (poolGoods.isEmpty()) {
            return result;
        }
        // Each row is one price entry of the chosen pool.
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODPOOL,
                "id,priceentry.qtyfrom qtyfrom,priceentry.qtyto qtyto,priceentry.ladprice ladprice",
                new QFilter("id", "in", new ArrayList<>(poolGoods.keySet())).toArray())) {
            // Entries with a price of zero or less are skipped, so a pool with only such entries
            // leaves its goods out of the result.
            if (row.getBigDecimal("ladprice").signum() <= 0) {
                continue;
            }
            result.computeIfAbsent(poolGoods.get(row.getLong("id")), key -> new ArrayList<>())
                    .add(new LadderPriceInfo(row.getBigDecimal("qtyfrom"), row.getBigDecimal("qtyto"), row.getBigDecimal("ladprice")));
        }
        // Sorting by start quantity is what lets getLadderPrice take the last match as the one
        // with the largest start.
        result.values().forEach(ladders -> ladders.sort(Comparator.comparing(LadderPriceInfo::getQtyfrom)));
        return result;
    }

    // ---------------------------------------------------------------- 页面缓存

    /**
     * 取页面缓存的商品，没有时为 null
     */
    public static MalGoods getFromCache(String pageId, Long goodsId) {
        Map<Long, MalGoods> pageGoods = pageId == null ? null : PAGE_CACHE.get(pageId);
        // A null goods ID is stored and read as 0, the ID of unsynced platform goods, in every
        // cache method.
        return pageGoods == null ? null : pageGoods.get(goodsId == null ? 0L : goodsId);
    }

    /**
     * 按页面缓存商品（商品为 null 时移除）
     */
    public static void cache(String pageId, Long goodsId, MalGoods malGoods) {
        if (pageId == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null goods is handled as a removal.
        if (malGoods == null) {
            removeCache(pageId, goodsId);
            return;
        }
        // Each page's inner map is created on first use and is concurrent as well.
        PAGE_CACHE.computeIfAbsent(pageId, key -> new ConcurrentHashMap<>()).put(goodsId == null ? 0L : goodsId, malGoods);
    }

    /**
     * 移除页面缓存的商品；页面没有缓存的商品后移除该页面
     */
    public static void removeCache(String pageId, Long goodsId) {
        Map<Long, MalGoods> pageGoods = pageId == null ? null : PAGE_CACHE.get(pageId);
        if (pageGoods != null) {
            pageGoods.remove(goodsId == null ? 0L : goodsId);
            // Drops the page's map once it is empty so a page without goods leaves no entry
            // behind.
            if (pageGoods.isEmpty()) {
                PAGE_CACHE.remove(pageId);
            }
        }
    }

    // ---------------------------------------------------------------- 电商商品同步

    /**
     * 电商商品同步到商城：按电商平台接口的商品新建或刷新商品（pbd_goods，来源为平台、编码为 SKU）、
     * 同 ID 的电商商品（pbd_mallgoods）及其价格（pbd_mallgoods_price）
     *
     * @param skus SKU
     * @param platform 电商平台编码
     * @return SKU → 商城商品 ID；平台没有的 SKU 不在其中
     */
    public static Map<String, Long> ecSync(List<String> skus, String platform) {
        Map<String, Long> result = new LinkedHashMap<>();
        // Self-operated goods are not synced; a blank platform or null list yields an empty
        // result.
        if (skus == null || StringUtils.isBlank(platform) || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            return result;
        }
        // Duplicate SKUs are synced once, in input order; blank ones are skipped.
        for (String sku : new LinkedHashSet<>(skus)) {
            if (StringUtils.isBlank(sku)) {
                continue;
            }
            GoodsInfo ecInfo = EcApiUtil.getGoodsDetail(platform, sku.trim(), true);
            if (ecInfo != null) {
                // The result is keyed by the SKU as given, while the platform call and the saved
                // number use the trimmed SKU.
                result.put(sku, syncGoods(platform, sku.trim(), ecInfo));
            }
        }
        return result;
    }

    /**
     * 异步同步电商商品（见 {@link #ecSync(List, String)}）：不等结果、不抛出异常，失败时记日志
     */
    public static void asyncEcSync(List<String> skus, String platform) {
        // Runs ecSync on the calling thread and swallows runtime exceptions, so callers get no
        // result.
        try {
            ecSync(skus, platform);
        } catch (RuntimeException e) {
            log.warn("asyncEcSync " + platform + " " + skus + " failed", e);
        }
    }

    private static Long syncGoods(String platform, String sku, GoodsInfo ecInfo) {
        // An existing goods with the same platform and SKU is loaded and updated; otherwise a new
        // one is created.
        DynamicObject existing = QueryServiceHelper.queryOne(PBD_GOODS, "id",
                new QFilter("source", "=", platform).and("number", "=", sku).toArray());
        DynamicObject goods = existing == null ? BusinessDataServiceHelper.newDynamicObject(PBD_GOODS)
                : BusinessDataServiceHelper.loadSingle(existing.getLong("id"), PBD_GOODS);
        // A missing platform price is saved as zero in price, tax price and the price record.
        BigDecimal price = ecInfo.getTaxPrice() == null ? BigDecimal.ZERO : ecInfo.getTaxPrice();
        goods.set("number", sku);
        goods.set("name", ecInfo.getProductName());
        goods.set("source", platform);
        goods.set("status", "C");
        goods.set("enable", "1");
        goods.set("thumbnail", ecInfo.getProductImgPath());
        goods.set("picture1", ecInfo.getPicture1());
        goods.set("picture2", ecInfo.getPicture2());
        goods.set("picture3", ecInfo.getPicture3());
        goods.set("picture4", ecInfo.getPicture4());
        // Model and tax rate are written only when the platform gives them, so an existing goods
        // keeps its stored values otherwise.
        if (StringUtils.isNotBlank(ecInfo.getProductModel())) {
            goods.set("model", ecInfo.getProductModel());
        }
        goods.set("price", price);
        goods.set("taxprice", price);
        // Without a platform shop price, the shop price equals the tax price.
        goods.set("shopprice", ecInfo.getShopPrice() == null ? price : ecInfo.getShopPrice());
        if (ecInfo.getTaxRate() != null && ecInfo.getTaxRate().signum() > 0) {
            goods.set("taxrate", ecInfo.getTaxRate());
        }
        // Saved first because the saved goods' key is the ID of the mall goods and the price
        // record below.
        SaveServiceHelper.save(new DynamicObject[]{goods});
        Long goodsId = Long.valueOf(String.valueOf(goods.getPkValue()));

        DynamicObject mallGoods = BusinessDataServiceHelper.loadSingle(goodsId, PBD_MALLGOODS);
        // When no mall goods is loaded for the ID, a new one gets the goods ID so both records
        // share it.
        if (mallGoods == null) {
            mallGoods = BusinessDataServiceHelper.newDynamicObject(PBD_MALLGOODS);
            mallGoods.set("id", goodsId);
        }
        mallGoods.set("number", sku);
        mallGoods.set("name", ecInfo.getProductName());
        mallGoods.set("source", platform);
        SaveServiceHelper.save(new DynamicObject[]{mallGoods});

        // One price record per mall goods: an existing one is reused, otherwise a new one is
        // created.
        DynamicObject priceRow = QueryServiceHelper.queryOne(PBD_MALLGOODS_PRICE, "id", new QFilter("mallgoods", "=", goodsId).toArray());
        DynamicObject mallPrice = priceRow == null ? BusinessDataServiceHelper.newDynamicObject(PBD_MALLGOODS_PRICE)
                : BusinessDataServiceHelper.loadSingle(priceRow.getLong("id"), PBD_MALLGOODS_PRICE);
        mallPrice.set("mallgoods", goodsId);
        mallPrice.set("price", price);
        mallPrice.set("taxprice", price);
        SaveServiceHelper.save(new DynamicObject[]{mallPrice});
        return goodsId;
    }

    // ---------------------------------------------------------------- 校验

    private boolean isSelf() {
        // Compares the source with the self-operated platform value; the empty source of
        // EMPTY_GOODS is not self-operated.
        return EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(getPlatform());
    }

    /**
     * 组织是否可购买：自营商品须在对该组织可售的商品池中
     */
    public boolean validateOrgSaleable(long orgId) {
        // Platform goods are sellable to every org; e.g. a self-operated goods with orgs {10, 20}
        // and no all-org pool is sellable to 10 but not 30.
        return !isSelf() || saleToAllOrgs || saleOrgIds.contains(orgId);
    }

    /**
     * 商品是否上架
     */
    public boolean validateMallStatus() {
        return onSale;
    }

    /**
     * 库存是否够该数量（无库存信息时为否）
     */
    public boolean validateStock(BigDecimal qty) {
        // A stock equal to the quantity is enough, e.g. stock 5 passes for 5 and fails for 6.
        return stockQty != null && stockQty.compareTo(qty) >= 0;
    }

    // ---------------------------------------------------------------- 参数

    /** 收货地址（行政区划 ID） */
    public String getShippingAddress() {
        return goodsInfo.getShippingAddress();
    }

    /**
     * 设置收货地址（行政区划 ID）：电商商品的配送承诺随之重取
     */
    public void setShippingAddress(String addressId) {
        // getPromiseTips compares the address with the one its tips were loaded for and loads them
        // again when it differs.
        goodsInfo.setShippingAddress(addressId);
    }

    /** 采购组织 */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrg(long orgId) {
        this.orgId = orgId;
    }

    /** 数量（取价格、库存状态的数量） */
    public BigDecimal getQty() {
        return qty;
    }

    // ---------------------------------------------------------------- 标识

    /** 商城商品 ID，未同步的电商商品为 0 */
    public Long getId() {
        String productId = goodsInfo.getProductId();
        // Text that is null or fails the numeric check after trimming gives 0, the same as
        // unsynced platform goods.
        return productId != null && StringUtils.isNumeric(productId.trim()) ? Long.valueOf(productId.trim()) : 0L;
    }

    /** 商城商品 ID 文本，未同步的电商商品为 "0" */
    public String getProductId() {
        return goodsInfo.getProductId();
    }

    /** 编码（电商商品为 SKU） */
    public String getNumber() {
        return goodsInfo.getProductNumber();
    }

    public String getProductNumber() {
        return goodsInfo.getProductNumber();
    }

    public String getName() {
        return goodsInfo.getProductName();
    }

    public String getProductName() {
        return goodsInfo.getProductName();
    }

    /** 规格型号 */
    public String getModel() {
        return goodsInfo.getProductModel() == null ? "" : goodsInfo.getProductModel();
    }

    public String getProductModel() {
        return getModel();
    }

    /** 来源（电商平台编码，自营为 1） */
    public String getPlatform() {
        return goodsInfo.getProductSource();
    }

    public String getProductSource() {
        return goodsInfo.getProductSource();
    }

    /** 商品信息（与本商品共用，改它即改商品） */
    public GoodsInfo getGoodsInfo() {
        return goodsInfo;
    }

    // ---------------------------------------------------------------- 展示

    /** 主图 */
    public String getThumbnail() {
        return goodsInfo.getProductImgPath();
    }

    public String getPicture1() {
        return goodsInfo.getPicture1();
    }

    public String getPicture2() {
        return goodsInfo.getPicture2();
    }

    public String getPicture3() {
        return goodsInfo.getPicture3();
    }

    public String getPicture4() {
        return goodsInfo.getPicture4();
    }

    /**
     * 商品二维码的内容：移动端商品详情的地址
     */
    public String getBarcode() {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl())
                .append("/mobile.html?form=mal_mobproductdetail&productsource=").append(getPlatform());
        if (isSelf()) {
            url.append("&productSelfId=").append(getProductId());
        } else {
            url.append("&productJdSku=").append(getNumber());
        }
        return url.toString();
    }

    /** 商品详情（html），没有时为空串 */
    public String getProductDetail() {
        return goodsInfo.getProductDetail() == null ? "" : goodsInfo.getProductDetail();
    }

    /** 规格参数（html），没有时为空串 */
    public String getSpecification() {
        return goodsInfo.getSpecification() == null ? "" : goodsInfo.getSpecification();
    }

    /** 包装清单 */
    public String getPackinglist() {
        return goodsInfo.getPackinglist();
    }

    /** 售后保障 */
    public String getGuarantee() {
        return goodsInfo.getGuarantee();
    }

    // ---------------------------------------------------------------- 价格

    /** 含税单价（按数量、组织；电商商品为平台价） */
    public BigDecimal getTaxPrice() {
        return goodsInfo.getTaxPrice() == null ? BigDecimal.ZERO : goodsInfo.getTaxPrice();
    }

    /**
     * 比加入购物车时的价格变化（当前含税单价减当前用户购物车中的价格），不在购物车中时为 0
     */
    public BigDecimal getPriceChange() {
        // Looks up the current user's cart row for this goods ID; an unsynced goods queries with
        // ID 0.
        DynamicObject cart = QueryServiceHelper.queryOne("mal_shopcartbill", "taxprice",
                new QFilter("person", "=", RequestContext.get().getCurrUserId()).and("goods", "=", getId()).toArray());
        return cart == null ? BigDecimal.ZERO : priceChange(cart.getBigDecimal("taxprice"));
    }

    /**
     * 当前含税单价比原价格的变化，正数为涨价
     */
    public BigDecimal priceChange(BigDecimal oldPrice) {
        // E.g. a current price of 95 against an old price of 100 gives -5; a null old price counts
        // as zero, giving the full price.
        return getTaxPrice().subtract(oldPrice == null ? BigDecimal.ZERO : oldPrice);
    }

    /** 税率（bd_taxrate）ID：税率值与商品税率相同的那个，没有时为 null */
    public Object getTaxrateId() {
        // Matches on the goods' tax rate value, which is zero when the goods has none.
        DynamicObject taxrate = QueryServiceHelper.queryOne("bd_taxrate", "id", new QFilter("taxrate", "=", getTaxRate()).toArray());
        return taxrate == null ? null : taxrate.getPkValue();
    }

    /** 商城价：自营商品未维护时为含税价，电商商品为平台价 */
    public BigDecimal getShopPrice() {
        return goodsInfo.getShopPrice() == null ? getTaxPrice() : goodsInfo.getShopPrice();
    }

    /** 最小订货量，未维护为 0 */
    public BigDecimal getMinOrderQty() {
        return goodsInfo.getMinOrderQty() == null ? BigDecimal.ZERO : goodsInfo.getMinOrderQty();
    }

    /** 税率（%） */
    public BigDecimal getTaxRate() {
        return goodsInfo.getTaxRate() == null ? BigDecimal.ZERO : goodsInfo.getTaxRate();
    }

    /** 币别：商城默认币别 ID，未设置时为 null */
    public Object getCurrency() {
        String currency = MalOrderUtil.getDefaultCurrency();
        // A default currency that is not numeric gives null.
        return StringUtils.isNumeric(currency) ? (Object) Long.valueOf(currency) : null;
    }

    // ---------------------------------------------------------------- 库存与提示

    /**
     * 库存描述：自营商品不限库存时为空串，否则为可用量；电商商品为库存状态（有货/无货，按数量），未取库存时为 null
     */
    public String getStockDesc() {
        if (isSelf()) {
            // For self-operated goods the unlimited inventory setting wins over the available
            // quantity; otherwise, e.g. 12.500 shows as "12.5".
            if (MalOrderParamUtil.isSelfInventoryUnlimited()) {
                return "";
            }
            return stockQty == null ? null : stockQty.stripTrailingZeros().toPlainString();
        }
        if (stockQty == null) {
            return null;
        }
        // Platform stock shows as in stock only when positive and not less than the quantity, e.g.
        // stock 3 for quantity 5 shows sold out.
        return stockQty.signum() > 0 && stockQty.compareTo(qty) >= 0 ? StockEnum.SALE.getName() : StockEnum.SOLDOUT.getName();
    }

    /** 库存数量，无库存信息时为 null */
    public BigDecimal getStockQty() {
        return stockQty;
    }

    /**
     * 销量描述：已审核商城订单中该商品的数量
     */
    public String getSalesDesc() {
        if (salesDesc == null) {
            BigDecimal sales = BigDecimal.ZERO;
            // Goods with ID 0 show zero sales without a query.
            if (getId() != 0L) {
                for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.goods goods,entryentity.qty qty",
                        new QFilter("billstatus", "=", "C").and("entryentity.goods", "=", getId()).toArray())) {
                    // The filter selects orders containing the goods while each row is one entry,
                    // so entries for other goods in the same order are skipped here.
                    if (row.getLong("goods") == getId()) {
                        sales = sales.add(row.getBigDecimal("qty"));
                    }
                }
            }
            // The total also goes into the goods info; the description is kept and not recounted
            // on later calls.
            goodsInfo.setSales(sales);
            salesDesc = ResManager.loadKDString("已售{0}", "MalGoods_0", "scm-mal-formplugin", sales.stripTrailingZeros().toPlainString());
        }
        return salesDesc;
    }

    /**
     * 配送承诺：电商商品按收货地址取平台的承诺（无货或地址无法识别时为空串）；自营商品为空串
     */
    public String getPromiseTips() {
        if (isSelf()) {
            return "";
        }
        String address = getShippingAddress();
        // Tips are loaded again only when none are kept or the shipping address changed since they
        // were loaded.
        if (promiseTips == null || !StringUtils.equals(promiseAddress, address)) {
            promiseAddress = address;
            DynamicObject division = MalAddressUtil.getAdmindivisionById(address);
            if (division == null || StringUtils.isBlank(division.getString("fullname"))) {
                promiseTips = "";
            } else {
                // The region's full name has its underscores removed before the platform address
                // lookup.
                String addrName = division.getString("fullname").replace("_", "");
                Object maddress = EcApiUtil.getJdMaddress(addrName, getPlatform());
                Object tips = EcApiUtil.getJdPromiseTips(getNumber(), maddress == null ? null : maddress.toString(), getPlatform());
                // A null reply from the platform is kept as an empty string.
                promiseTips = tips == null ? "" : tips.toString();
            }
            goodsInfo.setPromiseTips(promiseTips);
        }
        return promiseTips;
    }

    /**
     * 配送提示：电商商品为“由平台发货并提供售后服务。”，自营商品为空串
     */
    public String getTipsContent() {
        if (isSelf()) {
            return "";
        }
        EcPlatformEnum platform = EcPlatformEnum.fromVal(getPlatform());
        // An unknown platform code shows the raw code instead of a platform name.
        return ResManager.loadKDString("由{0}发货并提供售后服务。", "MalGoods_1", "scm-mal-formplugin",
                platform == null ? getPlatform() : platform.getName());
    }

    /**
     * 无理由退货说明：电商商品取平台的说明（如“支持7天无理由退货”），自营商品及没有的为空串
     */
    public String getNoReasonToReturnText() {
        if (noReasonToReturnText == null) {
            // Self-operated goods and goods without SKU get an empty text without a platform call.
            noReasonToReturnText = isSelf() || StringUtils.isBlank(getNumber()) ? ""
                    : EcApiUtil.getNoReasonToReturnText(getPlatform(), getNumber());
            goodsInfo.setNoReasonToReturnText(noReasonToReturnText);
        }
        return noReasonToReturnText;
    }

    // ---------------------------------------------------------------- 关联信息

    /** 计量单位 ID（文本），没有时为 null */
    public String getProductUnitID() {
        return goodsInfo.getProductUnitID();
    }

    /** 计量单位 ID（文本），同 {@link #getProductUnitID()} */
    public String getUnitId() {
        return getProductUnitID();
    }

    /**
     * 对应的物料：商品物料对应关系（pmm_prodmatmapping）中最近的一条，没有时为 null
     */
    public Long getMaterialId() {
        if (!materialLoaded) {
            // Set before querying so a goods without mapping is not queried again.
            materialLoaded = true;
            if (getId() != 0L) {
                for (DynamicObject row : QueryServiceHelper.query(MalGoodsMapping.PMM_PRODMATMAPPING, "material,modifytime",
                        new QFilter("goods", "=", getId()).toArray(), "modifytime desc,id desc")) {
                    if (row.getLong("material") != 0L) {
                        materialId = row.getLong("material");
                        break;
                    }
                }
            }
        }
        return materialId;
    }

    /** 商品分类 ID，没有时为 null */
    public String getCategoryId() {
        return goodsInfo.getCategoryId();
    }

    /** 商品分类名称，没有时为空串 */
    public String getCategoryName() {
        return goodsInfo.getCategoryName() == null ? "" : goodsInfo.getCategoryName();
    }

    /** 商品分类编码 */
    public String getCategoryNumber() {
        return goodsInfo.getCategoryNumber();
    }

    /** 集采类型：1 集团集采、2 区域集采、3 公司自采，没有为空串 */
    public String getCentralpurtype() {
        return goodsInfo.getCentralpurtype() == null ? "" : goodsInfo.getCentralpurtype();
    }

    /** 供应商 ID（文本），没有时为 "0" */
    public String getSupplierId() {
        return String.valueOf(supplierId);
    }

    /** 供应商名称：电商商品没有供应商时为平台名称 */
    public String getSupplierName() {
        // Only platform goods fall back to the platform name; an unknown platform code gives an
        // empty string.
        if (StringUtils.isBlank(supplierName) && !isSelf()) {
            EcPlatformEnum platform = EcPlatformEnum.fromVal(getPlatform());
            return platform == null ? "" : platform.getName();
        }
        return supplierName == null ? "" : supplierName;
    }

    /** 供应商电话 */
    public String getSupplierPhone() {
        return supplierPhone == null ? "" : supplierPhone;
    }

    /** 协议编号 */
    public String getProtocolBillno() {
        return goodsInfo.getProtocolBillno() == null ? "" : goodsInfo.getProtocolBillno();
    }

    /** 供货周期（天） */
    public int getLeadtime() {
        return leadtime;
    }

    /** SPU（自营商品同一商品的各 SKU 共用），没有时为 null */
    public String getSpu() {
        return spu;
    }

    /**
     * 比价记录（pmm_compareprice）：该商品的比价，最近的在前；参数给了比价记录时只有那一条
     */
    public List<ComparePriceInfo> getComparePrices() {
        if (comparePrices == null) {
            comparePrices = new ArrayList<>();
            if (getId() != 0L) {
                QFilter filter = new QFilter("goods", "=", getId());
                // A null or zero comparison ID reads every comparison of the goods.
                if (compareId != null && compareId != 0L) {
                    filter.and("id", "=", compareId);
                }
                for (DynamicObject row : QueryServiceHelper.query(PMM_COMPAREPRICE,
                        "id,goods,platform,sku,name,price,compareresult,createtime", filter.toArray(), "createtime desc,id desc")) {
                    ComparePriceInfo info = new ComparePriceInfo();
                    // The comparison record ID goes into pageId.
                    info.setPageId(row.getLong("id"));
                    info.setGoodsId(row.getLong("goods"));
                    info.setPlatform(row.getString("platform"));
                    info.setSku(row.getString("sku"));
                    info.setName(row.getString("name"));
                    info.setPrice(row.getBigDecimal("price"));
                    info.setCompareResult(row.getString("compareresult"));
                    info.setCompareTime(row.getDate("createtime"));
                    comparePrices.add(info);
                }
            }
        }
        return comparePrices;
    }

    // ---------------------------------------------------------------- 同款（相似 SKU）

    /**
     * 同款商品的销售属性：每个维度（属性名，按当前商品的属性次序）的各属性值及有该值的商品（自营为商品 ID，电商为 SKU），
     * 当前商品的属性值为选中；没有销售属性时为空
     */
    public List<MalSimilarGoods> getMalSimilarGoodsList() {
        if (similarGoods == null) {
            // Self-operated goods are grouped by SPU from mall data; platform goods take the
            // platform's similar SKUs.
            similarGoods = isSelf() ? loadSelfSimilarGoods() : loadEcSimilarGoods();
        }
        return similarGoods;
    }

    /**
     * 同款的全部商品（同类商品页的筛选）：同 {@link #getMalSimilarGoodsList()}，不选中任何属性值
     */
    public List<MalSimilarGoods> getAllSelfSimilarGoodsList() {
        List<MalSimilarGoods> result = new ArrayList<>();
        // Builds new dimension and value objects so the returned list never carries the cached
        // selection.
        for (MalSimilarGoods dim : getMalSimilarGoodsList()) {
            MalSimilarGoods copy = new MalSimilarGoods();
            copy.setDim(dim.getDim());
            copy.setSaleName(dim.getSaleName());
            List<MalSaleAttr> attrs = new ArrayList<>();
            for (MalSaleAttr attr : dim.getMalSaleAttrs()) {
                MalSaleAttr attrCopy = new MalSaleAttr();
                attrCopy.setSaleValue(attr.getSaleValue());
                attrCopy.setSkuIds(attr.getSkuIds());
                attrs.add(attrCopy);
            }
            copy.setMalSaleAttrs(attrs);
            result.add(copy);
        }
        return result;
    }

    /**
     * 是否有同款商品：有销售属性且同款中有其他商品
     */
    public boolean isSimilar() {
        Object self = ownSkuId();
        for (MalSimilarGoods dim : getMalSimilarGoodsList()) {
            for (MalSaleAttr attr : dim.getMalSaleAttrs()) {
                for (Object skuId : attr.getSkuIds()) {
                    // Compared as text because self-operated IDs are Long values and platform IDs
                    // are strings; an empty list gives false.
                    if (!String.valueOf(skuId).equals(String.valueOf(self))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 某维度取某属性值的同款商品：有该属性值、其他维度的属性值尽量与当前商品相同的商品（不是当前商品的优先）
     *
     * @param dim 维度，从 1 起
     * @param saleValue 属性值
     * @return 商品 ID（自营）或 SKU（电商）的文本，没有时为 null
     */
    public String getSimilarSku(int dim, String saleValue) {
        // E.g. dims color {red:[1,2], blue:[3,4]} and size {S:[1,3], M:[2,4]}, current goods 1
        // with red and S selected: (1, "blue") starts from {3,4}, the selected S narrows it to
        // {3}, giving "3"; (2, "M") gives "2".
        List<MalSimilarGoods> dims = getMalSimilarGoodsList();
        Set<String> candidates = null;
        for (MalSimilarGoods similar : dims) {
            if (similar.getDim() == dim) {
                for (MalSaleAttr attr : similar.getMalSaleAttrs()) {
                    if (StringUtils.equals(attr.getSaleValue(), saleValue)) {
                        // Values within a dimension are unique because saleAttr reuses an existing
                        // value, so at most one value matches.
                        candidates = skuTexts(attr.getSkuIds());
                    }
                }
            }
        }
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        for (MalSimilarGoods similar : dims) {
            if (similar.getDim() == dim) {
                continue;
            }
            for (MalSaleAttr attr : similar.getMalSaleAttrs()) {
                if (attr.isSelected()) {
                    Set<String> narrowed = new LinkedHashSet<>(candidates);
                    narrowed.retainAll(skuTexts(attr.getSkuIds()));
                    // A narrowing that would leave no candidates is skipped, keeping the wider set
                    // instead of failing.
                    if (!narrowed.isEmpty()) {
                        candidates = narrowed;
                    }
                }
            }
        }
        String self = String.valueOf(ownSkuId());
        for (String candidate : candidates) {
            if (!candidate.equals(self)) {
                return candidate;
            }
        }
        // Only the current goods has the value, so it is returned itself.
        return candidates.iterator().next();
    }

    private static Set<String> skuTexts(Set<Object> skuIds) {
        Set<String> texts = new LinkedHashSet<>();
        for (Object skuId : skuIds) {
            texts.add(String.valueOf(skuId));
        }
        return texts;
    }

    /** 同款中标识本商品的值：自营为商品 ID，电商为 SKU */
    private Object ownSkuId() {
        return isSelf() ? (Object) getId() : getNumber();
    }

    /**
     * 自营商品：同一 SPU 的自营商品（按编码）及其销售属性
     */
    private List<MalSimilarGoods> loadSelfSimilarGoods() {
        List<MalSimilarGoods> result = new ArrayList<>();
        if (StringUtils.isBlank(spu)) {
            return result;
        }
        Map<Long, List<String[]>> attrsByGoods = new LinkedHashMap<>();
        // One row per sale attribute entry, ordered by number; goods without attributes still get
        // an empty list.
        for (DynamicObject row : QueryServiceHelper.query(PBD_GOODS,
                "id,number,saleattrentry.salename salename,saleattrentry.salevalue salevalue",
                new QFilter("spu", "=", spu.trim()).and("source", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal()).toArray(), "number")) {
            List<String[]> attrs = attrsByGoods.computeIfAbsent(row.getLong("id"), key -> new ArrayList<>());
            if (StringUtils.isNotBlank(row.getString("salename")) && StringUtils.isNotBlank(row.getString("salevalue"))) {
                // Entries with a blank name or value are ignored; both parts are trimmed so equal
                // values group together.
                attrs.add(new String[]{row.getString("salename").trim(), row.getString("salevalue").trim()});
            }
        }
        List<String[]> ownAttrs = attrsByGoods.getOrDefault(getId(), Collections.emptyList());
        Map<String, MalSimilarGoods> dims = new LinkedHashMap<>();
        for (String[] attr : ownAttrs) {
            // The size is read before the new dimension is inserted, so the first name gets 1, the
            // second 2; a repeated name keeps its first number.
            dims.computeIfAbsent(attr[0], name -> newDim(name, dims.size() + 1));
        }
        // Without own attributes there are no dimensions, so similar goods are not shown even if
        // the SPU has other goods.
        if (dims.isEmpty()) {
            return result;
        }
        for (Map.Entry<Long, List<String[]>> goodsAttrs : attrsByGoods.entrySet()) {
            for (String[] attr : goodsAttrs.getValue()) {
                MalSimilarGoods dim = dims.get(attr[0]);
                // Attribute names the current goods lacks are ignored.
                if (dim != null) {
                    saleAttr(dim, attr[1]).getSkuIds().add(goodsAttrs.getKey());
                }
            }
        }
        for (String[] attr : ownAttrs) {
            // Marks the current goods' own values as selected, which getSimilarSku uses to narrow
            // candidates.
            saleAttr(dims.get(attr[0]), attr[1]).setSelected(true);
        }
        result.addAll(dims.values());
        return result;
    }

    /**
     * 电商商品：平台的同款 SKU 及其销售属性
     */
    private List<MalSimilarGoods> loadEcSimilarGoods() {
        List<MalSimilarGoods> result = new ArrayList<>();
        if (StringUtils.isBlank(getNumber())) {
            return result;
        }
        for (SkuGoodsInfo skuGoods : EcApiUtil.getSimilarSku(getPlatform(), getNumber())) {
            // A dimension without a platform number is numbered by its position, starting from 1.
            MalSimilarGoods dim = newDim(skuGoods.getSaleName(), skuGoods.getDim() == null ? result.size() + 1 : skuGoods.getDim());
            for (SaleAttrInfo attrInfo : skuGoods.getSaleAttrList()) {
                MalSaleAttr attr = saleAttr(dim, attrInfo.getSaleValue());
                for (Object skuId : attrInfo.getSkuIds()) {
                    // IDs are stored as text so they compare equal to getNumber and to the text
                    // keys in getSimilarSku.
                    attr.getSkuIds().add(String.valueOf(skuId));
                }
                // A value is selected when its SKU set contains this goods' SKU.
                attr.setSelected(attr.getSkuIds().contains(getNumber()));
            }
            result.add(dim);
        }
        return result;
    }

    private static MalSimilarGoods newDim(String saleName, int dim) {
        MalSimilarGoods similar = new MalSimilarGoods();
        similar.setDim(dim);
        similar.setSaleName(saleName);
        return similar;
    }

    private static MalSaleAttr saleAttr(MalSimilarGoods dim, String saleValue) {
        // Linear search; a value not yet present is appended, keeping the order values were first
        // seen.
        for (MalSaleAttr attr : dim.getMalSaleAttrs()) {
            if (StringUtils.equals(attr.getSaleValue(), saleValue)) {
                return attr;
            }
        }
        MalSaleAttr attr = new MalSaleAttr();
        attr.setSaleValue(saleValue);
        dim.getMalSaleAttrs().add(attr);
        return attr;
    }

    // ---------------------------------------------------------------- 同类商品（同款规则）

    /**
     * 商品的同款规则（采购管理服务按商品分类给出），未同步的电商商品没有规则
     */
    public GoodsSameRule getGoodsSameRule() {
        if (sameRule == null) {
            // Goods with ID 0 get an empty rule without a service call.
            if (getId() == 0L) {
                sameRule = new GoodsSameRule();
            } else {
                sameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                        "getSameGoodsRuleEsFilterByGoodsId", getId(), getPlatform());
                // A null reply also becomes an empty rule, so later calls do not call the service
                // again.
                if (sameRule == null) {
                    sameRule = new GoodsSameRule();
                }
            }
        }
        return sameRule;
    }

    /**
     * 是否有同类商品的规则：商品分类设了同款规则
     */
    public boolean isSamekind() {
        // A rule without filter fields, null or empty, means no same-kind goods.
        return getGoodsSameRule().getEsFilterFields() != null && !getGoodsSameRule().getEsFilterFields().isEmpty();
    }

    /**
     * 同类商品：按同款规则在商城中搜到的（上架、当前组织可购买的）其他商品，按规则的排序；没有规则时为空
     */
    public List<MalSameKindGoods> getMalSameKindGoods() {
        if (sameKindGoods == null) {
            // Set before the early return so a goods without a rule keeps the empty list and is
            // not rechecked.
            sameKindGoods = new ArrayList<>();
            if (!isSamekind()) {
                return sameKindGoods;
            }
            MalSearchParam param = new MalSearchParam();
            param.setPageNum(0);
            param.setPageSize(SAME_KIND_LIMIT);
            param.setSort(getGoodsSameRule().getSort());
            param.setCustomEsFilterFields(getGoodsSameRule().getEsFilterFields());
            MalSearchResult searchResult = MalBusinessFactory.serviceOf(MalSearchService.class).search(param, null);
            List<Long> ids = new ArrayList<>();
            for (Map<String, Object> data : searchResult.getResultData()) {
                String goodsId = String.valueOf(data.get("goodsid"));
                // Skips the current goods, ID 0 and goods IDs that are not numeric text.
                if (StringUtils.isNumeric(goodsId) && Long.parseLong(goodsId) != getId() && Long.parseLong(goodsId) != 0L) {
                    ids.add(Long.valueOf(goodsId));
                    MalSameKindGoods same = new MalSameKindGoods();
                    same.setGoodsId(Long.valueOf(goodsId));
                    same.setSource((String) data.get("source"));
                    same.setNumber((String) data.get("number"));
                    same.setName((String) data.get("name"));
                    same.setPrice((BigDecimal) data.get("taxprice"));
                    same.setSupplierName((String) data.get("supplier"));
                    sameKindGoods.add(same);
                }
            }
            if (!ids.isEmpty()) {
                Map<Long, String> unitNames = new HashMap<>();
                Map<Long, Long> units = new HashMap<>();
                // Unit names need two queries: goods to unit ID, then unit ID to name.
                for (DynamicObject row : QueryServiceHelper.query(PBD_GOODS, "id,unit", new QFilter("id", "in", ids).toArray())) {
                    units.put(row.getLong("id"), row.getLong("unit"));
                }
                Map<Long, String> unitNameById = new HashMap<>();
                for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id,name",
                        new QFilter("id", "in", new HashSet<>(units.values())).toArray())) {
                    unitNameById.put(unit.getLong("id"), unit.getString("name"));
                }
                units.forEach((goodsId, unitId) -> unitNames.put(goodsId, unitNameById.get(unitId)));
                // Goods whose unit or unit name is not found show an empty unit name.
                sameKindGoods.forEach(same -> same.setUnitName(unitNames.get(same.getGoodsId()) == null ? "" : unitNames.get(same.getGoodsId())));
            }
        }
        return sameKindGoods;
    }

    // ---------------------------------------------------------------- 工具

    /** 文件服务中的图片地址，没有图片时为 null */
    private static String imageUrl(String path) {
        // Blank paths give null instead of a URL; the path is trimmed before conversion.
        return StringUtils.isBlank(path) ? null : UrlService.getImageFullUrl(path.trim());
    }

    private static String firstNotBlank(String first, String second) {
        return StringUtils.isNotBlank(first) ? first : second;
    }
}
