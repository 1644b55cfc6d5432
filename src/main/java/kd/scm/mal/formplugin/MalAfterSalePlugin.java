/*
 * Drives an after-sale request form built from mall order lines passed in by the caller. On
 * creation it first locks the chosen order entries, then loads their order rows, sets up
 * platform-specific controls and creates one card row per line with goods data, returnable
 * quantity and e-commerce order ids. Page cache keys carry shared state between events: platform
 * source, mal order id, last clicked row and the set of granted locks. The "aftersalesubmit"
 * operation validates rows and address, then pushes mal_order lines into mal_returnreq bills that
 * are saved, submitted and audited, undoing a bill that fails partway. Cell clicks reload
 * service-type and pickup options for the clicked row, and pageRelease frees the locks taken at
 * creation.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.common.ecapi.util.AddressUtil;
import kd.scm.common.ecapi.util.PayTypeUtil;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;
import kd.scm.mal.common.aftersale.enums.SNBankEnum;
import kd.scm.mal.common.aftersale.enums.SNReturnReasonEnum;
import kd.scm.mal.common.aftersale.enums.XFSReturnReasonEnum;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

/**
 * 功能描述：售后申请页面插件
 *
 */
public class MalAfterSalePlugin extends AbstractFormPlugin implements UploadListener, CellClickListener, RowClickEventListener {
    /**
     * Page cache key for the platform value of the first queried order row; every platform branch
     * in this class reads it back from the cache rather than from the model.
     */
    public static final String CACHE_SOURCE = "source";
    /**
     * Key of the map handed back to the parent view by jumpToReturnReqDetail, holding the audited
     * mal_returnreq id.
     */
    public static final String BILLID="billid";
    /** 当前明细行 */
    private static final String CACHE_CURROW = "currow";
    /**
     * Page cache key for the mal order id stored while filling rows; pushAfterSaleBill and
     * validateEcCommonData use it to requery that order.
     */
    private static final String CACHE_MALORDERID = "CACHE_MALORDERID";
    /**
     * Compared with the platform pay type number that PayTypeUtil maps from the order's mall pay
     * type; a match makes the bank card fields mandatory in validateEcCommonData.
     */
    private static final String CASH_ON_DELIVERY = "03";
    /**
     * Compared with the "country" value of the chosen administrative division; any source other
     * than ECPLATFORM_SELF must match it or submission is refused.
     */
    private static final long CHINA = 1000001L;

    private static final Log log = LogFactory.getLog(MalAfterSalePlugin.class);
    /**
     * Reads the comma-separated entry ids from the custom parameter "malOrderEntry"; without it
     * the page opens with no rows. Each id is locked under this entity id and the "returnreq" key
     * before any data is loaded, so two pages cannot build requests for the same order line at
     * once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String orderEntryToAfterSale = (String) this.getView().getFormShowParameter().getCustomParam("malOrderEntry");
        if (orderEntryToAfterSale != null) {
            List<String> malOrderEntries = Arrays.asList(orderEntryToAfterSale.split(","));
            HashSet<String> mutexIdSet = new HashSet<>(malOrderEntries);
            Set<String> successMutexIdSet = new HashSet<>(malOrderEntries.size());
            Map<String, Boolean> batchRequest = MutexUtil.batchRequest(mutexIdSet,this.getView().getEntityId(),"returnreq");
            // On the first entry whose lock was refused, every lock that was granted in this batch
            // is released again, an error is shown and initView is skipped, so the page keeps no
            // rows and caches no lock set.
            for (Map.Entry<String, Boolean> booleanEntry : batchRequest.entrySet()) {
                if (!booleanEntry.getValue()){
                    batchRequest.forEach((key, value) -> { if (Boolean.TRUE.equals(value)) { successMutexIdSet.add(key); } });
                    MutexUtil.batchRelease(successMutexIdSet,this.getView().getEntityId(),"returnreq");
                    this.getView().showErrorNotification(ResManager.loadKDString("已有单据在退货申请中，请稍后执行。", "MalAfterSalePlugin_28",
                            "scm-mal-formplugin", new Object[0]));
                    return;
                }
                // Granted ids are gathered so they can be cached below; for entries "101,102" with
                // both granted the cached set is {101,102}.
                successMutexIdSet.add(booleanEntry.getKey());
            }

            // Stored as a JSON array because the page cache holds strings; pageRelease parses it
            // to release exactly these locks.
            this.getPageCache().put("successMutexIdSet",JSON.toJSONString(successMutexIdSet));
            initView(malOrderEntries);
        }
    }

    /**
     * Reapplies panel visibility after data binding from the cached source. Example: a null or
     * other source hides the reason and service time panels; ECPLATFORM_SUNING shows all of them;
     * ECPLATFORM_XFS shows only the reason panels.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag is set to FALSE only in the first branch, so the two later branches always run
        // with TRUE.
        Boolean visibleFlag = Boolean.TRUE;
        String source = this.getPageCache().get(CACHE_SOURCE);
        CardEntry cardEntry = this.getControl("entryentity");
        if(!(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source))){
            visibleFlag = Boolean.FALSE;
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1", "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex","flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
        }
        if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)){
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1", "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex","flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
        }
        if(EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)){
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1");
            cardEntry.setChildVisible(false, -1, "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex");
            this.getView().setVisible(false,"flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
        }
    }

    /**
     * Registers this plugin for cell clicks on the card entry so cellClick can reload options per
     * row.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addCellClickListener(this);
    }

    /**
     * Order matters: the query caches the source, which initEcPage and fillData both read from the
     * page cache.
     */
    private  void initView( List<String> malRrderEntries) {
        DynamicObjectCollection malOrderCol = getOrderDynColByEntryId(malRrderEntries);
        this.initEcPage(this.getPageCache().get(CACHE_SOURCE));
        fillData(malOrderCol);
    }

    /**
     * Each returned row is one order entry with its order header fields flattened in, so several
     * entries of one order give several rows.
     */
    private DynamicObjectCollection getOrderDynColByEntryId(List<String> malOrderEntriyIds) {
        String selectFields = "id,entryentity.id,entryentity.goods.id,entryentity.goods.number,entryentity.goods.supplier,entryentity.goods" +
                ".name,entryentity.goods.model,entryentity.goods.thumbnail,platform,entryentity.goods.packinglist," +
                "entryentity.qty,entryentity.sumreceiptqty,entryentity.suminstockqty,entryentity.taxprice,entryentity.taxrate,entryentity.price," +
                "entryentity.jdorder.id,entryentity.jdorder.number," +
                "receipt.wholeaddress,ecorderid,ecsource,entryentity.order,entryentity.sumreturnreqqty";
        // Empty strings, such as those from "101,,102", are skipped; any other non-numeric id
        // makes Long.valueOf throw.
        List<Long> malOrderEntriyLongIds = new ArrayList<>(malOrderEntriyIds.size());
        malOrderEntriyIds.forEach((id)-> {
            if (StringUtils.isNotEmpty(id)){
                malOrderEntriyLongIds.add(Long.valueOf(id));
            }
        });

        QFilter entryIdFilter = new QFilter("entryentity.id", "in", malOrderEntriyLongIds);
        QFilter[] filters = new QFilter[]{ entryIdFilter };
        DynamicObjectCollection dynCol = QueryServiceHelper.query("mal_order", selectFields, filters);
        // Only the first row's platform is cached, so every row on the page is treated as that
        // platform; with no rows the source stays unset.
        if (dynCol.size() > 0 ){
            this.getPageCache().put(CACHE_SOURCE, ((DynamicObject)dynCol.get(0)).getString("platform"));
        }
        return dynCol;
    }

    /**
     * 填充电子商品数据
     *
     * @param malOrderDynCol
     */
    private void fillData(DynamicObjectCollection malOrderDynCol) {
        // With no queried rows nothing is filled and the card entry stays empty.
        if (malOrderDynCol.size() == 0) {
            return;
        }
        // The address is filled first because fillAddressInfo sets admindivisionfield, which
        // getAddrLongnumberStrs reads later during fillEcDetail.
        fillCommonField(malOrderDynCol);
        fillAfterSaleGoodsDeltail(malOrderDynCol);
    }

    /**
     * 获取订单明细id集合
     * @param malOrderDynCol
     * @return
     */
    private Set<String> getEntryentityIds(DynamicObjectCollection malOrderDynCol) {
        // Collects each row's entry id as a string; duplicates collapse, and the set is sent to
        // the purchase order service.
        Set<String> srcentryids = new HashSet<>();
        for(DynamicObject item:malOrderDynCol){
            String srcentryid = item.getString("entryentity.id");
            srcentryids.add(srcentryid);
        }
        return srcentryids;
    }

    /**
     * Builds all card rows in a TableValueSetter, indexed by row number, and creates them in one
     * batchCreateNewEntryRow call at the end. Order-level lookups use only the first row; per-row
     * values come from the remote returned-quantity map and the platform service.
     */
    public void fillAfterSaleGoodsDeltail(DynamicObjectCollection malOrderDynCol) {
        //售后申请商品明细
        TableValueSetter vs = new TableValueSetter();
        // The cast is needed for batchCreateNewEntryRow, which is called on the concrete model
        // class.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String ecPorderId = "";
        String source = this.getPageCache().get(CACHE_SOURCE);
        // The service chosen here for the source also computes each row's returnable quantity
        // below.
        IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
        // Both lists are filled by fillEcDetail and read for every row by processDefaultValue; for
        // ECPLATFORM_SELF, or when no e-commerce order is found, they stay empty.
        List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums = new ArrayList<>();
        List<ComponentExportEnum> componentExportEnums = new ArrayList<>();
        if (!malOrderDynCol.isEmpty()) {
            // The first row's order id is cached; pushAfterSaleBill and validateEcCommonData
            // requery the order with it.
            String malOrderId = ((DynamicObject) malOrderDynCol.get(0)).getString("id");
            this.getPageCache().put(CACHE_MALORDERID, malOrderId);
            String ecPOrderPk = ((DynamicObject) malOrderDynCol.get(0)).getString("entryentity.order");
            String ecSource = ((DynamicObject) malOrderDynCol.get(0)).getString("ecsource");
            // Returns null when ecsource is empty, so ecPorderId becomes "" and fillEcDetail
            // leaves the combos untouched.
            DynamicObject ecOrderDyn = queryEcOrderDyn(ecSource, ecPOrderPk);
            ecPorderId = ecOrderDyn != null ? ecOrderDyn.getString("porderid") : "";
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)){
                fillSelfDetail();
            } else {
                fillEcDetail(malOrderDynCol, afterSaleServiceTypeEnums, componentExportEnums, ecOrderDyn,
                        ecPorderId, afterSaleService, source);
            }
            // The sku to e-commerce order id map and the sku to order pk map are keyed by goods
            // number, so two rows with the same sku share one value.
            Map<String, String> skuEcorderIdMap = getSkuEcorderIdMap(malOrderDynCol);
            Map<String, String> skuEcorderPkMap = getSkuEcOrderPkMap(malOrderDynCol, source);
            Set<String> srcentryids = getEntryentityIds(malOrderDynCol);
            // Remote call into the purchase module; it returns, per source entry id, a map holding
            // "sumrecretqty" and "suminstockretqty".
            Map<String, Map<String, BigDecimal>>  srcEntryIdRetMap = (Map<String, Map<String, BigDecimal>>)DispatchServiceHelper
                    .invokeBizService("scm", "pur", "IPurOrderService", "getDataForReceiptAndReturn", new Object[]{ srcentryids });
            log.info("fillAfterSaleGoodsDeltail.srcEntryIdRetMap"+srcEntryIdRetMap);
            // Capacity is four times the row count, for example 12 for 3 rows.
            Map<String, String> pageCacheTempMap = new HashMap<>(malOrderDynCol.size() << 2);
            for (int i = 0; i < malOrderDynCol.size(); i++) {
                DynamicObject malOrderDyn = (DynamicObject) malOrderDynCol.get(i);
                fillEntryData(malOrderDyn, vs, i);
                String sku = malOrderDyn.getString("entryentity.goods.number");

                String ecOrderId = skuEcorderIdMap.get(sku);
                // For ECPLATFORM_JD or ECPLATFORM_JDPRO, a sku missing from the map falls back to
                // the row's jdorder number.
                if (judgeSource(source) && StringUtils.isEmpty(ecOrderId)) {
                    ecOrderId = malOrderDyn.getString("entryentity.jdorder.number");
                }
                //可退数量按收货退货数量和入库退货数量计算
                Map<String, BigDecimal> itemMap = srcEntryIdRetMap.get(malOrderDyn.getString("entryentity.id"));
                // Rows with no entry in the returned map pass zero for both returned quantities.
                BigDecimal sumrecretqty = BigDecimal.ZERO;
                BigDecimal suminstockretqty = BigDecimal.ZERO;
                if(itemMap != null){
                    sumrecretqty = itemMap.get("sumrecretqty");
                    suminstockretqty = itemMap.get("suminstockretqty");
                }
                // The platform service derives the returnable quantity from the order line and the
                // two returned quantities.
                BigDecimal canreturnqty = afterSaleService.getCanReturnQty(ecOrderId,malOrderDyn,sumrecretqty,suminstockretqty);
                // Self-operated rows always default to DOOR_TO_TAKE and RETURN, matching the items
                // that fillSelfDetail preselects.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    vs.set("pickwaretype", ComponentExportEnum.DOOR_TO_TAKE.getVal(), i);
                    vs.set("customerexpect", AfterSaleServiceTypeEnum.RETURN.getVal(), i);
                }
                processDefaultValue(source, vs, componentExportEnums, afterSaleServiceTypeEnums, i);
                // Negative results are clamped, so a computed -2 shows as 0; validateReturnqty
                // then rejects any return quantity on that row.
                canreturnqty = canreturnqty.compareTo(BigDecimal.ZERO) > 0 ? canreturnqty : BigDecimal.ZERO;
                vs.set("canreturnqty", canreturnqty, i);
                vs.set("jdchildorderid", ecOrderId, i);
                vs.set("ecporderid", ecPorderId, i);
                // ecorderid takes the raw map value, which may be null, while jdchildorderid holds
                // the value after the jdorder fallback.
                vs.set("ecorderid", skuEcorderIdMap.get(sku), i);
                vs.set("ecorderpk", skuEcorderPkMap.get(sku), i);
                // Only pairs with both a sku and an order id are cached, so the page cache never
                // receives null keys or values.
                if (null != sku && null != ecOrderId) {
                    pageCacheTempMap.put(sku, ecOrderId);
                }
            }
            this.getPageCache().put(pageCacheTempMap);
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }

    /**
     * Sets the customer-expectation, pickup and service-time combos from the platform service for
     * the whole page, using the first row's sku only; returns early when no e-commerce order
     * record exists.
     */
    protected void fillEcDetail(DynamicObjectCollection malOrderDynCol, List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums, List<ComponentExportEnum> componentExportEnums, DynamicObject ecOrderDyn, String ecPorderId, IAfterSaleService afterSaleService, String source) {
        if (ecOrderDyn == null) {
            return;
        }
        // The options for every row come from the first goods line; cellClick reloads them when
        // another row is clicked.
        String ecSku = ((DynamicObject) malOrderDynCol.get(0)).getString("entryentity.goods.number");
        String ecOrderId = ecOrderDyn.getString("orderid");
        // Same fallback as in the row loop: JD-type sources use the jdorder number when the
        // e-commerce record holds no order id.
        if (judgeSource(source) && StringUtils.isEmpty(ecOrderId)) {
            ecOrderId = ((DynamicObject) malOrderDynCol.get(0)).getString("entryentity.jdorder.number");
        }

        // These calls fill the caller's lists, which processDefaultValue reads for default values.
        afterSaleServiceTypeEnums.addAll(afterSaleService.getCustomerExpectComp(ecOrderId, ecSku));
        componentExportEnums.addAll(afterSaleService.getComponentExport(ecOrderId, ecSku));
        // This rebinds only the local variable to the address-based result; the caller's list
        // keeps what the previous call added, while the combo below shows the address-based list.
        afterSaleServiceTypeEnums = querySnAfterSaleServiceTypeEnums(ecOrderId, ecSku, ecPorderId, afterSaleService);
        // Service times also depend on the address segments; without enough segments an empty map
        // is returned and the combo is set to no items.
        Map<String, String> serviceTimeMap = queryServiceTimeMap(ecOrderId, ecSku, ecPorderId, afterSaleService);
        initCustomerExpectComboEdit(afterSaleServiceTypeEnums, source);
        initPickwareTypeComboEdit(componentExportEnums, source);
        //填充服务时间
        initServiceTimeComboEdit(serviceTimeMap);
    }

    /**
     * Self-operated goods get fixed option lists instead of platform queries: two pickup types and
     * two expectations.
     */
    protected void fillSelfDetail() {
        ComboEdit pickwaretypeComboEdit = this.getControl("pickwaretype");
        ComboEdit customerExpectComboEdit =this.getControl("customerexpect") ;

        List<ComboItem> pickwaretypeData = new ArrayList<>();
        List<ComboItem> customerExpectData = new ArrayList<>();

        ComboItem pickwaretypeComboItem1 = new ComboItem(new LocaleString(ComponentExportEnum.CUSTOMER_SEND.getName()), String.valueOf(ComponentExportEnum.CUSTOMER_SEND.getVal()));
        ComboItem pickwaretypeComboItem2 = new ComboItem(new LocaleString(ComponentExportEnum.DOOR_TO_TAKE.getName()), String.valueOf(ComponentExportEnum.DOOR_TO_TAKE.getVal()));
        pickwaretypeData.add(pickwaretypeComboItem1);
        pickwaretypeData.add(pickwaretypeComboItem2);
        //自营商品取件方式可选上门取件和客户发货 默认上门取件
        pickwaretypeComboEdit.setComboItems(pickwaretypeData);
        // The preselected items match the values the row loop writes into pickwaretype and
        // customerexpect for this source.
        pickwaretypeComboEdit.selectedStore(pickwaretypeComboItem2);

        ComboItem customerExpectComboItem1 = new ComboItem(new LocaleString(AfterSaleServiceTypeEnum.RETURN.getName()), String.valueOf(AfterSaleServiceTypeEnum.RETURN.getVal()));
        ComboItem customerExpectComboItem2 = new ComboItem(new LocaleString(AfterSaleServiceTypeEnum.EXCHANGE.getName()), String.valueOf(AfterSaleServiceTypeEnum.EXCHANGE.getVal()));
        customerExpectData.add(customerExpectComboItem1);
        customerExpectData.add(customerExpectComboItem2);
        //自营商品客户期望可选退货和换货 默认退货
        customerExpectComboEdit.setComboItems(customerExpectData);
        customerExpectComboEdit.selectedStore(customerExpectComboItem1);
    }

    /**
     * 填充时间组合框
     */
    protected void initServiceTimeComboEdit(Map<String, String> serviceTimeMap) {
        // A null map leaves the combo as it is; an empty map sets it to no items. Map keys become
        // stored values and map values become display text.
        if(serviceTimeMap == null){
            return;
        }
        List<ComboItem> data =  new ArrayList<>();
        ComboEdit servicetimeComboEdit =  this.getControl("servicetime") ;
        serviceTimeMap.forEach((key, value) -> {
            data.add(new ComboItem(new LocaleString(value),key));
        });
        servicetimeComboEdit.setComboItems(data);
    }

    /**
     * 查询允许的时间段
     * @param  ecOrderId
     * @param  ecSku
     */
    protected Map<String, String>  queryServiceTimeMap(String ecOrderId, String ecSku, String ecPorderId, IAfterSaleService afterSaleService) {
        // Needs at least three dot-separated address segments and passes segments 1 and 2; for
        // "a.b.c.d" that is "b" and "c". With fewer segments an empty map is returned.
        String[] ecAdrLongnumberStrs = getAddrLongnumberStrs();
        if(ecAdrLongnumberStrs.length > 2){
            return afterSaleService.queryRepaireServiceTime(ecOrderId, ecSku, ecPorderId, ecAdrLongnumberStrs[1], ecAdrLongnumberStrs[2]);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 获取 地址长编码
     */
    protected String[] getAddrLongnumberStrs() {
        // Converts the stored administrative division id into the platform's long number and
        // splits it on dots. With no address the string stays "" and splitting gives a one-element
        // array, so the callers' length > 2 checks fail.
        String source = this.getPageCache().get(CACHE_SOURCE);
        String ecAdrLongnumber = "";
        if(StringUtils.isEmpty(ecAdrLongnumber)) {
            String ierpAdrId = (String)this.getModel().getValue("admindivisionfield");
            if (StringUtils.isNotEmpty(ierpAdrId)){
                // The field value is parsed with Long.valueOf, so a non-numeric id throws.
                ecAdrLongnumber = AddressUtil.getLongNumber(Long.valueOf(ierpAdrId), source);
            }
        }
        return ecAdrLongnumber.split("\\.");
    }

    /**
     * 根据订单分录获取线上订单id,如果线上订单id存在0，则继续取京东订单id
     * @param malOrderDynCol
     * @param platform
     *
     * @return
     */
    protected Map<String, String> getSkuEcOrderPkMap(DynamicObjectCollection malOrderDynCol, String platform) {
        // Self-operated orders have no e-commerce order, so the map stays empty and fillBillEntry
        // sets no ecorder fields.
        Map<String, String> res = new HashMap<>();
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)){
            return res;
        }
        malOrderDynCol.forEach(malOrderDyn -> {
            String ecorderPk = malOrderDyn.getString("entryentity.order");
            // Both an empty value and "0" count as no pk; JD-type sources then try the jdorder id,
            // and a row that still has none is left out of the map.
            boolean isEmpty = StringUtils.isEmpty(ecorderPk) || "0".equals(ecorderPk);
            if(isEmpty && judgeSource(platform)) {
                ecorderPk = malOrderDyn.getString("entryentity.jdorder.id");
            }
            if(StringUtils.isNotEmpty(ecorderPk) && !"0".equals(ecorderPk)){
                // Keyed by goods number, so a later row with the same sku overwrites an earlier
                // one.
                res.put(malOrderDyn.getString("entryentity.goods.number"), ecorderPk);
            }
        });
        return res;
    }

    /**
     * 设置精准查询得到 判断默认数据
     * @param source
     * @param vs
     * @param afterSaleServiceTypeEnums
     * @param componentExportEnums
     * @param i
     */
    protected void processDefaultValue(String source, TableValueSetter vs, List<ComponentExportEnum> componentExportEnums, List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums, int i) {
        // Only JD-type and ECPLATFORM_SUNING sources get defaults here; other sources leave the
        // row fields empty unless set earlier.
        if(judgeSource(source)){
            processJdDefaultValue(vs, componentExportEnums, afterSaleServiceTypeEnums, i);
        }
        //苏宁默认值退货
        if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)){
            processSnDefaultValue(vs, afterSaleServiceTypeEnums, i);
        }
    }
    /**
     * Sets DOOR_TO_TAKE and JD_RETURN only when the platform offered them; otherwise the row
     * fields stay empty and validateData later rejects the empty service type or return method.
     */
    protected void  processJdDefaultValue(TableValueSetter vs, List<ComponentExportEnum> componentExportEnums, List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums, int i) {
        //如果有默认的的取件、客户期望，段默认值  京东默认值上门取件
        for(ComponentExportEnum componentExportEnum : componentExportEnums){
            if((ComponentExportEnum.DOOR_TO_TAKE.getVal()) == componentExportEnum.getVal()){
                vs.set("pickwaretype", ComponentExportEnum.DOOR_TO_TAKE.getVal(), i);
            }
        }
        for( AfterSaleServiceTypeEnum afterSaleServiceTypeEnum :afterSaleServiceTypeEnums){
            if(  (AfterSaleServiceTypeEnum.JD_RETURN.getVal())== afterSaleServiceTypeEnum.getVal()){
                vs.set("customerexpect", AfterSaleServiceTypeEnum.JD_RETURN.getVal(), i);
            }
        }
    }

    /**
     * Pickup is always set to DOOR_TO_TAKE, while RETURN is set only if it is in the offered list.
     */
    protected void  processSnDefaultValue(  TableValueSetter vs, List< AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums, int i) {
        //默认取件 只有上门取件
        vs.set("pickwaretype", ComponentExportEnum.DOOR_TO_TAKE.getVal(), i);
        //默认申请退货
        for(AfterSaleServiceTypeEnum afterSaleServiceTypeEnum :afterSaleServiceTypeEnums){
            if(  (AfterSaleServiceTypeEnum.RETURN.getVal())== afterSaleServiceTypeEnum.getVal()){
                vs.set("customerexpect", AfterSaleServiceTypeEnum.RETURN.getVal(), i);
            }
        }
    }

    /**
     * 计算可退数量
     * @param source
     * @param ecorderId
     * @param malOrderDyn
     * @param afterSaleService
     * @return
     */
    @Deprecated
    protected BigDecimal getCanReturnQty(String source, String ecorderId, DynamicObject malOrderDyn, IAfterSaleService afterSaleService) {
        // For non-JD sources the result is the larger of received and stocked quantity minus
        // quantity already requested; received 5, stocked 3, requested 1 gives 4. JD-type sources
        // ask the platform service for the available number.
        BigDecimal max = malOrderDyn.getBigDecimal("entryentity.sumreceiptqty").max(malOrderDyn.getBigDecimal("entryentity.suminstockqty"));
        String sku = malOrderDyn.getString("entryentity.goods.number");
        BigDecimal canreturnqty;
        if(judgeSource(source)){
            canreturnqty = afterSaleService.getAvailableNumberComp(ecorderId,sku);
        }else {
            canreturnqty = max.subtract(malOrderDyn.getBigDecimal("entryentity.sumreturnreqqty"));
        }
        return canreturnqty;
    }

    /**
     * Copies the five goods display fields of one order entry into card row i.
     */
    protected void fillEntryData(DynamicObject dyn, TableValueSetter vs, int i) {
        vs.set("goodsimg", dyn.getString("entryentity.goods.thumbnail"), i);
        vs.set("goodsnum", dyn.getString("entryentity.goods.number"), i);
        vs.set("goodsname", dyn.getString("entryentity.goods.name"), i);
        vs.set("goodsmodel", dyn.getString("entryentity.goods.model"), i);
        vs.set("packlist", dyn.getString("entryentity.goods.packinglist"), i);
    }

    /**
     * @description:根据协同云订单id查询对应电商来源的订单内容
     **/
    protected DynamicObject queryEcOrderDyn(String ecSource, String ecPOrderPk) {
        // Without an e-commerce source there is nothing to query and null is returned. For
        // pbd_jdorder the fields are aliased to orderid and porderid so callers read the same
        // names whatever the source entity.
        if (StringUtils.isEmpty(ecSource)) {
            return null;
        }
        DynamicObject ecOrderDyn;
        if ("pbd_jdorder".equals(ecSource)) {
            ecOrderDyn = QueryServiceHelper.queryOne(ecSource, "number orderid,jdorderid porderid",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(ecPOrderPk))});
        } else {
            ecOrderDyn = QueryServiceHelper.queryOne(ecSource, "orderid,porderid",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(ecPOrderPk))});
        }
        return ecOrderDyn;
    }

    /**
     * Returns one row per entry of the given order; an empty id gives an empty collection, which
     * callers check before reading row 0.
     */
    private DynamicObjectCollection queryMalOrderDyn(String srcbillid) {
        if (StringUtils.isEmpty(srcbillid)) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("mal_order", "platform,ecsource,entryentity.goods.number,entryentity" +
                ".jdorder.id,entryentity.jdorder.number,entryentity.order,ecorderid,malpaytype.number,billno", new QFilter[]{new QFilter("id", "=", Long.parseLong(srcbillid))});
    }

    /**
     * 判断页面类型，显示不同的页面控件
     *
     * @param source
     */
    protected void initEcPage(String source) {
        // Same visibility rules as afterBindData, plus it loads the reason and bank combos for
        // ECPLATFORM_SUNING and the reason combo for ECPLATFORM_XFS; it runs during creation
        // before any rows exist.
        boolean visibleFlag = true;
        CardEntry cardEntry = this.getControl("entryentity");
        if(!(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source))){
            visibleFlag =false;
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1", "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex","flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
        }
        if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)){
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1", "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex","flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
            initSnReasonComboEdit();
            initSnBankComboEdit();
        }
        if(EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)){
            cardEntry.setChildVisible(visibleFlag, -1, "reasonflex1");
            cardEntry.setChildVisible(false, -1, "servicetimeflex1");
            this.getView().setVisible(visibleFlag,"reasonflex");
            this.getView().setVisible(false,"flexpanelap53","flexpanelap511","flexpanelap54","servicetimeflex");
            initXfsReasonComboEdit();
        }
    }

    /**
     * Adds one item per XFSReturnReasonEnum constant, in declaration order, to the shared "reason"
     * combo.
     */
    private void initXfsReasonComboEdit(){
        ComboEdit reasonComb =  this.getControl("reason");
        List<ComboItem> items = new ArrayList<>( XFSReturnReasonEnum.values().length);
        for(XFSReturnReasonEnum xfsReturnReasonEnum:XFSReturnReasonEnum.values()){
            ComboItem comboItem = new ComboItem(new LocaleString(xfsReturnReasonEnum.getName()),xfsReturnReasonEnum.getVal());
            items.add(comboItem);
        }
        reasonComb.setComboItems(items);
    }


    /**
     * 初始化苏宁银行卡组合框的值
     */
    protected void initSnBankComboEdit() {
        // Fills the "bank" combo, not the reason combo, despite the local variable name; one item
        // per SNBankEnum constant.
        ComboEdit reasonComb =  this.getControl("bank");
        List<ComboItem> items = new ArrayList<>( SNBankEnum.values().length);
        for(SNBankEnum snBankEnum:SNBankEnum.values()){
            ComboItem comboItem = new ComboItem(new LocaleString(snBankEnum.getName()),snBankEnum.getVal());
            items.add(comboItem);
        }
        reasonComb.setComboItems(items);
    }

    /**
     * 初始化苏宁原因组合框的值
     */
    protected void initSnReasonComboEdit() {
        // Replaces the "reason" items with one per SNReturnReasonEnum constant; only the
        // ECPLATFORM_SUNING branch of initEcPage calls it.
        ComboEdit reasonComb =  this.getControl("reason");
        List<ComboItem> items = new ArrayList<>( SNReturnReasonEnum.values().length);
        for(SNReturnReasonEnum snReturnReasonEnum:SNReturnReasonEnum.values()){
            ComboItem comboItem = new ComboItem(new LocaleString(snReturnReasonEnum.getName()),snReturnReasonEnum.getVal());
            items.add(comboItem);
        }
        reasonComb.setComboItems(items);

    }


    /**
     * 查询苏宁客户期望
     * @param  ecOrderId
     * @param  ecSku
     */
    protected List<AfterSaleServiceTypeEnum> querySnAfterSaleServiceTypeEnums(String ecOrderId, String ecSku, String ecPOrderId, IAfterSaleService afterSaleService) {
        // Uses the five-argument service query with address segments 1 and 2; with fewer than
        // three segments it returns an empty list, which leaves the customerexpect combo with no
        // items.
        String[] ecAdrLongnumberStrs = getAddrLongnumberStrs();
        if(ecAdrLongnumberStrs.length > 2){
            return afterSaleService.getCustomerExpectComp(ecOrderId, ecSku, ecPOrderId, ecAdrLongnumberStrs[1], ecAdrLongnumberStrs[2]);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取sku对应的电子商城编号
     * @param malOrderDynCol
     *
     * @return
     */
    protected Map<String, String> getSkuEcorderIdMap(DynamicObjectCollection malOrderDynCol) {
        // Maps goods number to the e-commerce order id by reading the order records referenced by
        // each row; an empty collection or empty ecsource gives an empty map.
        if (malOrderDynCol.size() > 0) {
            // Capacity is the row count divided by the load factor, for example 4 for 3 rows.
            Map<String, String> resMap = new HashMap<>((int) (malOrderDynCol.size() / 0.75 ));
            String ecSource = ((DynamicObject) malOrderDynCol.get(0)).getString("ecsource");
            if(StringUtils.isEmpty(ecSource))
            {
                return new HashMap<String, String>();
            }
            List<Long> ecOrderPks = new ArrayList<>();
            malOrderDynCol.forEach(dynamicObject -> {
                // A zero pk means the row has no e-commerce order and is not queried.
                long ecorderPk = dynamicObject.getLong("entryentity.order");
                if(0 != ecorderPk){
                    ecOrderPks.add(dynamicObject.getLong("entryentity.order"));
                }
            });

            QFilter ecIdFilter = new QFilter("id", "in", ecOrderPks);
            DynamicObjectCollection ecOrderDynCol;
            // As in queryEcOrderDyn, pbd_jdorder exposes its number under the alias orderid so the
            // loop below reads one field name.
            if ("pbd_jdorder".equals(ecSource)){
                ecOrderDynCol = QueryServiceHelper.query(ecSource, "id,entryentity.goods.number,number orderid", new QFilter[] {ecIdFilter});
            } else {
                ecOrderDynCol = QueryServiceHelper.query(ecSource, "id,entryentity.goods.number,orderid", new QFilter[] {ecIdFilter});
            }
            // One row per order entry comes back; a repeated goods number keeps the last order id
            // read.
            ecOrderDynCol.forEach(ecOrderDyn -> {
                String s = resMap.put(ecOrderDyn.getString("entryentity.goods.number"), ecOrderDyn.getString("orderid"));
            });
            return resMap;
        }
        return new HashMap<String, String>();
    }

    /**
     * 填充公共字段
     * @param dynCol
     */
    protected void fillCommonField(DynamicObjectCollection dynCol) {
        // Only the first row's receipt address is used for the whole request; an empty address
        // leaves the contact fields blank.
        String wholeAddress = ((DynamicObject) dynCol.get(0)).getString("receipt.wholeaddress");
        if (StringUtils.isNotEmpty(wholeAddress)){
            fillAddressInfo(wholeAddress);
        }
    }

    /**
     * 根据详细地址获取地址和联系人信息。
     * @param wholeAddress
     */
    protected void fillAddressInfo(String wholeAddress) {
        // When no address record matches the whole address, all contact fields stay empty and
        // validateCommonData later asks for an address.
        DynamicObject addressDyn = MalAddressUtil.getAddressByWholeAddress(wholeAddress);
        if (addressDyn != null){
            this.getModel().setValue("admindivisionfield", addressDyn.getString("address"));
            this.getModel().setValue("detailaddress", addressDyn.getString("mapaddress"));
            this.getModel().setValue("cutomername", addressDyn.getString("name"));
            this.getModel().setValue("customerphone", addressDyn.getString("phone"));
            //默认取件地址=售后申请地址、地址详情=售后申请详细地址
            this.getModel().setValue("admindivisionfield1", addressDyn.getString("address"));
            this.getModel().setValue("detailaddress1", addressDyn.getString("mapaddress"));
        }
    }

    /**
     * 初始化客户期望组合框的值
     *
     * @param afterSaleServiceTypeEnums 枚举内容
     */
    protected void initCustomerExpectComboEdit(List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums, String source) {
        // A null list leaves the combo untouched. Items store String.valueOf of the enum value,
        // which validateData and validateJdSubmitInfo parse back with Integer.parseInt.
        if(afterSaleServiceTypeEnums == null){
            return;
        }
        List<ComboItem> data =  new ArrayList<>();
        ComboEdit customerxpectcomboEdit =  this.getControl("customerexpect") ;
        // For ECPLATFORM_SELF the items set by fillSelfDetail are kept.
        if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            for(AfterSaleServiceTypeEnum afterSaleServiceTypeEnum :afterSaleServiceTypeEnums){
                data.add(new ComboItem(new LocaleString(afterSaleServiceTypeEnum.getName()),String.valueOf(afterSaleServiceTypeEnum.getVal())));
            }
            customerxpectcomboEdit.setComboItems(data);
        }
    }


    /**
     * 初始化取件方式组合框的值
     *
     * @param componentExportEnums 枚举内容
     */
    protected void initPickwareTypeComboEdit(List<ComponentExportEnum> componentExportEnums, String source) {
        // Mirrors initCustomerExpectComboEdit for the pickup combo: a null list or ECPLATFORM_SELF
        // source leaves the existing items unchanged.
        if(componentExportEnums == null){
            return;
        }
        List<ComboItem> data =  new ArrayList<>();
        ComboEdit pickwaretypeComboEdit =  this.getControl("pickwaretype") ;
        if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            for(ComponentExportEnum componentExportEnum :componentExportEnums){
                data.add(new ComboItem(new LocaleString(componentExportEnum.getName()),String.valueOf(componentExportEnum.getVal())));
            }
            pickwaretypeComboEdit.setComboItems(data);
        }
    }

    /**
     * Only "aftersalesubmit" is handled; failed validation cancels the operation before anything
     * is pushed. Self-operated requests go through submitSelfAfterSale without cancelling, while
     * e-commerce requests open the return list on success and cancel on failure.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        String source = this.getPageCache().get(CACHE_SOURCE);
        if (StringUtils.equals(operateKey, "aftersalesubmit")) {
            if (!this.validateData()) {
                args.setCancel(true);
                return;
            }
            //自营
            if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(), source)) {
                // On success the push itself closes this view through jumpToReturnReqDetail, so no
                // list is opened here.
                this.submitSelfAfterSale();
                //电商
            } else {
                if (this.submitEcAfterSale(source)) {
                    jumpToReturnReqList();
                } else {
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 不管怎么样都需要去检查退货列表集 有的话不允许再次申请售后
     * @param source
     *
     * @return
     */
    protected boolean submitEcAfterSale(String source) {
        // Refuses the whole submission when any row's sku already has a recent return request for
        // the same order; otherwise pushes each row separately.
        Set<String> createSet = new HashSet<>(2);
        int count = this.getEntryCount();
        Set<String> skuSet  = new HashSet<>();
        Set<String> orderSet = new HashSet<>();
        Map<String, String> hasSubmitSkuMap  = queryExistSkuRetreqMap(source);
        // Each row's goods number is looked up in the existing-request map; matches gather the
        // skus and bill numbers for a single message.
        for (int i = 0; i < count; i++) {
            String sku = (String) this.getModel().getValue("goodsnum", i);
            if(null != hasSubmitSkuMap.get(sku)){
                skuSet.add(sku);
                orderSet.add(hasSubmitSkuMap.get(sku));
            }
        }
        // The tip names every conflicting sku and bill, and nothing is pushed.
        if(skuSet.size() > 0){
            String msg = ResManager.loadKDString("商品{0}已存在有效售后申请单{1},若要继续申请售后，请将已有售后申请单取消或作废。",
                    "MalAfterSalePlugin_0",
                    "scm-mal-formplugin", new Object[] {skuSet, orderSet});
            this.getView().showTipNotification(msg);
            return false;
        }
        // 选多少个商品就拉多少可退商品
        boolean isSuccess = false;
        // Each row becomes its own mal_returnreq bill, because the set holds one sku per call. The
        // result is true if at least one push succeeded: with 3 rows where only the second fails,
        // it is still true.
        for (int i = 0; i < count; i++) {
            String sku = (String) this.getModel().getValue("goodsnum", i);
            createSet.clear();
            createSet.add(sku);
            if(pushAfterSaleBill(createSet)) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * 查询近两周内已提交且确认状态为待确认、已确认或已取消的退货申请单
     * key 商品编号；value 退货申请单编号
     * @param source
     * @return
     */
    protected Map<String, String> queryExistSkuRetreqMap(String source) {
        // Returns goods number to bill number for submitted (billstatus "C") requests on this
        // platform dated within the last two weeks whose confirmation status is in the three
        // listed values. The order match uses only row 0.
        List<String> statusList = new ArrayList<>();
        statusList.add(ReturnStatusEnum.TO_BE_CONFIRM.getVal());
        statusList.add(ReturnStatusEnum.CONFIRMED.getVal());
        statusList.add(ReturnStatusEnum.CANCEL.getVal());
        QFilter billstatusFilter = new QFilter("billstatus","=","C");
        QFilter cfmstatusFilter = new QFilter("cfmstatus","in",statusList);
        QFilter platformFilter = new QFilter("platform","=",source);
        //近两周的
        Date dateBeforeMonth = DateUtil.addWeek(TimeServiceHelper.now(), -2);
        QFilter billdateFilter = new QFilter("billdate",">",dateBeforeMonth);
        QFilter ecOrderIdFilter;
        // JD-type sources match on the JD child order id of row 0; a blank id throws a
        // KDBizException, which aborts the operation with that message.
        if(judgeSource(source)){
            String jdChildOrderId = (String) this.getModel().getValue("jdchildorderid", 0);
            if(StringUtils.isBlank(jdChildOrderId)){
                log.error("jdChildOrderId为空，无法申请售后");
                throw new KDBizException(ResManager.loadKDString("京东子订单号为空，无法提交售后。", "MalAfterSalePlugin_1",
                        "scm-mal-formplugin", new Object[0]));
            }
            ecOrderIdFilter = new QFilter("entryentity.jdchildorderid","=",jdChildOrderId);
        } else {
            // Other sources match on the e-commerce order pk of row 0, parsed with Long.valueOf.
            Long ecOrderPk = Long.valueOf((String)this.getModel().getValue("ecorderpk", 0));
            ecOrderIdFilter = new QFilter("entryentity.ecorder","=", ecOrderPk);
        }
        String selectFields = "entryentity.goods.number,entryentity.jdchildorderid,billno";
        QFilter[] filters = new QFilter[]{ billstatusFilter, cfmstatusFilter, platformFilter, billdateFilter, ecOrderIdFilter};
        Map<String, String> hasSubmitSkuMap = new HashMap<>();
        // The try-with-resources closes the data set after it is read; a repeated goods number
        // keeps the last bill number read.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"mal_returnreq",selectFields,filters,null);
        try (DataSet dataSet = ds){
            ds.forEach(row -> {
                String s = hasSubmitSkuMap.put(row.getString("entryentity.goods.number"), row.getString("billno"));
            });
        }
        return hasSubmitSkuMap;
    }

    /**
     * 自营商品提交售后
     */
    protected void submitSelfAfterSale() {
        // All row skus go into one set, so a single mal_returnreq bill carries every row; the push
        // result is not checked here.
        Set<String> submitSuccessNumberSet = new HashSet<>((int) (this.getEntryCount() / 0.75));
        for (int i = 0; i < this.getEntryCount(); i++) {
            submitSuccessNumberSet.add(String.valueOf(this.getModel().getValue("goodsnum", i)));
        }
        this.pushAfterSaleBill(submitSuccessNumberSet);
    }

    /**
     * 跳转至退货申单的查看页面
     *
     * @param billId 单据id
     */
    protected void jumpToReturnReqDetail(Long billId) {
        // Hands the audited bill id back to the parent view under BILLID and closes this page.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(BILLID,billId);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 跳转至退货申请列表
     */
    public void jumpToReturnReqList() {
        // Opens the mal_returnreq list in a new main tab; beforeDoOperation calls it after an
        // e-commerce submission that succeeded.
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("mal_returnreq");
        // 在主页新页签打开
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This page stays open, unlike jumpToReturnReqDetail, which closes it.
        this.getView().showForm(fsp);

    }

    /**
     * 售后申请下推单据
     *
     * @param submitSuccessNumberList
     *
     * @return
     */
    public boolean pushAfterSaleBill(Set<String> submitSuccessNumberList) {
        // Both custom parameters "malOrderEntry" and "malOrderId" must be present; the entry ids
        // select which source lines are pushed into mal_returnreq.
        FormShowParameter fsp = getView().getFormShowParameter();
        Map<String, Object> params = fsp.getCustomParams();
        String orderEntriesStr = (String) params.get("malOrderEntry");
        // Entry ids stay strings here for the purchase order query and are converted to Long below
        // for the push.
        List<Object> malOrderEntryIds = Arrays.asList(orderEntriesStr.split(","));
        Map<String, DynamicObject> malOrderEntryIdPurOrderMap = queryPurOrderByMalOrderEntryId(malOrderEntryIds);
        // A one-element array lets the callback write the result; it starts true, so a push that
        // produces no target bills returns true.
        boolean [] isSuccess = new boolean[]{true};
        List<Object> malOrderEntryIdList = new ArrayList<>(malOrderEntryIds.size());
        malOrderEntryIds.forEach(id -> malOrderEntryIdList.add(Long.valueOf((String) id)));
        StringBuilder logStr = new StringBuilder();
        // The callback receives the target bills built from the mal_order lines and runs save,
        // submit and audit on each.
        BOTPUtil.pushBill("mal_order", "mal_returnreq",
                Long.valueOf((String) params.get("malOrderId")), malOrderEntryIdList, "entryentity", (targetDatas) -> {
                    for (DynamicObject targetData : targetDatas) {
                        // Header fields come from the form first; the entry lines are then reduced
                        // to the submitted skus.
                        fillBill(targetData);
                        DynamicObjectCollection entryCol = targetData.getDynamicObjectCollection("entryentity");
                        // The order is requeried with the cached id so the target gets ecsource
                        // and the sku to order pk map.
                        String srcbillid = getPageCache().get(CACHE_MALORDERID);
                        DynamicObjectCollection malOrderDynCol = queryMalOrderDyn(srcbillid);
                        if(!malOrderDynCol.isEmpty()) {
                            targetData.set("ecsource",( (DynamicObject) malOrderDynCol.get(0)).getString("ecsource"));
                        }
                        String platform = targetData.getString("platform");
                        Map<String, String> skuEcOrderPkMap = getSkuEcOrderPkMap(malOrderDynCol, platform);
                        // fillBillEntry removes lines whose goods are not in the given set, so
                        // each bill only carries the requested skus.
                        fillBillEntry(entryCol, platform, skuEcOrderPkMap, malOrderEntryIdPurOrderMap, submitSuccessNumberList);



                        // The same option, with ishasright true, isStrict false and WF false, is
                        // passed to every save, submit, audit, unsubmit and delete below.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", String.valueOf(true));
                        option.setVariableValue("isStrict", String.valueOf(false));
                        option.setVariableValue("WF", String.valueOf(false));
                        // Save must return a pk before submit can run, and submit must succeed
                        // before audit; each step stops the chain on failure.
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mal_returnreq",
                                new DynamicObject[] { targetData }, option);
                        if (!saveResult.getSuccessPkIds().isEmpty()) {
                            Long pk = (Long) saveResult.getSuccessPkIds().get(0);
                            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "mal_returnreq",
                                    new Long[] { pk }, option);
                            if (!submitResult.getSuccessPkIds().isEmpty()) {
                                // Only a successful audit shows success and hands the bill back to
                                // the parent, which closes this page.
                                OperationResult autidtResult = OperationServiceHelper.executeOperate("audit","mal_returnreq", new Long[]{pk}, option);
                                if( !autidtResult.getSuccessPkIds().isEmpty()){
                                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                                            "MalAfterSalePlugin_2", "scm-mal-formplugin", new Object[0]));
                                    jumpToReturnReqDetail((Long) autidtResult.getSuccessPkIds().get(0));
                                } else {
                                    // Audit failure undoes the bill in reverse: it is unsubmitted
                                    // first, then deleted.
                                    logStr.append(autidtResult.getMessage()).append(":").append(autidtResult.getAllErrorOrValidateInfo()).append(System.lineSeparator());
                                    OperationServiceHelper.executeOperate("unsubmit", "mal_returnreq", new Long[] { pk }, option);
                                    OperationServiceHelper.executeOperate("delete", "mal_returnreq", new Long[] { pk }, option);
                                    this.getView().showTipNotification(autidtResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(autidtResult.getAllErrorOrValidateInfo()));
                                    isSuccess[0] = false;
                                }
                            } else {
                                //提交失败 删除
                                logStr.append(submitResult.getMessage()).append(":").append(submitResult.getAllErrorOrValidateInfo()).append(System.lineSeparator());
                                // Submit failure leaves a saved bill, so it is deleted directly.
                                OperationServiceHelper.executeOperate("delete", "mal_returnreq", new Long[] { pk }, option);
                                this.getView().showTipNotification(submitResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
                                isSuccess[0] = false;
                            }
                        } else {
                            // Save failure produced no pk, so there is nothing to remove; only the
                            // message is logged and shown.
                            logStr.append(saveResult.getMessage()).append(":").append(saveResult.getAllErrorOrValidateInfo()).append(System.lineSeparator());
                            this.getView().showTipNotification(saveResult.getMessage() + " " + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                            isSuccess[0] = false;
                        }
                    }
                });
        // Failure messages from all targets are written to the log in one entry.
        if(logStr.length() > 0){
            log.info(logStr.toString());
        }
        return isSuccess[0];
    }

    /**
     * @deprecated  弃用
     * @param targetData
     * @param isSuccess
     */
    @Deprecated
    protected void saveSubmitAndAudit(DynamicObject targetData, boolean [] isSuccess){

    }

    /**
     * Walks the target lines with an explicit iterator so unwanted lines can be removed during the
     * loop without a concurrent modification error.
     */
    protected void fillBillEntry(DynamicObjectCollection entryCol, String platform, Map<String, String> skuEcOrderPkMap, Map<String, DynamicObject> malOrderEntryIdPurOrderMap, Set<String> submitSuccessNumberList) {
        Iterator<DynamicObject> entryItr =entryCol.iterator();
        while (entryItr.hasNext()){
            DynamicObject entry = entryItr.next();
            String goodsNumber = entry.getString("goods.number");
            // Form values are found by goods number; getRowIndex returns the first card row with
            // that number.
            if(submitSuccessNumberList.contains(goodsNumber)){
                int rowIndex = getRowIndex(goodsNumber);
                // The return quantity is rounded to 2 places HALF_UP before the amounts are
                // derived.
                BigDecimal returnQty = CommonUtil.getBigDecimalPro(getModel().getValue("returnqty", rowIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
                entry.set("qty", returnQty);
                entry.set("retreasoncode", getModel().getValue("reason", rowIndex));
                entry.set("retreason", getModel().getValue("quetiondesc", rowIndex));
                entry.set("returntype", getModel().getValue("customerexpect", rowIndex));
                entry.set("pickwaretype", getModel().getValue("pickwaretype", rowIndex));
                // Example: price 12.50 and quantity 3 give amount 37.50; with tax rate 13, 37.50 ×
                // 13 / 100 = 4.875, which keeps the amount's scale of 2 and rounds to 4.88.
                BigDecimal amount = entry.getBigDecimal("price").multiply(returnQty).setScale(2, BigDecimal.ROUND_HALF_UP);
                entry.set("amount", amount);
                BigDecimal tax = amount.multiply(entry.getBigDecimal("taxrate")).divide(new BigDecimal(100), RoundingMode.HALF_UP);
                entry.set("tax", tax);
                // The tax-inclusive amount uses the tax price times quantity, rounded separately,
                // so it need not equal amount plus tax.
                BigDecimal taxamount = entry.getBigDecimal("taxprice").multiply(returnQty).setScale(2, BigDecimal.ROUND_HALF_UP);
                entry.set("taxamount", taxamount);

                String ecOrderPk = skuEcOrderPkMap.get(entry.getString("goods.number"));
                // Self-operated bills carry no e-commerce order reference.
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                    entry.set("ecorder_id", ecOrderPk);
                    entry.set("ecorder", MalPlaceOrderUtils.getOrderDyn(ecOrderPk, platform));
                }
                entry.set("servicetime", getModel().getValue("servicetime", rowIndex));
                // The purchase order line is matched by the source entry id; when none exists the
                // pobillid and poentryid fields are left unset.
                DynamicObject purOrderDyn = malOrderEntryIdPurOrderMap.get(entry.getString("srcentryid"));
                if (purOrderDyn != null){
                    entry.set("pobillid", purOrderDyn.getString("materialentry.pobillid"));
                    entry.set("poentryid", purOrderDyn.getString("materialentry.poentryid"));
                }
            } else {
                // Lines for goods not in the submitted set are dropped from this bill.
                entryItr.remove();
            }
        }
    }

    /**
     * 把 mal_order 填充到 mal_returnreq中
     *
     * 换货：1,退货：3
     * mal_returnreq replenishtype
     * @param targetData
     */
    public void fillBill(DynamicObject targetData) {
        // Only row 0's customer expectation decides the bill's replenish type; for example, REPAIR
        // on row 0 gives 3 for the whole bill.
        String returnType = String.valueOf(this.getModel().getValue("customerexpect", 0));
        if(StringUtils.equals(String.valueOf(AfterSaleServiceTypeEnum.EXCHANGE.getVal()), returnType)
         ||StringUtils.equals(String.valueOf(AfterSaleServiceTypeEnum.JD_EXCHANGE.getVal()), returnType)
         ||StringUtils.equals(String.valueOf(AfterSaleServiceTypeEnum.CG_EXCHANGE.getVal()), returnType)) {
            targetData.set("replenishtype", 1);
        } else {
            targetData.set("replenishtype", 3);

        }
        // Contact, address and bank card fields are copied from the form header, so every bill
        // from one submission shares them.
        targetData.set("phone", this.getModel().getValue("customerphone"));
        targetData.set("email", this.getModel().getValue("email"));
        targetData.set("linkman", this.getModel().getValue("cutomername"));
        targetData.set("admindivision", this.getModel().getValue("admindivisionfield"));
        targetData.set("address", this.getModel().getValue("detailaddress"));
        //苏宁银行卡信息
        targetData.set("cardnumber", this.getModel().getValue("cardnumber"));
        targetData.set("cardusername", this.getModel().getValue("cardusername"));
        targetData.set("bank", this.getModel().getValue("bank"));

    }

    /**
     * Maps each source entry id to its purchase order material row; if one id has several rows,
     * the last one read is kept.
     */
    public  Map<String, DynamicObject> queryPurOrderByMalOrderEntryId(List<Object> malOrderEntryIds){
        Map<String, DynamicObject> res = new HashMap<>();
        DynamicObjectCollection purOrderDynCol = QueryServiceHelper.query("pur_order", "id,materialentry.id,materialentry.srcentryid,materialentry.pobillid,materialentry.poentryid",
                new QFilter[]{new QFilter("materialentry.srcentryid", "in", malOrderEntryIds)});
        purOrderDynCol.forEach(purOrderDyn -> {
            DynamicObject object = res.put(purOrderDyn.getString("materialentry.srcentryid"), purOrderDyn);
        } );
        return res;
    }

    /**
     * Returns the first card row whose goods number equals the argument, or -1 when none matches.
     */
    private int getRowIndex(String goodsNumber) {
        for (int i = 0; i < this.getEntryCount(); i++) {
            if (StringUtils.equals(String.valueOf(this.getModel().getValue("goodsnum", i)), goodsNumber)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 申请售后提交时验证数据的合理性
     *
     * @return true-表示验证成功
     */
    protected boolean validateData() {
        // Checks rows in order and stops at the first failure with a tip naming the goods number:
        // service type, return method, return quantity, description length, then platform-specific
        // checks; afterwards it checks the shared address and contact fields and the bank card
        // fields.
        if (this.getEntryCount() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("商品信息为空，请退出后重新选择商品。", "MalAfterSalePlugin_3",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        String source = this.getPageCache().get(CACHE_SOURCE);
        IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
        Map<String, Boolean> judgeFacProductMap = getJudgeFacProductMap();
        for (int i = 0; i < this.getEntryCount(); i++) {
            // The return quantity is read as a BigDecimal and passed straight to
            // validateReturnqty.
            BigDecimal returnqty = (BigDecimal) this.getModel().getValue("returnqty", i);
            String customerexpect = (String) this.getModel().getValue("customerexpect", i);
            if (customerexpect == null) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}：服务类型不能为空。", "MalAfterSalePlugin_4",
                        "scm-mal-formplugin", new Object[0]), this.getModel().getValue("goodsnum", i)));
                return false;
            }
            String pickwaretype = (String) this.getModel().getValue("pickwaretype", i);
            if(pickwaretype == null){
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}：退回方式不能为空。", "MalAfterSalePlugin_27",
                        "scm-mal-formplugin", new Object[0]), this.getModel().getValue("goodsnum", i)));
                return false;
            }
            // The service type value is parsed as an integer for the ECPLATFORM_SUNING checks.
            int aftersaleType = Integer.parseInt(customerexpect);
            if(!validateReturnqty(returnqty, i)){
                return false;
            }
            String quetiondesc = (String) this.getModel().getValue("quetiondesc", i);
            // The description must be 10 to 128 characters; a 9-character text is rejected.
            if (quetiondesc == null || quetiondesc.length() < 10 || quetiondesc.length() > 128) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}：请输入问题描述 10-128字。", "MalAfterSalePlugin_5",
                        "scm-mal-formplugin", new Object[0]), this.getModel().getValue("goodsnum", i)));
                return false;
            }
            // JD-type rows are checked live against the platform for available quantity and the
            // allowed options.
            if (judgeSource(source)) {
                if (!validateJdSubmitInfo(afterSaleService, i)) return false;
            }
            if (source.equals(EcPlatformEnum.ECPLATFORM_SUNING.getVal())){
                if(!validateSnSubmitInfo(judgeFacProductMap, aftersaleType, i)) return false;
            }
        }
        // Address and contact checks run once for the page, not per row.
        if(! validateCommonData(source)){
            return false;
        }
        if(!validateEcCommonData(source)){
            return false;
        }
        return true;
    }

    /**
     * 已经存在可退数量和退货数量的关系，必要的两个
     * @param returnqty
     * @return
     */
    protected boolean validateReturnqty(BigDecimal returnqty,int i){
        // Rejects non-integral quantities: 2.5 differs from its int value 2, while 3.00 compares
        // equal to 3 because compareTo ignores scale.
        if(returnqty.compareTo(new BigDecimal(returnqty.intValue())) !=0){
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}：退货数量不为正整数，不允许提交。", "MalAfterSalePlugin_6", "scm-mal-formplugin", new Object[0]), this.getModel().getValue("goodsnum", i)));
            return false;
        }
        // The quantity must also be above zero and at most the row's returnable quantity; with
        // returnable 4, a return of 5 is rejected.
        if(returnqty.compareTo(BigDecimal.ZERO) <= 0 ||  returnqty.compareTo(CommonUtil.getBigDecimalPro(this.getModel().getValue("canreturnqty", i))) >0){
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}：数量为0或退货数量超过商品可退货数量，不允许提交。", "MalAfterSalePlugin_7", "scm-mal-formplugin", new Object[0]), this.getModel().getValue("goodsnum", i)));
            return false;
        }
        return true;
    }

    /**
     * Applies only to ECPLATFORM_SUNING when the cached order exists; the first order row's pay
     * type decides whether card number, bank and card holder name are required, checked in that
     * order.
     */
    protected boolean validateEcCommonData(String source) {
        String malOrderId = this.getPageCache().get(CACHE_MALORDERID);
        DynamicObjectCollection malOrderDynCol = queryMalOrderDyn(malOrderId);

        if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source) && StringUtils.isNotEmpty(malOrderId) && !malOrderDynCol.isEmpty()){
            //苏宁： 支付方式为货到付款现金时，银行卡号、银行和持卡人姓名为必填字段
            String malPayTypeNumber = malOrderDynCol.get(0).getString("malpaytype.number");
            // The mall pay type number is mapped to the platform's own pay type number before
            // comparing.
            String ecPayTypeNumber = PayTypeUtil.getNumber(malPayTypeNumber, source);
            if(CASH_ON_DELIVERY.equals(ecPayTypeNumber)){
                if(StringUtils.isEmpty((String)this.getModel().getValue("cardnumber"))){
                    this.getView().showTipNotification(ResManager.loadKDString("支付方式为货到付款现金时，银行卡号必填。", "MalAfterSalePlugin_8",
                            "scm-mal-formplugin", new Object[0]));
                    return false;
                }
                if(StringUtils.isEmpty((String)this.getModel().getValue("bank"))){
                    this.getView().showTipNotification(ResManager.loadKDString("支付方式为货到付款现金时，银行必填。", "MalAfterSalePlugin_9",
                            "scm-mal-formplugin", new Object[0]));
                    return false;
                }
                if(StringUtils.isEmpty((String)this.getModel().getValue("cardusername"))){
                    this.getView().showTipNotification(ResManager.loadKDString("支付方式为货到付款现金时，持卡人姓名必填。", "MalAfterSalePlugin_10",
                            "scm-mal-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * key 商品编号 ；value 着是否为工厂订货商品 true-示为工厂订货
     * @return
     */
    public Map<String, Boolean> getJudgeFacProductMap(){
        // For ECPLATFORM_SUNING the factory-product flags come from row 0's ecporderid; other
        // sources get an empty map, so validateSnSubmitInfo finds no flags.
        String source = this.getPageCache().get(CACHE_SOURCE);
        Map<String, Boolean> res;
        if(EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)) {
            res = MalPlaceOrderUtils.judgeFacProductByOrder((String)
                    this.getModel().getValue("ecporderid", 0));
        } else {
            res =  new HashMap<>();
        }
        return res;
    }

    public  boolean validateCommonData(String source) {
        // The stored division id must resolve to a record. Sources other than ECPLATFORM_SELF must
        // use the country held in CHINA, and a level below 2 is rejected. Detail address, customer
        // name and a valid landline or mobile number are required, while postcode and email are
        // checked only when not blank.
        DynamicObject admindivisionDyn = MalAddressUtil.getAdmindivisionById(String.valueOf(this.getModel().getValue("admindivisionfield")));
        if(null == admindivisionDyn) {
            //所在地区必填
            this.getView().showTipNotification(ResManager.loadKDString("请填写地址信息。", "MalAfterSalePlugin_11",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        //电商平台只支持中国地址
        if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) && CHINA != admindivisionDyn.getLong("country")){
            this.getView().showTipNotification(ResManager.loadKDString("电商暂只支持中国范围地址。", "MalAfterSalePlugin_12",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        //所在地区，等级最高为县（区）
        if(2 > admindivisionDyn.getInt("level")  ){
            this.getView().showTipNotification(ResManager.loadKDString("所在地区请至少完善到县级地址。", "MalAfterSalePlugin_13",
                    "scm-mal-formplugin", new Object[0]));
            return false;

        }
        //详细地址必填
        if(StringUtils.isBlank((String)this.getModel().getValue("detailaddress"))){
            this.getView().showTipNotification(ResManager.loadKDString("详细地址不能为空。", "MalAfterSalePlugin_14",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        //顾客姓名必填
        if(StringUtils.isBlank((String)this.getModel().getValue("cutomername"))){
            this.getView().showTipNotification(ResManager.loadKDString("顾客姓名不能为空。", "MalAfterSalePlugin_15",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        // The phone passes if either the landline check or the mobile number check accepts it.
        String phone = (String)this.getModel().getValue("customerphone");
        if(!ValidateMatchUtil.isTel(phone) && !StringUtils.isPhoneNumberValid(phone)){
            //电话必填且为手机号或固话
            this.getView().showTipNotification(ResManager.loadKDString("联系方式有误，请重新填写您的手机号码或固定电话。", "MalAfterSalePlugin_16",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        // String.valueOf turns the field value into text before the blank test.
        String postcode = String.valueOf(this.getModel().getValue("postcode"));
        if(StringUtils.isNotBlank(postcode)  && !ValidateMatchUtil.isPostcode(postcode)){
            //邮编填写时格式要正确
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的邮政编码。", "MalAfterSalePlugin_17",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        String email = String.valueOf(this.getModel().getValue("email"));
        if(StringUtils.isNotBlank(email) && !ValidateMatchUtil.isEmail(email)){
            //邮箱填写时格式要正确
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的邮箱。", "MalAfterSalePlugin_18",
                    "scm-mal-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * A missing factory-product flag counts as false, so the reason is required only for a RETURN
     * of goods marked as factory products.
     */
    public boolean validateSnSubmitInfo(Map<String, Boolean> judgeFacProductMap, int aftersaleType, int i) {
        String sku = (String) this.getModel().getValue("goodsnum", i);
        Boolean isFacProduct = judgeFacProductMap.get(sku);
        //退货商品是厂送商品时原因必填 必填
        if((AfterSaleServiceTypeEnum.RETURN.getVal() == aftersaleType) && isFacProduct!=null && isFacProduct){
            // The reason is read per row, although propertyChanged enables or clears it on all
            // rows together.
            String reason = (String) this.getModel().getValue("reason", i);
            if(StringUtils.isEmpty(reason)){
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("商品{0}为厂送商品，原因必须填写。",
                        "MalAfterSalePlugin_19", "scm-mal-formplugin", new Object[0]), sku));
                return false;
            }
        }
        //当选择“维修”时，服务时间必填
        if(AfterSaleServiceTypeEnum.REPAIR.getVal() == aftersaleType){
            // REPAIR requires a service time; the message box gives a title and a follow-up hint
            // rather than a short tip.
            String serviceTime = (String) this.getModel().getValue("servicetime", i);
            if(StringUtils.isEmpty(serviceTime)) {
                this.getView().showMessage(
                        ResManager.loadKDString("维修的服务时间必填。", "MalAfterSalePlugin_20",  "scm-mal-formplugin", new Object[0]),
                        ResManager.loadKDString("如果服务时间没有可选值，请拨打客户服务热线：4008-516-516，联系客服处理。" ,
                                "MalAfterSalePlugin_21",  "scm-mal-formplugin", new Object[0]),
                        MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

    public boolean validateJdSubmitInfo(IAfterSaleService afterSaleService, int i) {
        //校验可售后数量
        String sku = (String) this.getModel().getValue("goodsnum", i);
        // The JD child order id stored on this row, not row 0, is used for the live checks.
        String jdChildOrderId = (String) this.getModel().getValue("jdchildorderid", i);
        BigDecimal returnQty = (BigDecimal) this.getModel().getValue("returnqty", i);
        // The available number is fetched again at submit time, so it can be lower than the
        // returnable quantity shown when the page opened; available 2 and return 3 fail here.
        BigDecimal canReturnQty = afterSaleService.getAvailableNumberComp(jdChildOrderId, sku);
        if(returnQty.compareTo(canReturnQty)>0){
            String msg1 = ResManager.loadKDString("商品", "MalAfterSalePlugin_22",  "scm-mal-formplugin", new Object[0]);
            String msg2 = ResManager.loadKDString("可售后数量不足。", "MalAfterSalePlugin_23",  "scm-mal-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg1 + sku + msg2);
            return false;
        }

        // The chosen expectation must be one of the values the platform currently offers for this
        // order and sku.
        String customerexpect = (String) this.getModel().getValue("customerexpect", i);
        String goodsName = (String) this.getModel().getValue("goodsname", i);
        List<AfterSaleServiceTypeEnum> serviceTypeEnums = afterSaleService.getCustomerExpectComp(jdChildOrderId, sku);

        //校验客户期望是选值否在可选范围内
        boolean isExpectMatch = false;
        // The parsed value is compared with each offered enum value; one match is enough.
        for(AfterSaleServiceTypeEnum e:serviceTypeEnums){
            if(null != customerexpect && Integer.parseInt(customerexpect) == e.getVal() ){
                isExpectMatch = true;
            }
        }
        if (!isExpectMatch){
            this.getView().showTipNotification(MessageFormat.format(
                    ResManager.loadKDString("{0}不支持{1}。", "MalAfterSalePlugin_24",  "scm-mal-formplugin", new Object[0]), goodsName,
                    AfterSaleServiceTypeEnum.fromVal(Integer.parseInt(customerexpect)).getName()));
            return false;
        }
        // The pickup type is checked the same way against the platform's current component export
        // list.
        String componentExport = (String) this.getModel().getValue("pickwaretype", i);
        boolean isExportMatch = false;
        List<ComponentExportEnum> componentExportEnums = afterSaleService.getComponentExport(jdChildOrderId, sku);

        //校验取件方式是否匹配
        for(ComponentExportEnum e:componentExportEnums){
            if(null != componentExport && Integer.parseInt(componentExport) == e.getVal() ){
                isExportMatch = true;
            }
        }
        if (!isExportMatch){
            this.getView().showTipNotification(MessageFormat.format(
                    ResManager.loadKDString("{0}不支持{1}。", "MalAfterSalePlugin_24",  "scm-mal-formplugin", new Object[0]), goodsName,
                    ComponentExportEnum.fromVal(Integer.parseInt(componentExport)).getName()));
            return false;
        }
        return true;
    }

    /**
     * 分录行数
     *
     * @return
     */
    protected int getEntryCount() {
        // Counts rows in the card entry; every loop in this class over rows uses this count.
        return this.getModel().getEntryRowCount("entryentity");
    }

    /**
     * 客户期望联动
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For sources other than JD-type ones, changing customerexpect or pickwaretype on one row
        // copies the new value to every row, so all rows share the value that fillBill reads from
        // row 0.
        String source = this.getPageCache().get(CACHE_SOURCE);
        String fieldName = e.getProperty().getName();

        if((StringUtils.equals("customerexpect", fieldName)  || StringUtils.equals("pickwaretype", fieldName))&& !judgeSource(source)){
            for(int i  = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                this.getModel().setValue(fieldName, e.getChangeSet()[0].getNewValue(), i);
            }
        }

        // ECPLATFORM_SUNING: RETURN enables reason on all rows and any other value clears and
        // locks it; REPAIR enables servicetime in the same way.
        if (StringUtils.equals("customerexpect", fieldName) && EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)) {
            // The combo value is stored as text and parsed as an integer here.
            int customerexpectVal =  Integer.parseInt((String)e.getChangeSet()[0].getNewValue());
            if(AfterSaleServiceTypeEnum.RETURN.getVal() == customerexpectVal){
                unlockField("reason");
            }else{
                clearAndLockField("reason");
            }
            if (AfterSaleServiceTypeEnum.REPAIR.getVal() == customerexpectVal){
                unlockField("servicetime");
            }else{
                clearAndLockField("servicetime");
            }
        }
    }

    /**
     * Enables the field on every row; the values entered are kept.
     */
    protected void unlockField(String fieldname) {
        int count = this.getEntryCount();
        for (int i = 0; i < count; i++) {
            this.getView().setEnable(Boolean.TRUE, i, new String[] { fieldname });
        }
    }

    /**
     * 清空并锁定字段
     *
     * @param fieldName
     */
    public void clearAndLockField(String fieldName) {
        // Clears the field to "" before disabling it on every row, so no stale reason or service
        // time is submitted.
        int count = this.getEntryCount();
        for (int i = 0; i < count; i++) {
            this.getModel().setValue(fieldName ,"", i);
            this.getView().setEnable(Boolean.FALSE, i, new String[] { fieldName });
        }
    }
    /**
     * 服务类型联动下拉框
     *
     * @param cellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Reloads the page-level customerexpect and pickwaretype combos for the clicked row. A
        // click on the row already cached in CACHE_CURROW, a ECPLATFORM_SELF source or a missing
        // service does nothing.
        int rowIndex = cellClickEvent.getRow();
        //防止同一个商品重复点击
        String curRow = this.getPageCache().get(CACHE_CURROW);
        // All four row values are read up front; which ones are used depends on the source branch
        // below.
        String jdChildOrderId = (String)this.getModel().getValue("jdchildorderid",rowIndex);
        String sku = (String)this.getModel().getValue("goodsnum",rowIndex);
        String ecOrderId = (String)this.getModel().getValue("ecorderid",rowIndex);
        String ecPOrderId = (String)this.getModel().getValue("ecporderid",rowIndex);
        String source = this.getPageCache().get(CACHE_SOURCE);
        IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
        if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) && null != afterSaleService &&!String.valueOf(rowIndex).equals(curRow)){
            List<AfterSaleServiceTypeEnum> afterSaleServiceTypeEnums;
            List<ComponentExportEnum> componentExportEnums;
            // JD-type sources query by JD child order id and sku only.
            if(judgeSource(source)){
                afterSaleServiceTypeEnums = afterSaleService.getCustomerExpectComp(jdChildOrderId,sku);
                componentExportEnums = afterSaleService.getComponentExport(jdChildOrderId,sku);
            }else if(EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source)) {
                // ECPLATFORM_ZKH queries expectations without address segments but takes pickup
                // types by the JD child order id.
                afterSaleServiceTypeEnums = afterSaleService.getCustomerExpectComp(ecOrderId,sku,ecPOrderId,null,null);
                componentExportEnums = afterSaleService.getComponentExport(jdChildOrderId,sku);
            } else {
                // Other sources need at least three address segments; otherwise a KDBizException
                // asks the user to fix the address.
                String[] ecAdrLongnumberStrs = getAddrLongnumberStrs();
                if(ecAdrLongnumberStrs.length > 2) {
                    afterSaleServiceTypeEnums = afterSaleService.getCustomerExpectComp(ecOrderId,sku,ecPOrderId,ecAdrLongnumberStrs[1],ecAdrLongnumberStrs[2]);
                    componentExportEnums = afterSaleService.getComponentExport(ecOrderId,sku);
                } else {
                    throw new KDBizException(ResManager.loadKDString("请正确维护地址信息。", "MalAfterSalePlugin_25",
                            "scm-mal-formplugin", new Object[0]));
                }
            }

            // An empty expectation list means the sku cannot be returned, reported as a
            // KDBizException naming the sku.
            if(afterSaleServiceTypeEnums.size() == 0){
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString("商品{0}暂不支持申请售后。", "MalAfterSalePlugin_26",  "scm-mal-formplugin", new Object[0]), sku));
            }

            // The combos are shared by all rows, so they now show the options of the clicked row.
            initCustomerExpectComboEdit(afterSaleServiceTypeEnums,source);
            //针对数据的回显 苏宁的退货方式默认是上门取件。
            // 初始化取货方式
            initPickwareTypeComboEdit(componentExportEnums, source);
            // Caching the row index lets a repeated click on the same row skip the platform
            // queries.
            this.getPageCache().put(CACHE_CURROW, String.valueOf(rowIndex) );
            this.getView().updateView();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * True only for ECPLATFORM_JD and ECPLATFORM_JDPRO; these sources use JD child order ids and
     * JD-specific defaults and checks throughout.
     */
    private boolean judgeSource(String source){
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source);
    }
    /**
     * Releases the locks granted in afterCreateNewData when the page closes; if creation failed or
     * no ids were passed, no set was cached and nothing is released.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        String successMutexIdSetStr = this.getPageCache().get("successMutexIdSet");
        if(StringUtils.isNotEmpty(successMutexIdSetStr)){
            // The cached string is the JSON array written in afterCreateNewData.
            JSONArray successMutexIdSet = JSONArray.parseArray(successMutexIdSetStr);
            if(successMutexIdSet.size() > 0){
                // The "billid" cache entry is removed before the locks are released.
                this.getPageCache().remove("billid");
                // Only the ids that were granted are released, under the same entity id and
                // "returnreq" key used to request them.
                Set<String> mutexIdSet = new HashSet<>(successMutexIdSet.toJavaList(String.class));
                MutexUtil.batchRelease(mutexIdSet,this.getView().getEntityId(),"returnreq");
            }
        }
    }
}
