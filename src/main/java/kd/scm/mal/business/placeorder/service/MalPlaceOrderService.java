/*
 * Turns a shopping selection into mall orders in two stages. toPlaceOrder loads goods through
 * MalGoods and can check them with validateGoodsForPlaceOrder. It then groups lines by supplier
 * into MalPlaceOrderEntity groups and fills in freight, delivery dates and totals for the order
 * page. createMalOrder takes one filled order per platform, checks the required fields, and runs
 * save, submit and audit on each order in turn. A JD order is placed through JD's API right after
 * it is saved. On a failure the current order is undone and the orders already created are rolled
 * back.
 */
package kd.scm.mal.business.placeorder.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalFreightInfo;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

/**
 * 下单服务
 */
public class MalPlaceOrderService {

    /** 商城订单的必录项：字段与名称 */
    private static final String[][] REQUIRED_FIELDS = {{"deporg", "需求部门"}, {"org", "采购组织"}, {"settleorg", "结算组织"},
            {"delidate", "要求到货日期"}, {"receipt", "收货信息"}};

    /**
     * 校验商品能否下单：组织可售、已上架、（需要时）库存足够、数量不小于最小起订量；不能下单的商品记下原因和商品编码
     *
     * @param goodsQty      商品 → 数量
     * @param malGoodsMap   商品 → 商城商品（含库存）
     * @param validateStock 是否校验库存（自营商品不限库存时不校验）
     * @param orgId         采购组织
     */
    public MalPlaceOrderValidateResult validateGoodsForPlaceOrder(Map<Long, BigDecimal> goodsQty, Map<Long, MalGoods> malGoodsMap,
            boolean validateStock, long orgId) {
        // Each goods is checked against the rules in a fixed order, and only the first failure is
        // reported. A goods that is both unsaleable and out of stock gets only the unsaleable
        // message.
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        // This setting is read once for the whole batch, and it only matters for self-operated
        // goods.
        boolean selfUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        for (Map.Entry<Long, BigDecimal> entry : goodsQty.entrySet()) {
            MalGoods malGoods = malGoodsMap.get(entry.getKey());
            // Goods that could not be loaded are reported by id, since there is no goods number to
            // show. The id also goes into the invalid number list.
            if (malGoods == null) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}不存在。", "MalPlaceOrderService_0", "scm-mal-formplugin", entry.getKey()));
                result.getInvalidProdNumberList().add(String.valueOf(entry.getKey()));
                continue;
            }
            String number = malGoods.getNumber();
            boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform());
            String errorInfo = null;
            if (!malGoods.validateOrgSaleable(orgId)) {
                errorInfo = ResManager.loadKDString("商品{0}对当前组织不可售。", "MalPlaceOrderService_1", "scm-mal-formplugin", number);
            } else if (!malGoods.validateMallStatus()) {
                errorInfo = ResManager.loadKDString("商品{0}已下架。", "MalPlaceOrderService_2", "scm-mal-formplugin", number);
            } else if (validateStock && !(self && selfUnlimited) && !malGoods.validateStock(entry.getValue())) {
                errorInfo = ResManager.loadKDString("商品{0}库存不足。", "MalPlaceOrderService_3", "scm-mal-formplugin", number);
            } else if (entry.getValue().compareTo(malGoods.getMinOrderQty()) < 0) {
                errorInfo = ResManager.loadKDString("商品{0}数量小于最小起订量{1}。", "MalPlaceOrderService_4", "scm-mal-formplugin",
                        number, malGoods.getMinOrderQty().stripTrailingZeros().toPlainString());
            }
            if (errorInfo != null) {
                result.getErrorInfos().add(errorInfo);
                result.getInvalidProdNumberList().add(number);
            }
        }
        // An empty error list means every goods can be ordered; callers test that list rather than
        // a flag.
        return result;
    }

    /**
     * 按下单参数准备标准下单模型：商品按供应商分组（次序同参数），带价格、金额、税率、对应物料、比价结果，
     * 需求部门的默认组织与收货信息（参数指定的，否则需求部门的默认收货信息）
     *
     * @throws KDBizException 要求先校验商品而商品不能下单时
     */
    public MalPlaceOrderVo toPlaceOrder(MalToPlaceOrderParam param) {
        // A department org of 0 falls back to the org of the current request. This id is used both
        // as the buyer org when loading goods and as the org passed to validation.
        long dptOrgId = param.getDptOrgId() != 0L ? param.getDptOrgId() : RequestContext.get().getOrgId();
        MalReceiptService receiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        // A receipt id of null or 0 means no address was chosen, so the current user's default
        // address for the department is used. Either way a MalReceipt object comes back, with an
        // empty administrative division when no address is found.
        MalReceipt receipt = param.getReceiptId() != null && param.getReceiptId() != 0L
                ? receiptService.getReceiptById(param.getReceiptId()) : receiptService.getDefaultReceiptByOrg(dptOrgId);
        List<MalMatGoodsInitParam> goodsParams = new ArrayList<>();
        Map<Long, BigDecimal> goodsQty = new LinkedHashMap<>();
        for (MalToPlaceOrderItem item : param.getMalToPlaceOrderItemList()) {
            // Each goods is loaded for its quantity and for the receipt's administrative division,
            // so the address must be resolved before the goods are loaded.
            MalMatGoodsInitParam goodsParam = MalMatGoodsInitParam.buildGeneralParam(item.getGoodsId(), item.getPlatform(), item.getQty(),
                    receipt.getAdmindivisionId(), dptOrgId);
            // A missing compare id becomes 0 for loading the goods, while the order item itself
            // keeps the original value.
            goodsParam.setCompareId(item.getCompareId() == null ? 0L : item.getCompareId());
            goodsParams.add(goodsParam);
            // This map is keyed by goods id. If the same goods appears in two lines, validation
            // sees only the later quantity, while both lines still become order items below.
            goodsQty.put(item.getGoodsId(), item.getQty());
        }
        // Only goods found here take part. When validation is off, a line whose goods is missing
        // from the map is dropped without a message below.
        Map<Long, MalGoods> goodsMap = MalGoods.batchInstance(goodsParams, true, true);
        if (param.isValidateGoodsForPlaceOrder()) {
            MalPlaceOrderValidateResult validateResult = validateGoodsForPlaceOrder(goodsQty, goodsMap, true, dptOrgId);
            if (!validateResult.getErrorInfos().isEmpty()) {
                // All messages are joined with semicolons into one exception, so every failing
                // goods is reported at once.
                throw new KDBizException(String.join(";", validateResult.getErrorInfos()));
            }
        }
        // The org relation and the currency are looked up once and shared by every supplier group.
        MalOrgRelation orgRelation = new MalOrgRelationService().getOrgRelationByDptOrgId(dptOrgId);
        String currency = MalOrderUtil.getDefaultCurrency();
        MalPlaceOrderVo vo = new MalPlaceOrderVo();
        for (MalToPlaceOrderItem toItem : param.getMalToPlaceOrderItemList()) {
            MalGoods goods = goodsMap.get(toItem.getGoodsId());
            if (goods == null) {
                continue;
            }
            // Groups are keyed by supplier id as text. A group is created with its defaults only
            // when its first line arrives, so every group holds at least one item; setFreight
            // relies on this when it reads items.get(0).
            MalPlaceOrderEntity entity = vo.getSupplierIdToPlaceOrderEntityMap().computeIfAbsent(String.valueOf(goods.getSupplierId()), key -> {
                MalPlaceOrderEntity newEntity = new MalPlaceOrderEntity();
                newEntity.setPlatform(goods.getPlatform());
                // A currency that is not numeric leaves the group's currency empty instead of
                // failing.
                newEntity.setCurr(StringUtils.isNumeric(currency) ? Long.valueOf(currency) : null);
                newEntity.setPersonId(param.getPersonId() != null ? param.getPersonId() : RequestContext.get().getCurrUserId());
                newEntity.setReqPersonId(RequestContext.get().getCurrUserId());
                newEntity.setBusinessTypeId(param.getBusinessType());
                newEntity.setDeliDate(DateUtil.addDays(TimeServiceHelper.now(), 1));
                newEntity.setInvoiceType("1");
                newEntity.setPayType("1");
                newEntity.setMalOrgRelation(orgRelation);
                newEntity.setMalReceipt(receipt);
                return newEntity;
            });
            // The group's delivery date is the latest of tomorrow and now plus each goods' lead
            // time. Example: lead times of 0 and 3 days give now plus 3 days, while a lead time of
            // 0 alone leaves it at tomorrow.
            entity.setDeliDate(later(entity.getDeliDate(), DateUtil.addDays(TimeServiceHelper.now(), goods.getLeadtime())));
            entity.getPlaceOrderItemList().add(toPlaceOrderItem(toItem, goods));
        }
        // For each group, subtotal = goods amount + extra amount + freight, and the overall sum
        // adds up the subtotals. Example: goods 300, extra 0 and freight 10 give 310.
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (MalPlaceOrderEntity entity : vo.getSupplierIdToPlaceOrderEntityMap().values()) {
            BigDecimal goodsAmt = BigDecimal.ZERO;
            for (MalPlaceOrderItem item : entity.getPlaceOrderItemList()) {
                goodsAmt = goodsAmt.add(item.getGoodsAmount());
            }
            entity.setTotalGoodsAmt(goodsAmt);
            // Freight needs the group's goods amount, so it is set after the items are summed and
            // before the subtotal is computed.
            setFreight(entity, goodsAmt, receipt);
            entity.setSubTotalAmount(goodsAmt.add(entity.getTotalExtAmount()).add(entity.getFreight()));
            sumAmount = sumAmount.add(entity.getSubTotalAmount());
        }
        vo.setSumAmount(sumAmount);
        return vo;
    }

    /**
     * 一组商品的运费：自营按供应商的运费规则（不满包邮金额时收运费，并记下还差多少），京东按京东的运费（收货地为京东地址），
     * 运费按金额分摊到商品
     */
    private static void setFreight(MalPlaceOrderEntity entity, BigDecimal goodsAmt, MalReceipt receipt) {
        // Self-operated and JD freight are fetched in different ways. For other platforms, or for
        // JD without a JD address number, no freight is set on the info here.
        List<MalPlaceOrderItem> items = entity.getPlaceOrderItemList();
        MalFreightInfo freightInfo = new MalFreightInfo();
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(entity.getPlatform())) {
            // All items of a group share one supplier, so the first item's supplier stands for the
            // whole group.
            String supplierId = String.valueOf(items.get(0).getSupplierId());
            freightInfo.setFreight(MalFeeHandleHelper.getFreight(supplierId, goodsAmt));
            // The difference amount is how much more must be bought to get free shipping, and it
            // never goes below zero. Example: a free-shipping amount of 200 with goods of 150
            // gives 50, and goods of 250 give 0.
            freightInfo.setDifferenceAmount(MalFeeHandleHelper.getFreightFree(receipt.getAdmindivisionId(), supplierId).subtract(goodsAmt).max(BigDecimal.ZERO));
        } else if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(entity.getPlatform()) && StringUtils.isNotBlank(receipt.getJdAddressNum())) {
            Map<String, Integer> skuQty = new HashMap<>();
            // JD is asked per SKU. Lines with the same goods number are added together, and
            // intValue cuts quantities to whole numbers, so 2.7 counts as 2.
            items.forEach(item -> skuQty.merge(item.getGoodsNumber(), item.getQty().intValue(), Integer::sum));
            // The JD address number is split on "_" into its parts before the call.
            freightInfo.setFreight(JdApiUtil.getFreight(skuQty, receipt.getJdAddressNum().split("_"), entity.getPayType()));
        }
        // A supplier missing from bd_supplier gives an empty supplier name instead of an error.
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "name", new QFilter("id", "=", items.get(0).getSupplierId()).toArray());
        freightInfo.setSupplierName(supplier == null ? "" : supplier.getString("name"));
        entity.setFreight(freightInfo.getFreight());
        entity.setMalFreightInfo(freightInfo);
        for (MalPlaceOrderItem item : items) {
            // Freight is shared out by each item's part of the goods amount, rounded half up to 2
            // places. Example: freight 10 on goods of 300 gives an item of 100 a share of 3.33,
            // and three such items total 9.99, so the shares need not add up to the freight
            // exactly. A zero goods amount gives every item 0, so no division by zero takes place.
            item.setAvgFreight(goodsAmt.signum() == 0 ? BigDecimal.ZERO
                    : freightInfo.getFreight().multiply(item.getGoodsAmount()).divide(goodsAmt, 2, RoundingMode.HALF_UP));
        }
    }

    private static Date later(Date first, Date second) {
        // When the two dates are equal, the second one is returned.
        return first.after(second) ? first : second;
    }

    /**
     * Builds one order line from the requested line and the loaded goods. Prices and ids come from
     * the goods, while quantity, usage, cost project, purchase and line types, source bill links
     * and extra fields come from the request.
     */
    private static MalPlaceOrderItem toPlaceOrderItem(MalToPlaceOrderItem toItem, MalGoods goods) {
        MalPlaceOrderItem item = new MalPlaceOrderItem();
        item.setGoodsId(goods.getId());
        item.setSupplierId(Long.valueOf(goods.getSupplierId()));
        item.setProductUnitId(StringUtils.isNumeric(goods.getProductUnitID()) ? Long.valueOf(goods.getProductUnitID()) : null);
        item.setPlatform(goods.getPlatform());
        item.setGoodsNumber(goods.getNumber());
        item.setThumbnail(goods.getThumbnail());
        item.setGoodsName(goods.getName());
        item.setProductModel(goods.getModel());
        item.setProtocolNo(goods.getProtocolBillno());
        item.setStockDesc(goods.getStockDesc());
        item.setQty(toItem.getQty());
        item.setGoodsPrice(goods.getTaxPrice());
        // Goods amount is tax price times quantity, so 12.50 × 4 gives 50.00, and the tax amount
        // is the same figure. Extra amount and freight share start at zero until setFreight runs.
        item.setGoodsAmount(goods.getTaxPrice().multiply(toItem.getQty()));
        item.setTaxPrice(goods.getTaxPrice());
        item.setTaxAmount(item.getGoodsAmount());
        item.setTaxRate(goods.getTaxRate());
        // The goods' tax rate id is cast straight to Long, so it must hold a Long or null.
        item.setTaxRateId((Long) goods.getTaxrateId());
        item.setMinOrderQty(goods.getMinOrderQty());
        item.setExtAmount(BigDecimal.ZERO);
        item.setAvgFreight(BigDecimal.ZERO);
        item.setAutoMappingMaterialId(goods.getMaterialId());
        item.setGoodsUseId(toItem.getGoodsUseId());
        item.setCostProjectId(toItem.getCostProjectId());
        item.setPurTypeId(toItem.getPurTypeId());
        item.setLineTypeId(toItem.getLineTypeId());
        item.setCompareId(toItem.getCompareId());
        for (ComparePriceInfo compare : goods.getComparePrices()) {
            // Compare ids and page ids are matched as text, so numbers of different types still
            // match. If several entries match, the last one's result is kept.
            if (toItem.getCompareId() != null && String.valueOf(toItem.getCompareId()).equals(String.valueOf(compare.getPageId()))) {
                item.setCompareResult(compare.getCompareResult());
            }
        }
        item.setErpSourceBillType(toItem.getErpSourceBillType());
        item.setErpSourceId(toItem.getErpSourceId());
        item.setErpSourceEntryId(toItem.getErpSourceEntryId());
        item.setExtFiledMap(toItem.getExtFiledMap());
        return item;
    }

    /**
     * 生成商城订单：每个平台一张（已按下单页填好），校验必录项后保存、提交、审核，需要时清除购物车中已下单的商品
     *
     * @param malOrders 平台 → 商城订单，保存后带上 ID
     */
    public MalCreateOrderResult createMalOrder(MalPlaceOrderVo vo, Map<String, DynamicObject> malOrders) {
        // Required fields are checked on every order before anything is saved, so a missing field
        // leaves the database untouched.
        MalCreateOrderResult result = new MalCreateOrderResult();
        for (DynamicObject malOrder : malOrders.values()) {
            for (String[] required : REQUIRED_FIELDS) {
                Object value = malOrder.get(required[0]);
                String msg = ResManager.loadKDString("请填写“{0}”。", "MalPlaceOrderService_5", "scm-mal-formplugin",
                        ResManager.loadKDString(required[1], "MalPlaceOrderService_" + required[0], "scm-mal-formplugin"));
                // Null, empty text, a Long zero and the text "0" all count as not filled in.
                boolean empty = value == null || "".equals(value) || Long.valueOf(0L).equals(value) || "0".equals(value);
                // A message is added only once, even when several orders lack the same field.
                if (empty && !result.getErrorMsgs().contains(msg)) {
                    result.getErrorMsgs().add(msg);
                }
            }
        }
        if (!result.getErrorMsgs().isEmpty()) {
            return result;
        }
        List<Long> orderedGoods = new ArrayList<>();
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : malOrders.entrySet()) {
            DynamicObject malOrder = entry.getValue();
            // Platform comes from the map key, bill date is set to now and status is set to "A".
            // Totals are computed from the order's own lines before it is saved.
            malOrder.set("platform", entry.getKey());
            malOrder.set("billdate", TimeServiceHelper.now());
            malOrder.set("billstatus", "A");
            setTotals(malOrder, vo, entry.getKey());
            // The three operations run in this order. After each success the returned id is
            // written back, so later operations and any undo act on the saved order.
            for (String operation : new String[]{"save", "submit", "audit"}) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(operation, "mal_order", new DynamicObject[]{malOrder},
                        OperateOption.create());
                if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty()) {
                    result.getErrorMsgs().add(StringUtils.isEmpty(operationResult.getMessage())
                            ? ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()) : operationResult.getMessage());
                    // A failure after save means the current order already exists, so it is
                    // unsubmitted and deleted; a failed save leaves nothing of it to undo. Orders
                    // completed earlier are then rolled back as well.
                    if (!"save".equals(operation)) {
                        for (String undo : new String[]{"unsubmit", "delete"}) {
                            OperationServiceHelper.executeOperate(undo, "mal_order", new DynamicObject[]{malOrder}, OperateOption.create());
                        }
                    }
                    rollBack(saved);
                    return result;
                }
                malOrder.set("id", operationResult.getSuccessPkIds().get(0));
                // The JD order is placed right after save and before submit, so a JD refusal only
                // has to delete an order that is not yet submitted.
                if ("save".equals(operation) && EcPlatformEnum.ECPLATFORM_JD.getVal().equals(entry.getKey()) && !placeJdOrder(malOrder, result)) {
                    // 电商平台拒绝时整单不下：删除本单及已生成的订单
                    OperationServiceHelper.executeOperate("delete", "mal_order", new DynamicObject[]{malOrder}, OperateOption.create());
                    rollBack(saved);
                    return result;
                }
            }
            // Only orders that passed all three operations are added here, so rollBack never acts
            // on the order that failed.
            saved.add(malOrder);
            for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
                orderedGoods.add(row.getLong("goods.id"));
            }
        }
        // The cart is cleared only when the page asks for it, using the goods on the lines of
        // every created order.
        if (vo.isClearOrderedGoodsInShopCart() && result.getErrorMsgs().isEmpty()) {
            MalProductUtil.deleteCartProds(orderedGoods);
        }
        return result;
    }

    /**
     * 撤销已生成的订单：反审核、撤销提交后删除
     */
    private static void rollBack(List<DynamicObject> saved) {
        // Undo runs in the reverse order of creation, unaudit, then unsubmit, then delete, each
        // applied to all created orders at once.
        for (String undo : new String[]{"unaudit", "unsubmit", "delete"}) {
            OperationServiceHelper.executeOperate(undo, "mal_order", saved.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 订单的合计：本单分录的含税金额加本单各组（该平台的供应商）的运费
     */
    private static void setTotals(DynamicObject malOrder, MalPlaceOrderVo vo, String platform) {
        // Freight is taken from the supplier groups of the same platform, since one order holds
        // all groups of its platform. Example: groups with freight 10 and 5 plus lines of 100 and
        // 50 give freight 15 and a sum of 165.
        BigDecimal freight = BigDecimal.ZERO;
        for (MalPlaceOrderEntity entity : vo.getSupplierIdToPlaceOrderEntityMap().values()) {
            if (platform.equals(entity.getPlatform())) {
                freight = freight.add(entity.getFreight());
            }
        }
        BigDecimal amount = freight;
        for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
            amount = amount.add(row.getBigDecimal("taxamount"));
        }
        malOrder.set("freight", freight);
        malOrder.set("sumamount", amount);
    }

    /**
     * 京东订单：按订单分录的 SKU 与数量在京东下单，成功时记下京东订单号，失败时记下原因
     */
    private static boolean placeJdOrder(DynamicObject malOrder, MalCreateOrderResult result) {
        // Each order line becomes one JD SKU entry, with its goods number as the SKU id and its
        // quantity cut to a whole number.
        JSONArray skus = new JSONArray();
        for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
            JSONObject sku = new JSONObject();
            sku.put("skuId", row.getString("goods.number"));
            sku.put("num", row.getBigDecimal("qty").intValue());
            skus.add(sku);
        }
        Map<String, String> params = new HashMap<>();
        // The mall bill number is sent as the third-party order number, which links the JD order
        // back to this bill.
        params.put("thirdOrder", malOrder.getString("billno"));
        params.put("sku", skus.toJSONString());
        JSONObject response = JSON.parseObject(JdApiUtil.submitJdOrder(params, null));
        // A response without a true success flag counts as a refusal, and JD's message is added to
        // the result.
        if (!response.getBooleanValue("success")) {
            result.getErrorMsgs().add(response.getString("resultMessage"));
            return false;
        }
        malOrder.set("jdorderid", response.getJSONObject("result").getString("jdOrderId"));
        return true;
    }
}
