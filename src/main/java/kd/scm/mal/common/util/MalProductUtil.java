/*
 * Static helpers for the mall. They read and delete the current user's shopping-cart rows, filter
 * goods by product pools and org sale ranges, find goods that are off shelf or whose supplier is
 * frozen, read stock and price, and build GoodsInfo for the old detail page. The availability
 * checks share one path: text IDs are trimmed and parsed, batchInstance builds a MalGoods per ID
 * for the org, and getUnavailableGoods matches those against pbd_goods rows. setMsgView wraps
 * checkProdStatusAndOrg and turns its map into a message on the view. Most methods take the
 * current user or org from RequestContext.get().
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.enums.MallStatusEnum;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 商城商品工具类
 */
public class MalProductUtil {

    /**
     * Entity numbers of the cart bill and the product pool, used by every cart query or delete and
     * by the pool lookups.
     */
    private static final String MAL_SHOPCARTBILL = "mal_shopcartbill";
    private static final String PMM_PRODPOOL = "pmm_prodpool";
    /** 商品池可售范围：全部组织 */
    private static final String SALE_ALL = "A";
    /** 基础资料禁用状态（供应商冻结） */
    private static final String DISABLE = "0";

    private MalProductUtil() {
    }

    /**
     * 当前用户购物车中的商品行数
     */
    public static int getCartNumber() {
        // Counts cart rows, one per line and not the sum of quantities; only id is fetched because
        // only the size is used.
        return QueryServiceHelper.query(MAL_SHOPCARTBILL, "id",
                new QFilter("person", "=", RequestContext.get().getCurrUserId()).toArray()).size();
    }

    /**
     * 取各行某属性的值（文本），去掉空值和重复值，保持原顺序
     *
     * @param rows 数据行
     * @param property 属性名，可为“基础资料.属性”
     */
    public static List<String> getListByProperty(DynamicObjectCollection rows, String property) {
        // The LinkedHashSet keeps first-seen order and drops repeats, so the values A, blank, B, A
        // give [A, B]; a null row is skipped like a blank value.
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            String value = row == null ? null : row.getString(property);
            if (StringUtils.isNotBlank(value)) {
                values.add(value);
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * 当前组织可见的商品池行，见 {@link #getProdPools(QFilter[], String, boolean)}
     */
    public static List<DynamicObject> getProdPools(QFilter[] filters, String selector) {
        return getProdPools(filters, selector, true);
    }

    /**
     * 商品池行：选择的字段之外，每行带可售组织 entryentity.orgname 和是否全部组织可见 isgoodvisible（可售范围为全部组织或勾选了全部可见）
     *
     * @param filters 商品池过滤条件
     * @param selector 选择的字段
     * @param onlyCurrentOrg 是否只取当前组织可见的行
     */
    public static List<DynamicObject> getProdPools(QFilter[] filters, String selector, boolean onlyCurrentOrg) {
        // Passing null as the org turns off the org filter in getProdPoolsOfOrg, but isgoodvisible
        // is still recomputed on every row.
        return getProdPoolsOfOrg(filters, selector, onlyCurrentOrg ? RequestContext.get().getOrgId() : null);
    }

    /**
     * 组织可采购的商品：在已上架且对该组织可见的商品池中的商品，保持原顺序
     *
     * @param goodsIds 商品 ID
     * @param orgId 组织
     */
    public static List<Long> getProdIdsByOrg(List<Long> goodsIds, long orgId) {
        // The set absorbs goods that come back in more than one pool row and is only used for
        // membership; the output order comes from the input list.
        Set<Long> pooledIds = new LinkedHashSet<>();
        if (goodsIds != null && !goodsIds.isEmpty()) {
            // Only pools whose mall status equals the sold value count, so goods that sit only in
            // other pools are left out.
            QFilter filter = new QFilter("goods", "in", goodsIds).and("mallstatus", "=", MallStatusEnum.SOLD.getVal());
            for (DynamicObject pool : getProdPoolsOfOrg(filter.toArray(), "goods", orgId)) {
                pooledIds.add(pool.getLong("goods"));
            }
        }
        List<Long> prodIds = new ArrayList<>(pooledIds.size());
        // Walks the caller's list to keep its order and skip repeats: input [5, 3, 5, 9] with
        // pools holding 3 and 5 gives [5, 3]. A null list gives an empty result.
        for (Long goodsId : goodsIds == null ? new ArrayList<Long>() : goodsIds) {
            if (pooledIds.contains(goodsId) && !prodIds.contains(goodsId)) {
                prodIds.add(goodsId);
            }
        }
        return prodIds;
    }

    /**
     * 商品池行，见 {@link #getProdPools(QFilter[], String, boolean)}
     *
     * @param orgId 只取对该组织可见的行，为 null 时取全部
     */
    private static List<DynamicObject> getProdPoolsOfOrg(QFilter[] filters, String selector, Long orgId) {
        // The selector is extended with the fields the visibility rule reads, so callers only name
        // the fields they need.
        DynamicObjectCollection rows = QueryServiceHelper.query(PMM_PRODPOOL,
                selector + ",salestatus,isgoodvisible,entryentity.orgname", filters);
        List<DynamicObject> pools = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A pool counts as visible to every org when its sale range is all orgs ("A") or its
            // visible flag is set.
            boolean visibleToAll = SALE_ALL.equals(row.getString("salestatus")) || row.getBoolean("isgoodvisible");
            // The row's isgoodvisible is overwritten with the combined flag, so callers see true
            // for an all-orgs pool even when the stored checkbox is off.
            row.set("isgoodvisible", visibleToAll);
            // With no org, every row is kept; otherwise a row passes when it is visible to all or
            // its sale-org entry matches the org.
            if (orgId == null || visibleToAll || row.getLong("entryentity.orgname") == orgId) {
                pools.add(row);
            }
        }
        return pools;
    }

    /**
     * 不能购买的商品的编码：商品已下架或供应商已被冻结
     *
     * @param goodsIds 商品 ID（文本，可带空格）
     */
    public static List<String> checkProdMalStates(List<String> goodsIds) {
        List<String> numbers = new ArrayList<>();
        // The order follows the rows returned by the pbd_goods query, not the input list.
        for (DynamicObject row : getUnavailableGoods(goodsIds)) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * 不能购买的商品，同 {@link #checkProdMalStates(List)}，每项为“商品编码+商品来源”
     *
     * @param goodsIds 商品 ID（文本，可带空格）
     */
    public static List<String> checkProdMalStatesWithSource(List<String> goodsIds) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : getUnavailableGoods(goodsIds)) {
            // Each item joins code and source with a plus, so code G001 with source 2 gives
            // "G001+2".
            numbers.add(row.getString("number") + "+" + row.getString("source"));
        }
        return numbers;
    }

    /**
     * 供应商已被冻结的商品的编码
     *
     * @param goodsIds 商品 ID（文本）
     */
    public static List<String> checkProdSupplierStates(List<String> goodsIds) {
        List<Long> ids = new ArrayList<>();
        for (String goodsId : goodsIds) {
            // Entries are trimmed before parsing, so " 12" counts as 12; null and non-numeric
            // entries are dropped without error.
            if (goodsId != null && StringUtils.isNumeric(goodsId.trim())) {
                ids.add(Long.parseLong(goodsId.trim()));
            }
        }
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "number,supplier.enable supplierenable",
                new QFilter("id", "in", ids).toArray())) {
            // Only goods whose supplier enable value is "0" are reported; IDs with no goods row
            // are never reported.
            if (DISABLE.equals(row.getString("supplierenable"))) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * 商品编码列表的显示文本
     */
    public static String formatProdNumber(List<String> numbers) {
        // Joins with commas and no spaces; an empty list gives an empty string.
        return String.join(",", numbers);
    }

    /**
     * 自营商品的可用库存
     *
     * @param goodsIds 商品 ID（文本）
     * @return 商品 ID → 可用量，不存在的商品不在其中
     */
    public static Map<String, BigDecimal> getAvailableqty(List<String> goodsIds) {
        List<Long> ids = new ArrayList<>();
        for (String goodsId : goodsIds) {
            if (goodsId != null && StringUtils.isNumeric(goodsId.trim())) {
                ids.add(Long.parseLong(goodsId.trim()));
            }
        }
        Map<String, BigDecimal> qtys = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "id,availableqty", new QFilter("id", "in", ids).toArray())) {
            // Keys come from the stored id and not from the caller's text, so the input " 12" is
            // found under "12". IDs with no goods row are absent rather than zero.
            qtys.put(row.getString("id"), row.getBigDecimal("availableqty"));
        }
        return qtys;
    }

    /**
     * 自营商品的含税单价
     *
     * @param numbers 商品编码
     * @return 商品编码 → 含税单价，不存在的商品不在其中
     */
    public static Map<String, BigDecimal> getMalProdPrice(List<String> numbers) {
        Map<String, BigDecimal> prices = new LinkedHashMap<>();
        // Returns early, so no query runs for a null or empty list.
        if (numbers == null || numbers.isEmpty()) {
            return prices;
        }
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "number,taxprice", new QFilter("number", "in", numbers)
                .and("source", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal()).toArray())) {
            prices.put(row.getString("number"), row.getBigDecimal("taxprice"));
        }
        return prices;
    }

    /**
     * 已下架或供应商已被冻结的商品行（number、source）
     */
    private static List<DynamicObject> getUnavailableGoods(List<String> goodsIds) {
        List<Long> ids = new ArrayList<>();
        for (String goodsId : goodsIds) {
            if (goodsId != null && StringUtils.isNumeric(goodsId.trim())) {
                ids.add(Long.parseLong(goodsId.trim()));
            }
        }
        // Non-numeric IDs are dropped first; when none remain, no query or MalGoods build runs.
        // The MalGoods are built for the current org.
        return ids.isEmpty() ? new ArrayList<>() : getUnavailableGoods(ids, batchInstance(ids, RequestContext.get().getOrgId()));
    }

    /**
     * 已下架或供应商已被冻结的商品行，按已实例化的商品判断
     */
    private static List<DynamicObject> getUnavailableGoods(Collection<Long> ids, Map<Long, MalGoods> malGoodsMap) {
        List<DynamicObject> unavailable = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "id,number,source,supplier.enable supplierenable",
                new QFilter("id", "in", ids).toArray())) {
            // Goods with no built MalGoods count as unavailable, as do goods that fail
            // validateMallStatus or whose supplier enable value is "0". IDs with no pbd_goods row
            // never appear, because the loop runs over query rows.
            MalGoods malGoods = malGoodsMap.get(row.getLong("id"));
            if (malGoods == null || !malGoods.validateMallStatus() || DISABLE.equals(row.getString("supplierenable"))) {
                unavailable.add(row);
            }
        }
        return unavailable;
    }

    /**
     * 删除当前用户购物车中的商品
     *
     * @param goodsIds 商品 ID，为 null 时清空当前用户的购物车
     */
    public static void deleteCartProds(List<Long> goodsIds) {
        // The person filter always applies, so only the current user's lines are deleted.
        QFilter filter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
        if (goodsIds != null) {
            // An empty list returns without deleting; only null clears the whole cart.
            if (goodsIds.isEmpty()) {
                return;
            }
            filter.and("goods", "in", goodsIds);
        }
        DeleteServiceHelper.delete(MAL_SHOPCARTBILL, filter.toArray());
    }

    /**
     * 商品详情（旧版）的商品信息：商品（pbd_goods）序列化的 JSON，基础资料为对象
     */
    public static GoodsInfo getProductInfo4Detail(JSONObject goods) {
        return toGoodsInfo(field -> {
            // Walks a dotted field such as supplier.name one level per part; once a part is
            // missing or the value is not an object, the remaining parts give null.
            Object value = goods;
            for (String part : field.split("\\.")) {
                value = value instanceof JSONObject && ((JSONObject) value).has(part) ? ((JSONObject) value).get(part) : null;
            }
            // JSONNull is turned into null, so text() gives null rather than the text of a JSON
            // null.
            return value instanceof JSONNull ? null : value;
        });
    }

    /**
     * 商品详情（旧版）的商品信息：查出的商品（pbd_goods）第一行，没有时为 null
     */
    public static GoodsInfo getProductInfo4Detail(DataSet goods) {
        // Reads only the first row and advances the DataSet by one; the row's get is bound before
        // toGoodsInfo reads fields from it.
        return goods.hasNext() ? toGoodsInfo(goods.next()::get) : null;
    }

    /**
     * Builds a GoodsInfo from any field lookup, so the JSON path and the DataSet path share one
     * mapping; dotted names reach referenced data.
     */
    private static GoodsInfo toGoodsInfo(Function<String, Object> goods) {
        GoodsInfo info = new GoodsInfo();
        info.setProductId(text(goods.apply("id")));
        info.setProductNumber(text(goods.apply("number")));
        info.setProductName(text(goods.apply("name")));
        info.setProductModel(text(goods.apply("model")));
        info.setProductSource(text(goods.apply("source")));
        // A blank thumbnail is stored as an empty string rather than null.
        info.setProductImgPath(StringUtils.isBlank(text(goods.apply("thumbnail"))) ? "" : text(goods.apply("thumbnail")));
        info.setPicture1(text(goods.apply("picture1")));
        info.setPicture2(text(goods.apply("picture2")));
        info.setPicture3(text(goods.apply("picture3")));
        info.setPicture4(text(goods.apply("picture4")));
        String detail = text(goods.apply("content_tag"));
        // The tagged content wins when it is not blank; otherwise the plain content is used, and
        // specification below follows the same rule.
        info.setProductDetail(StringUtils.isNotBlank(detail) ? detail : text(goods.apply("content")));
        String specification = text(goods.apply("specification_tag"));
        info.setSpecification(StringUtils.isNotBlank(specification) ? specification : text(goods.apply("specification")));
        info.setPackinglist(text(goods.apply("packinglist")));
        info.setGuarantee(text(goods.apply("guarantee")));
        info.setCentralpurtype(text(goods.apply("centralpurtype")));
        info.setSupplier(text(goods.apply("supplier.name")));
        info.setProductUnitID(text(goods.apply("unit.id")));
        info.setTaxRate(CommonUtil.getBigDecimalPro(goods.apply("taxrate")));
        info.setTaxPrice(CommonUtil.getBigDecimalPro(goods.apply("taxprice")));
        BigDecimal shopPrice = CommonUtil.getBigDecimalPro(goods.apply("shopprice"));
        // The shop price falls back to the tax price when it is not positive: shopprice 0 and
        // taxprice 12.50 give a shop price of 12.50.
        info.setShopPrice(shopPrice.signum() > 0 ? shopPrice : info.getTaxPrice());
        return info;
    }

    private static String text(Object value) {
        // Keeps null as null, so the setters never receive the text "null".
        return value == null ? null : value.toString();
    }

    /**
     * 自营商品的可用库存
     *
     * @param productId 商品 ID
     * @param unitId 计量单位 ID（商品的计量单位，可用量即按此单位）
     * @return 可用量，商品不存在时为 0
     */
    public static BigDecimal getAvailableqty(String productId, String unitId) {
        // A null or non-numeric ID gives zero without running a query.
        if (productId == null || !StringUtils.isNumeric(productId.trim())) {
            return BigDecimal.ZERO;
        }
        DynamicObject goods = QueryServiceHelper.queryOne("pbd_goods", "availableqty",
                new QFilter("id", "=", Long.parseLong(productId.trim())).toArray());
        // A missing goods row also gives zero, the same result as empty stock.
        return goods == null ? BigDecimal.ZERO : goods.getBigDecimal("availableqty");
    }

    /**
     * 校验商品能否用于该场景（当前组织），不能时提示并返回 true，见 {@link #setMsgView(IFormView, List, String, long)}
     */
    public static boolean setMsgView(IFormView view, List<Long> goodsIds, String scene) {
        return setMsgView(view, goodsIds, scene, RequestContext.get().getOrgId());
    }

    /**
     * 校验商品能否用于该场景：有已下架或不对该组织销售的商品时提示（列出商品编码）并返回 true
     *
     * @param view 当前视图
     * @param goodsIds 商品 ID
     * @param scene 场景：addcart 加入购物车、addcompare 加入比价、addpurchase 加入选购、settle 结算、addpurscheme 保存采购方案
     * @param orgId 采购组织 ID
     * @return 是否有不能购买的商品（已提示）
     */
    public static boolean setMsgView(IFormView view, List<Long> goodsIds, String scene, long orgId) {
        // An empty map means every goods item can be used, and no message is shown.
        Map<String, String> msgMap = checkProdStatusAndOrg(goodsIds, scene, orgId);
        if (msgMap.isEmpty()) {
            return false;
        }
        String numberLabel = ResManager.loadKDString("商品编码：", "MalProductUtil_0", "scm-mal-formplugin");
        List<String> details = new ArrayList<>(msgMap.size());
        for (Map.Entry<String, String> entry : msgMap.entrySet()) {
            // Each detail line is the error text, then the product-code label, then the
            // comma-joined codes, with one line per kind of error.
            details.add(entry.getKey() + numberLabel + entry.getValue());
        }
        String message = String.format(ResManager.loadKDString("选择的商品中有商品无法%s，请联系商家或管理员。", "MalProductUtil_1",
                "scm-mal-formplugin"), getSceneName(scene));
        // The scene name fills the %s in the summary, and the detail lines are joined with
        // newlines.
        view.showMessage(message, String.join("\n", details), MessageTypes.Default);
        return true;
    }

    /**
     * 校验商品的上架状态和组织可售范围
     *
     * @param goodsIds 商品 ID
     * @param scene 场景，见 {@link #setMsgView(IFormView, List, String, long)}
     * @param orgId 采购组织 ID
     * @return 错误信息 → 涉及的商品编码（以逗号分隔），都能购买时为空
     */
    public static Map<String, String> checkProdStatusAndOrg(List<Long> goodsIds, String scene, long orgId) {
        // Duplicates are removed, so each goods item is built and reported once, in first-seen
        // order.
        Set<Long> ids = new LinkedHashSet<>(goodsIds);
        Map<Long, MalGoods> malGoodsMap = batchInstance(ids, orgId);
        // 已下架按 getUnavailableGoods 判断（不是商城商品的 ID，如旧购物车中电商商品的 SKU，不在其中）
        List<String> offShelf = new ArrayList<>();
        // Off shelf here also covers goods whose supplier enable value is "0" and goods without a
        // built MalGoods.
        for (DynamicObject row : getUnavailableGoods(ids, malGoodsMap)) {
            offShelf.add(row.getString("number"));
        }
        List<String> notSaleable = new ArrayList<>();
        for (Long goodsId : ids) {
            MalGoods malGoods = malGoodsMap.get(goodsId);
            // Goods already listed as off shelf are skipped, so a code appears under one message
            // at most; goods without a MalGoods are skipped too. For example, IDs 7 and 8, with 7
            // off shelf and 8 outside the org's sale range, give two entries.
            if (malGoods != null && !offShelf.contains(malGoods.getNumber()) && !malGoods.validateOrgSaleable(orgId)) {
                notSaleable.add(malGoods.getNumber());
            }
        }
        Map<String, String> msgMap = new LinkedHashMap<>();
        String sceneName = getSceneName(scene);
        if (!offShelf.isEmpty()) {
            msgMap.put(String.format(ResManager.loadKDString("商品已下架，无法%s。", "MalProductUtil_2", "scm-mal-formplugin"),
                    sceneName), String.join(",", offShelf));
        }
        if (!notSaleable.isEmpty()) {
            msgMap.put(String.format(ResManager.loadKDString("商品不在该组织的可售范围内，无法%s。", "MalProductUtil_3",
                    "scm-mal-formplugin"), sceneName), String.join(",", notSaleable));
        }
        return msgMap;
    }

    /**
     * Each param asks for quantity one under the given org; an ID missing from the returned map is
     * treated as unavailable by getUnavailableGoods.
     */
    private static Map<Long, MalGoods> batchInstance(Iterable<Long> goodsIds, long orgId) {
        List<MalMatGoodsInitParam> params = new ArrayList<>();
        for (Long goodsId : goodsIds) {
            params.add(MalMatGoodsInitParam.buildGeneralParam(goodsId, null, BigDecimal.ONE, null, orgId));
        }
        return MalGoods.batchInstance(params, false, false);
    }

    private static String getSceneName(String scene) {
        // Null and unknown scenes both give the generic purchase wording, so a new scene needs its
        // own case to get specific text.
        if (scene == null) {
            return ResManager.loadKDString("购买", "MalProductUtil_4", "scm-mal-formplugin");
        }
        switch (scene) {
            case "addcart":
                return ResManager.loadKDString("加入购物车", "MalProductUtil_5", "scm-mal-formplugin");
            case "addcompare":
                return ResManager.loadKDString("加入比价", "MalProductUtil_6", "scm-mal-formplugin");
            case "addpurchase":
                return ResManager.loadKDString("加入选购", "MalProductUtil_7", "scm-mal-formplugin");
            case "settle":
                return ResManager.loadKDString("结算", "MalProductUtil_8", "scm-mal-formplugin");
            case "addpurscheme":
                return ResManager.loadKDString("保存为采购方案", "MalProductUtil_9", "scm-mal-formplugin");
            default:
                return ResManager.loadKDString("购买", "MalProductUtil_4", "scm-mal-formplugin");
        }
    }

    /**
     * 京东商品保存到商城（同步为商城商品）
     *
     * @return SKU → 商城商品 ID（文本）
     */
    public static Map<String, String> saveJdGoods(List<String> skus, Map<String, String> names, Map<String, String> imgs) {
        Map<String, String> goodsIds = new LinkedHashMap<>();
        // Only the SKUs and the JD platform value are passed to the sync; the IDs it returns are
        // turned into text with String.valueOf.
        MalGoods.ecSync(skus, EcPlatformEnum.ECPLATFORM_JD.getVal()).forEach((sku, id) -> goodsIds.put(sku, String.valueOf(id)));
        return goodsIds;
    }

    /**
     * 删除当前用户购物车中的京东商品
     *
     * @param skus SKU
     */
    public static void deleteCartProds4Jd(List<String> skus) {
        // An empty list returns early; otherwise cart lines are matched by goods code and JD
        // source for the current user only.
        if (skus.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(MAL_SHOPCARTBILL, new QFilter("person", "=", RequestContext.get().getCurrUserId())
                .and("goods.number", "in", skus).and("goodsource", "=", EcPlatformEnum.ECPLATFORM_JD.getVal()).toArray());
    }

    /**
     * 收货信息（mal_address）：receiptname、receiptjdadress（京东地址）、receiptAddr（详细地址）、admindivisionId、
     * receiptzip、receiptphone、receiptemail；没有时各项为空串
     */
    public static Map<String, String> getRecieptInfo(String receiptId) {
        // Only numeric IDs are looked up; any other value is treated like a missing record.
        DynamicObject receipt = StringUtils.isNumeric(receiptId) ? QueryServiceHelper.queryOne("mal_address",
                "name,jdaddressnum,wholeaddress,address,zip,phone,email", new QFilter("id", "=", Long.valueOf(receiptId)).toArray()) : null;
        Map<String, String> info = new LinkedHashMap<>();
        // Pairs of output key and mal_address field; the LinkedHashMap keeps this order.
        String[][] keys = {{"receiptname", "name"}, {"receiptjdadress", "jdaddressnum"}, {"receiptAddr", "wholeaddress"},
                {"admindivisionId", "address"}, {"receiptzip", "zip"}, {"receiptphone", "phone"}, {"receiptemail", "email"}};
        for (String[] key : keys) {
            String value = receipt == null ? null : receipt.getString(key[1]);
            // Null field values become empty strings, so all seven keys are always present.
            info.put(key[0], value == null ? "" : value);
        }
        return info;
    }
}
