/*
 * Drives a shopping-cart form that can show three lists in the same card entry: the current user's
 * cart rows from mal_shopcartbill, a purchase scheme from mal_purscheme, or the often-buy list,
 * which is read through showPurSchemeInCart like a scheme. Every load re-evaluates each goods item
 * through MalGoods.batchInstance, then writes all rows in one TableValueSetter batch with stock,
 * status, price-change and compare-price text. Page cache entries carry the state between events:
 * cache_isscheme ("0" cart, "1" often-buy, "2" scheme), cache_schemeid, myoften, the address ids
 * and the selection flags, and refresh() reads them to rebuild whichever list is active. Checkout
 * is validated in beforeDoOperation and the place-order form is opened in afterDoOperation, while
 * modal forms report back through closedCallBack and confirmations through confirmCallBack.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.ecadmit.MalEcAdmit;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.formplugin.util.MalShopCartUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * Besides the standard form events, the plugin receives row clicks and hyperlink clicks from the
 * cart card entry; registerListener attaches both.
 */
public class MalNewShopCartPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(MalNewShopCartPlugin.class);

    /**
     * Keys of the cart entry and of its fields in the form model; setVsShopCart and
     * setVsSchemeCart write rows through these keys, and the checkout and detail-page code reads
     * them back.
     */
    private static final String CART_GOODS = "cart_goods";
    private static final String CART_ENTRYENTITY = "cart_entryentity";
    private static final String CART_QTY = "cart_qty";
    private static final String CART_PRICE = "cart_price";
    private static final String CART_AMOUNT = "cart_amount";
    private static final String CART_NUMBER = "cart_number";
    private static final String CART_GOODSOURCE = "cart_goodsource";
    /**
     * Keys of the two tab panels (cart and often-buy) and of the per-row group select and unselect
     * buttons; all four are registered for clicks, the tabs reaching beforeClick and the group
     * buttons reaching click.
     */
    private static final String FLEX_MYCARTFLE1 = "mycartfle1";
    private static final String FLEX_OFTENBUYFLEX = "oftenbuyflex";
    private static final String SELECTGROUPBTN = "groupselectallbtn";
    private static final String UNSELECTGROUPBTN = "groupunselectallbtn";
    /**
     * Used both as the form id of the save-scheme dialog and as the action id of its close
     * callback, which closedCallBack matches to save the selected rows into a scheme.
     */
    private static final String MAL_SAVEPURSCHEME = "mal_savepurscheme";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same entry is cast to EntryGrid here to attach listeners and to CardEntry elsewhere
        // to control per-row child visibility.
        EntryGrid grid = this.getView().getControl(CART_ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        this.addClickListeners(FLEX_MYCARTFLE1,FLEX_OFTENBUYFLEX,SELECTGROUPBTN,UNSELECTGROUPBTN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                "scm-mal-formplugin",new Object[0])});
        this.getModel().setValue("mycart1", ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                "scm-mal-formplugin",new Object[0]));
        this.getModel().setValue("myoften", ResManager.loadKDString("我的常买","MalNewShopCartPlugin_1",
                "scm-mal-formplugin",new Object[0]));
        // cartcheckall marks the plain cart as the active list; fromCart is passed on to the
        // place-order form in open() and is switched to "false" when a scheme or the often-buy
        // list is shown.
        this.getPageCache().put("cartcheckall", "true");
        this.getPageCache().put("fromCart", "true");
        // Order matters: initAddress must cache the "address" region id before
        // allotInitDynamicData prices the goods with it, and showInShopCenter runs last so it can
        // replace the cart rows with an often-buy or scheme list.
        this.initCurrency();
        this.initAddress();
        this.allotInitDynamicData();
        this.createPurSchemeLabels();
        this.showInShopCenter();
    }

    /**
     * 显示币别
     */
    private void initCurrency(){
        // The currency is set only when a default exists; setVsShopCart later reads this
        // currency's priceprecision to round the price-change text.
        String defaultCurrency = MalOrderUtil.getDefaultCurrency();
        if (StringUtils.isNotBlank(defaultCurrency)) {
            this.getModel().setValue("currency", defaultCurrency);
        }
    }

    /**
     * 在商城中心点击查看方案后的打开方式，查看常购或采购方案
     */
    private void showInShopCenter() {
        // Custom parameters come from the caller that opened the form; srcname "oftenbuy" or
        // "purscheme" switches to that list, and any other value leaves the plain cart loaded by
        // afterCreateNewData.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object srcname = customParams.get("srcname");
        IFormView view = this.getView();
        if ("oftenbuy".equals(srcname)) {
            // 查看常购
            view.setVisible(Boolean.FALSE, "searchcontainer","flexpanelap6","searchpanel","header_flex");
            this.showOftenBuy();
            this.getPageCache().put("cache_isscheme", "1");
            this.getPageCache().put("fromCart", "false");
        } else if ("purscheme".equals(srcname)) {
            // String.valueOf turns the parameter into text before the checks below; a caller
            // passing the literal "NULL" gets an emptied entry and nothing more.
            String purschemeid = String.valueOf(customParams.get("purschemeid"));
            view.setVisible(Boolean.FALSE, "searchcontainer","flexpanelap6","searchpanel","header_flex");
            if ("NULL".equals(purschemeid)) {
                this.getModel().deleteEntryData(CART_ENTRYENTITY);
                return;
            }
            if (null != purschemeid) {
                // 查看采购方案
                this.getPageCache().put("oftencheckall", purschemeid);
                this.getPageCache().put("cartcheckall", null);
                this.getPageCache().put("cache_isscheme", "2");
                this.showPurSchemeInCart(purschemeid);
                this.getPageCache().put("fromCart", "false");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the card mode, ladder-price links, group headers and
        // protocol panels are reapplied to whatever rows are now in the entry.
        this.setCardMode();
        this.setEnableLadprice();
        this.refreshGroupView();
        this.refreshProtocol();
    }

    /**
     * 刷新协议界面展示
     */
    private void refreshProtocol() {
        // Row index i in the data collection is used as the card row index, so a row's protocol
        // panels are shown only when its cart_protocol text is non-empty.
        DynamicObjectCollection entryCols =
                (DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        for (int i = 0; i < entryCols.size(); i++) {
            DynamicObject row = entryCols.get(i);
            cardEntry.setChildVisible(!StringUtils.isEmpty(row.getString("cart_protocol")),
                    i,"protocolpanelap11","protocolinfopanelap11");
        }
    }

    private void setCardMode(){
        // Sends a raw client action "u" carrying the entry key and cardmode 1 through the client
        // view proxy; it goes to the client with the response rather than changing the model.
        Map<String, Object> data = new HashMap<>(2);
        data.put("k", CART_ENTRYENTITY);
        data.put("cardmode", 1);
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class );
        proxy.addAction("u", data);
    }

    /**
     * Rows arrive already ordered by group value, so only the first row of each run of equal
     * groupvalue keeps its group header; for values [X, X, Y, Y] rows 1 and 3 are hidden, and row
     * 0 is never hidden.
     */
    private void refreshGroupView(){
        // Every row's group buttons are reset to the select state before headers are decided,
        // including when the entry turns out empty.
        doShowGroupSelectBtn(false);

        DynamicObjectCollection shopCartDynList = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        if(shopCartDynList.isEmpty()){
            return;
        }
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        String groupKey = (String) this.getModel().getValue("groupkey");
        // groupkey holds field names joined by "_"; with two or more parts grouping is on, the
        // first part being the group value field and the second the group name field, while a
        // single part turns grouping off.
        String[] groupFields = groupKey.split("_");
        if(groupFields.length > 1){
            String firstGroupValue = shopCartDynList.get(0).getString("groupvalue");
            for (int i = 1; i < shopCartDynList.size(); i++) {
                DynamicObject shopCartDyn = shopCartDynList.get(i);
                String groupValue = shopCartDyn.getString("groupvalue");
                if (StringUtils.equals(firstGroupValue,groupValue)) {
                    cardEntry.setChildVisible(Boolean.FALSE,i,"grouppanel");
                } else {
                    firstGroupValue = groupValue;
                }
            }
        } else {
            // Row index -1 applies the visibility to the group panel of every row at once.
            cardEntry.setChildVisible(false,-1,"grouppanel");
        }
    }

    /**
     * Shows the ladder-price link only on self-operated goods that actually have ladder prices for
     * the current organization; seq is 1-based, so seq - 1 gives the card row index.
     */
    private void setEnableLadprice() {

        DynamicObjectCollection entrys =
                (DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(CART_ENTRYENTITY);
        // Boolean.parseBoolean treats anything other than "true" (ignoring case), null included,
        // as switched off, which hides the link on every row and skips the ladder-price lookup.
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        List<Long> goodsIdSet = new ArrayList<>(1024);
        if(!Boolean.parseBoolean(param)){
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false,row.getInt("seq")-1,"viewladderprice");
            }
            return;
        }
        //设置是否启用阶梯价
        for (DynamicObject row : entrys) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString("cart_goodsource"))) {
                goodsIdSet.add(row.getLong(CART_GOODS));
            }
        }
        // One batch lookup for all self-operated goods in the entry; goods with no ladder prices
        // are absent from the returned map, which the null check below relies on.
        Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIdSet, this.getOrgId());
        for (DynamicObject row : entrys) {
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString("cart_goodsource"))){
                if(null != goodsMap.get(row.getLong(CART_GOODS))){
                    cardEntry.setChildVisible(true,row.getInt("seq")-1,"viewladderprice");
                } else {
                    cardEntry.setChildVisible(false,row.getInt("seq")-1,"viewladderprice");
                }
            } else {
                cardEntry.setChildVisible(false,row.getInt("seq")-1,"viewladderprice");
            }
        }
    }

    /**
     * 初始化地址
     */
    private void initAddress() {
        // Runs only while no receipt id is cached, so refresh() keeps an address the user picked
        // in the receipt list instead of resetting to the default.
        if (null == this.getPageCache().get("staddress")) {
            Long header_org = (Long) this.getModel().getValue("header_org_id");
            MalReceipt defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class)
                    .getDefaultReceiptByOrg(header_org);
            // A receipt id of 0 means the organization has no default address; the error is shown
            // and nothing is cached, so pricing later reads a null region id from the cache.
            if (0L == defaultReceipt.getReceiptId()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请维护默认收货地址。",
                        "MalNewShopCartPlugin_2", "scm-mal-formplugin",
                        new Object[0]));
                return;
            }
            Label labeurge = (Label) this.getView().getControl("labeurge");
            String msg = ResManager.loadKDString("配送至：",
                    "MalNewShopCartPlugin_3", "scm-mal-formplugin", new Object[0]);
            labeurge.setText(msg + defaultReceipt.getMapAddress());
            // "address" holds the administrative-division id used to price goods by region, while
            // "staddress" holds the receipt id handed to the place-order form.
            this.getPageCache().put("address", String.valueOf(defaultReceipt.getAdmindivisionId()));
            this.getPageCache().put("staddress", String.valueOf(defaultReceipt.getReceiptId()));
        }
    }

    /**
     * 重新请求比价、权价、初始化商品相关动态属性信息
     */
    private void allotInitDynamicData() {
        // Rebuilds the plain cart: each stored row is re-priced for its quantity, the cached
        // region and the current organization, so the entry shows live prices, stock and compare
        // results instead of the values stored at add time.
        DynamicObjectCollection shopCartDyns = queryShopCartDyns();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(shopCartDyns.size());
        String admindivisionId = this.getPageCache().get("address");
        for (DynamicObject shopCartDyn : shopCartDyns) {
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(shopCartDyn.getLong("goods.id"),
                    shopCartDyn.getString("goodsource"), shopCartDyn.getBigDecimal("qty"), admindivisionId, getOrgId());
            // A compare id of 0 is set on every parameter; the same is done for checkout and for
            // the compare-detail link.
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);
        }
        // The returned map is keyed by goods id; rows whose goods is absent from it are dropped by
        // showEntryList, so the entry can hold fewer rows than the query returned.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,true,false);
        // With an empty cart no rows are written and the totals are not recalculated.
        if (shopCartDyns.size() > 0) {
            this.showEntryList(shopCartDyns,malGoodsMap);
            MalShopCartUtil.setDefualAcountValue(this.getView());
        }
        // 打开购物车显示分组
        this.getView().setVisible(true,"groupkey");
    }

    /**
     * Builds the select list, sort order and filter from the current form values, so a change of
     * groupkey, orderby or organization changes what this returns.
     */
    private DynamicObjectCollection queryShopCartDyns() {
        String selectFields = getSelectFields();
        String orderBy = getOrderBy();
        QFilter qFilter = queryShopCartDynFilter();
        log.info("orderBy:" + orderBy + System.lineSeparator() + "selectFields:" + selectFields);
        return QueryServiceHelper.query("mal_shopcartbill", selectFields, new QFilter[]{qFilter}, orderBy);
    }

    private String getSelectFields(){
        // When grouping is on, all group field names are appended, e.g. groupkey "f1_f2" adds
        // ",f1,f2", so each row carries the values that handleGroup and setVsShopCart read by
        // name.
        String selectFields =
                "id,goods.id,goods.source,goods.thumbnail,goods.number,remark,goods.name,goods.model,goodsdesc,stockqty,taxprice"
                        + ",qty,goods.unit.id,taxamount,goodsource,supplier.id,supplier.number supplier,org,billdate,supplier.name";
        String group = (String) this.getModel().getValue("groupkey");
        String[] groupFields = group.split("_");
        if(groupFields.length > 1){
            selectFields +=  "," + StringUtils.join(groupFields,",");
        }
        return selectFields;
    }

    /**
     * The first group field always sorts first so groups come out contiguous; the orderby field is
     * appended after it, e.g. groupkey "f1_f2" with orderby ",billdate desc" gives "f1,billdate
     * desc".
     */
    private String getOrderBy(){
        String group = (String) this.getModel().getValue("groupkey");
        String[] groupFields = group.split("_");
        // 分组字段为购物车排序第一排序字段
        String orderBy = "";
        if(groupFields.length > 1){
            orderBy = groupFields[0];
        }

        String orderByFromCart = (String) this.getModel().getValue("orderby");
        if(StringUtils.isNotBlank(orderByFromCart)){
            String[] splits = orderByFromCart.split(",");
            List<String> splitList = new ArrayList<>(Arrays.asList(splits));
            // Blank parts are removed so leading, doubled or trailing commas in orderby never
            // produce an empty sort term.
            splitList.removeIf(str -> StringUtils.isBlank(str));
            splits = splitList.toArray(new String[0]);

            if(!StringUtils.isBlank(orderBy)){
                orderBy += "," + StringUtils.join(splits,",");
            } else {
                orderBy = StringUtils.join(splits,",");
            }
        }
        return orderBy;
    }

    /**
     * Restricts the cart to the current user's rows that still reference a goods number and belong
     * either to no organization (org 0) or to the organization getOrgId returns.
     */
    private QFilter queryShopCartDynFilter() {
        QFilter qFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("goods.number", "is not null", null));
        // 商品属于当前用户录入、无组织或当前组织
        QFilter orgFilter = new QFilter("org", "=", 0L);
        long currentOrgId = getOrgId();
        // or() is applied to orgFilter itself, so the two org conditions are grouped before being
        // ANDed onto the user filter.
        orgFilter.or(new QFilter("org", "=", currentOrgId));
        qFilter.and(orgFilter);

        return qFilter;
    }

    /**
     * The request organization is the fallback; a chosen purchasing organization in header_org
     * overrides it, so pricing and filtering follow the header field.
     */
    private long getOrgId() {
        long orgId = RequestContext.get().getOrgId();
        // 如果采购组织信息不为空，以采购组织为准
        if (this.getModel().getValue("header_org") != null) {
            DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue("header_org");
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }


    /**
     * 显示购物车信息
     * @param shopcartDynList 根据人员查出来的购物车
     * @param malGoodsMap 新初始化的购物车动态数据
     */
    private void showEntryList(List<DynamicObject> shopcartDynList,Map<Long, MalGoods> malGoodsMap) {
        // index counts only rows whose goods was initialized, so the setter's row indexes stay
        // contiguous (0, 1, 2 …) even when goods in between are skipped.
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();

        // Reordering happens before any row is written, so the entry shows groups in order with
        // unavailable goods pushed to the end of each group.
        shopcartDynList = handleGroup(shopcartDynList, malGoodsMap, selfInventoryUnlimited);

        int index = 0;
        for (int i = 0; i < shopcartDynList.size(); i++) {
            DynamicObject shopcartDyn = shopcartDynList.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null) {
                setVsShopCart(malGoods, shopcartDyn, index, vs, selfInventoryUnlimited);
                index++;
            }
        }
        // The whole batch is created between beginInit and endInit and the entry is then repainted
        // in one updateView call.
        model.beginInit();
        model.batchCreateNewEntryRow(CART_ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView("cart_entryentity");
    }


    /**
     * Buckets rows by the first group field in first-seen order, then inside each bucket moves
     * taken-down rows, then out-of-stock rows, then unsaleable rows to the end, keeping relative
     * order; e.g. A (normal), B (no stock), C (down) becomes A, C, B. Buckets whose key is empty
     * or "0" are appended after all keyed buckets.
     */
    private LinkedList<DynamicObject> handleGroup(List<DynamicObject> shopcartDynList, Map<Long, MalGoods> malGoodsMap
            ,boolean selfInventoryUnlimited) {
        Map<String, Set<Long>> differentColMap = getDifferentColMap(shopcartDynList, malGoodsMap, selfInventoryUnlimited);
        Set<Long> downGoodsIds = differentColMap.get("down");
        Set<Long> noStockGoodsIds = differentColMap.get("nostock");
        Set<Long> noSoldGoodsIds = differentColMap.get("nosold");

        // 按分组字段（第一个字段）为key，购物车数据集合做为value的Map
        Map<Object, LinkedList<DynamicObject>> groupToShopcartDynListMap = new LinkedHashMap<>();
        String group = (String) this.getModel().getValue("groupkey");
        String[] groupFields = group.split("_");
        if (groupFields.length > 1) {
            // 分组
            for (DynamicObject shopcartDyn : shopcartDynList) {
                Object groupValue = shopcartDyn.get(groupFields[0]);
                // getOrDefault plus put keeps one list per group value; the LinkedHashMap keeps
                // groups in the order the sorted query first produced them.
                LinkedList<DynamicObject> groupToShopcartDynList = groupToShopcartDynListMap.getOrDefault(groupValue, new LinkedList<>());
                groupToShopcartDynList.add(shopcartDyn);
                groupToShopcartDynListMap.put(groupValue, groupToShopcartDynList);
            }
        } else {
            // Without grouping there is a single bucket; whichever branch at the end collects it,
            // the returned order is the same.
            groupToShopcartDynListMap.put(" ", new LinkedList<>(shopcartDynList));
        }

        // 有分组值的购物车数据
        LinkedList<DynamicObject> groupSortShopCartDynList = new LinkedList<>();
        // 未分组的购物车排在最后
        List<DynamicObject> notGroupSortCartDynList = new ArrayList<>(shopcartDynList.size());
        for (Map.Entry<Object, LinkedList<DynamicObject>> groupShopCartListEntry : groupToShopcartDynListMap.entrySet()) {
            // 组内先按【正常展示-已下架-无货-不可售】排序
            List<DynamicObject> downGoodsShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            List<DynamicObject> noStockShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            List<DynamicObject> noSoldShopCartList = new ArrayList<>(groupShopCartListEntry.getValue().size());
            for (DynamicObject shopCartDyn : groupShopCartListEntry.getValue()) {
                // getDifferentColMap places each goods id in at most one set, so every row is
                // moved at most once by the three passes below.
                if (downGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    downGoodsShopCartList.add(shopCartDyn);
                }
                if (noStockGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    noStockShopCartList.add(shopCartDyn);
                }
                if (noSoldGoodsIds.contains(shopCartDyn.getLong("goods.id"))) {
                    noSoldShopCartList.add(shopCartDyn);
                }
            }
            // 已下架
            groupShopCartListEntry.getValue().removeAll(downGoodsShopCartList);
            for (DynamicObject shopCartDyn : downGoodsShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }
            // 无货
            groupShopCartListEntry.getValue().removeAll(noStockShopCartList);
            for (DynamicObject shopCartDyn : noStockShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }
            // 不可售
            groupShopCartListEntry.getValue().removeAll(noSoldShopCartList);
            for (DynamicObject shopCartDyn : noSoldShopCartList) {
                groupShopCartListEntry.getValue().addLast(shopCartDyn);
            }
            // Rows with no group value, or with 0 as the value of an unset reference, are gathered
            // separately and placed after every real group.
            if(ObjectUtils.isEmpty(groupShopCartListEntry.getKey()) || groupShopCartListEntry.getKey().toString().equals("0")){
                notGroupSortCartDynList.addAll(groupShopCartListEntry.getValue());
            }else {
                groupSortShopCartDynList.addAll(groupShopCartListEntry.getValue());
            }
        }
        groupSortShopCartDynList.addAll(notGroupSortCartDynList);
        return groupSortShopCartDynList;
    }

    /**
     * 获取异常列的商品
     * @param shopcartDynList 购物车信息
     * @param malGoodsMap 购物车加载出的商品数据
     * @param selfInventoryUnlimited 自营库存是否不限制
     * @return 下架、无货、不可售的商品id集合
     */
    private Map<String,Set<Long>> getDifferentColMap(List<DynamicObject> shopcartDynList, Map<Long, MalGoods> malGoodsMap
            ,boolean selfInventoryUnlimited){
        // 下架商品id集合
        Set<Long> downGoodsIds = new HashSet<>(16);
        // 无货商品id集合
        Set<Long> noStockGoodsIds = new HashSet<>(16);
        // 不可售商品id集合
        Set<Long> noSoldGoodsIds = new HashSet<>(16);

        for (int i = 0; i < shopcartDynList.size(); i++) {
            DynamicObject shopcartDyn = shopcartDynList.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null) {
                // Stock is judged by comparing localized text, so this must use the same resource
                // key as getStockDesc or no self-operated goods would count as out of stock.
                String desc = ResManager.loadKDString("库存不足","MalNewShopCartPlugin_39",
                        "scm-mal-formplugin",new Object[0]);
                String stockDesc = getStockDesc(malGoods, selfInventoryUnlimited);
                String goodsource = shopcartDyn.getString("goods.source");
                if (!malGoods.validateOrgSaleable(getOrgId())) {
                    noSoldGoodsIds.add(goodsId);
                } else if (!malGoods.validateMallStatus()) {
                    downGoodsIds.add(goodsId);
                } else if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                        || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
                    noStockGoodsIds.add(goodsId);
                }
            }
        }
        // The three keys "nostock", "down" and "nosold" are read back by handleGroup,
        // showPurScheme and underStock.
        Map<String,Set<Long>> returnMap = new HashMap<>(16);
        returnMap.put("nostock",noStockGoodsIds);
        returnMap.put("down",downGoodsIds);
        returnMap.put("nosold",noSoldGoodsIds);
        return returnMap;
    }


    /**
     * Fills row i of the setter for one cart row; cart_pk holds the mal_shopcartbill id, while
     * cart_goods and goods_id hold the product id from the initialized goods.
     */
    private void setVsShopCart(MalGoods malGoods, DynamicObject shopcartDyn, int i, TableValueSetter vs,
                               boolean selfInventoryUnlimited){
        String group = (String) this.getModel().getValue("groupkey");
        String[] groupFields = group.split("_");
        // Group value and name come from the first two groupkey fields, which getSelectFields
        // added to the query.
        if(group.split("_").length>1){
            vs.set("groupvalue", shopcartDyn.get(groupFields[0]), i);
            vs.set("groupname", shopcartDyn.get(groupFields[1]), i);
        }
        BigDecimal shopcartPrice = shopcartDyn.getBigDecimal("taxprice");
        Long goodsId = shopcartDyn.getLong("goods.id");
        // 基础信息
        vs.set("cart_pk", shopcartDyn.get("id"), i);
        vs.set(CART_GOODS, Long.parseLong(malGoods.getProductId()), i);
        // goods_id同样记录商品id
        vs.set("goods_id", Long.parseLong(malGoods.getProductId()), i);
        vs.set(CART_NUMBER, malGoods.getNumber(), i);

        // 价格信息
        if (BigDecimal.ZERO.compareTo(malGoods.getPriceChange()) != 0) {
            DynamicObject currobj = (DynamicObject) this.getModel().getDataEntity(true).get("currency");
            if (malGoods.priceChange(shopcartPrice).compareTo(BigDecimal.ZERO) < 0) {
                BigDecimal reducePrice = malGoods.getPriceChange().setScale(currobj.getInt("priceprecision"),
                        BigDecimal.ROUND_HALF_UP).abs();
                String str = ResManager.loadKDString("比加入时降￥",
                        "MalNewShopCartPlugin_5", "scm-mal-formplugin", new Object[0]);
                vs.set("cart_pricedesc", str + reducePrice, i);
            }
            if (malGoods.priceChange(shopcartPrice).compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal risePrice = malGoods.getPriceChange().setScale(currobj.getInt("priceprecision"),
                        BigDecimal.ROUND_HALF_UP);
                String str = ResManager.loadKDString("比加入时涨￥",
                        "MalNewShopCartPlugin_4", "scm-mal-formplugin", new Object[0]);
                vs.set("cart_pricedesc", str + risePrice, i);
            }
        }
        // The shown price is the current tax price; the taxprice stored with the cart row serves
        // only for the change comparison above.
        vs.set("cart_price", malGoods.getTaxPrice(), i);

        // 辅助数据项
        // 库存
        fillGoodsStockQty(malGoods, selfInventoryUnlimited, vs, i);
        vs.set("cart_taxrate", malGoods.getTaxrateId(), i);
        vs.set("cart_protocol", malGoods.getProtocolBillno(), i);
        vs.set("cart_desc", malGoods.getModel(), i);
        vs.set("cart_pic", malGoods.getThumbnail(), i);
        vs.set("cart_name", malGoods.getName(), i);
        vs.set(CART_QTY, shopcartDyn.getBigDecimal("qty"), i);
        vs.set("cart_unit", malGoods.getProductUnitID(), i);
        vs.set("unit", malGoods.getProductUnitID(), i);
        vs.set("cart_leadtime", malGoods.getLeadtime(), i);
        // Amount uses the stored quantity and the current price, e.g. 3 × 12.50 gives 37.50.
        vs.set(CART_AMOUNT, shopcartDyn.getBigDecimal("qty").multiply(malGoods.getTaxPrice()), i);
        vs.set(CART_GOODSOURCE, shopcartDyn.get("goodsource"), i);
        vs.set("cart_supplier", shopcartDyn.get("supplier.id"), i);
        // 最小起订量
        vs.set("cart_minorderqty", malGoods.getMinOrderQty(), i);

        // The row is marked lowest price when any compare record for this goods id has result "1";
        // goods without compare records are marked as not compared.
        if (null != malGoods.getComparePrices() && malGoods.getComparePrices().size() != 0) {
            List<ComparePriceInfo> comparePrices = malGoods.getComparePrices();
            boolean isLowPrice = false;
            for (ComparePriceInfo priceInfo : comparePrices) {
                if (priceInfo.getGoodsId().equals(goodsId) && priceInfo.getCompareResult().equals("1")) {
                    isLowPrice = true;
                }
            }
            if (isLowPrice) {
                vs.set("cart_compareresult", ResManager.loadKDString("最低价",
                        "MalNewShopCartPlugin_33", "scm-mal-formplugin", new Object[0]), i);
            } else {
                vs.set("cart_compareresult", ResManager.loadKDString("非最低价",
                        "MalNewShopCartPlugin_34", "scm-mal-formplugin", new Object[0]), i);
            }
        } else {
            vs.set("cart_compareresult", ResManager.loadKDString("未比价",
                    "MalNewShopCartPlugin_32", "scm-mal-formplugin", new Object[0]), i);
        }

        // 状态
        setGoodsStatus(malGoods, vs, i);
    }

    /**
     * Same priority as getDifferentColMap: unsaleable, then taken down, then out of stock; each
     * case sets cart_goodsstatus to 1 with its own label, and the first match returns so only one
     * label is written.
     */
    private void setGoodsStatus( MalGoods malGoods,TableValueSetter vs,int i) {
        if (!malGoods.validateOrgSaleable(getOrgId())) {
            // 不可售
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("不可售",
                    "MalNewShopCartPlugin_45", "scm-mal-formplugin", new Object[0]), i);
            return;
        }
        if (!malGoods.validateMallStatus()) {
            // 已下架
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("已下架",
                    "MalNewShopCartPlugin_44","scm-mal-formplugin", new Object[0]), i);
            return;
        }
        String goodsource = malGoods.getProductSource();
        String stockDesc = ResManager.loadKDString("库存不足","MalNewShopCartPlugin_39",
                "scm-mal-formplugin",new Object[0]);
        // Reads the stock text that fillGoodsStockQty already placed in this row of the setter.
        String desc = String.valueOf(vs.get("cart_stock_qty",i));
        if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
            // 无货
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("无货",
                    "MalNewShopCartPlugin_43", "scm-mal-formplugin", new Object[0]), i);
        }
    }

    /**
     * Writes the stock text into the row and, for self-operated goods whose text is the low-stock
     * text, also flags cart_isinventorylimited as "1".
     */
    private void fillGoodsStockQty(MalGoods malGoods, boolean selfInventoryUnlimited,TableValueSetter vs,int i) {
        String stockDesc = getStockDesc(malGoods,selfInventoryUnlimited);

        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            String desc = ResManager.loadKDString("库存不足","MalNewShopCartPlugin_39",
                    "scm-mal-formplugin",new Object[0]);
            if(desc.equals(stockDesc)) {
                vs.set("cart_isinventorylimited", "1", i);
            }
        }
        vs.set("cart_stock_qty", stockDesc, i);
    }

    /**
     * Turns the goods' stock value into display text: for self-operated goods an empty value reads
     * as sufficient, a value at or below zero reads as sufficient when inventory is unlimited and
     * as insufficient otherwise, and a positive number such as "5" stays as it is. Text from other
     * sources is returned unchanged.
     */
    private String getStockDesc(MalGoods malGoods,boolean selfInventoryUnlimited){
        String stockDesc = malGoods.getStockDesc();
        // 自营按商品的可用库存，非自营按上一环节获取的库存状态
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            if("".equals(stockDesc)){
                stockDesc = ResManager.loadKDString("库存充足","MalNewShopCartPlugin_38",
                        "scm-mal-formplugin",new Object[0]);
            } else {
                BigDecimal stockQty = new BigDecimal(stockDesc);
                if(stockQty.compareTo(BigDecimal.ZERO) <= 0){
                    if(selfInventoryUnlimited){
                        stockDesc = ResManager.loadKDString("库存充足","MalNewShopCartPlugin_38",
                                "scm-mal-formplugin",new Object[0]);
                    } else {
                        stockDesc = ResManager.loadKDString("库存不足","MalNewShopCartPlugin_39",
                                "scm-mal-formplugin",new Object[0]);
                    }
                }
            }

        }
        return stockDesc;
    }

    /**
     * 显示购物车信息-采购方案内容显示
     * @param purSchemeId
     */
    private void showPurSchemeInCart(String purSchemeId) {

        // Clears the entry first, so whichever list was shown is fully replaced; the scheme id is
        // cached even when the scheme has no goods.
        this.getModel().deleteEntryData(CART_ENTRYENTITY);
        DynamicObjectCollection querySchemeInCart = querySchemeInCart(purSchemeId);
        if (querySchemeInCart.size() > 0) {
            long currentOrgId = getOrgId();
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(querySchemeInCart.size());
            String addressId = this.getPageCache().get("address");
            for (DynamicObject schemeDyn : querySchemeInCart) {
                // Goods are priced for one unit with the scheme line's sku number; the row
                // quantity itself is taken from the scheme line in setVsSchemeCart.
                malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(
                        schemeDyn.getLong("goods.id"),
                        schemeDyn.getString("goodsentry.goods.number"),
                        schemeDyn.getString("goods.source"),
                        BigDecimal.ONE,addressId,currentOrgId));
            }
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,true,false);

            this.showPurScheme(querySchemeInCart, malGoodsMap);
        }
        MalShopCartUtil.setDefualAcountValue(this.getView());
        this.getPageCache().put("cache_schemeid", purSchemeId);

        // Scheme rows have no protocol panels or group headers, and the group selector is hidden
        // while a scheme is shown.
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        for (int i = 0; i < querySchemeInCart.size(); i++) {
            cardEntry.setChildVisible(false, i, "protocolpanelap11","protocolinfopanelap11");
        }
        cardEntry.setChildVisible(false, -1, "grouppanel");
        this.getView().setVisible(false,"groupkey");
        this.getView().updateView();
    }


    /**
     * 查询
     * @param purSchemeId 采购方案id
     * @return 采购方案主体信息
     */
    private DynamicObjectCollection querySchemeInCart(String purSchemeId) {
        // The goods id and source are aliased to goods.id and goods.source so getDifferentColMap
        // and the row code read scheme rows with the same names as cart rows.
        String selectFields =
                "goodsentry.goods.id goods.id,goodsentry.goods.number,goodsentry.goods.thumbnail,goodsentry.goods.name"
                + ",goodsentry.goods.description,goodsentry.goods.model,goodsentry.goods.remark,goodsentry.goods.source goods.source"
                + ",goodsentry.goods.supplier.id,goodsentry.goods.unit.id,goodsentry.goods.taxrate,goodsentry.goods.price,goodsentry.goods.shopprice"
                + ",goodsentry.qty,goodsentry.note goodsdesc";
        // A null id becomes 0, which matches no scheme; lines come ordered by supplier, then goods
        // number.
        Long id = purSchemeId == null ? 0L : Long.parseLong(purSchemeId);
        return QueryServiceHelper.query("mal_purscheme", selectFields, new QFilter[] {new QFilter("id", "=", id) }, "goodsentry.goods.supplier.id,goodsentry.goods.number asc");
    }

    /**
     * 显示方案内容
     * @param querySchemeInCart 方案详情信息
     * @param malGoodsMap 初始化的商品
     */
    private void showPurScheme(DynamicObjectCollection querySchemeInCart, Map<Long, MalGoods> malGoodsMap) {
        // Writes rows in four passes: normal goods first, then unsaleable, then taken down, then
        // out of stock, an order that differs from the cart list. index keeps the setter rows
        // contiguous across the passes.
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();

        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        Map<String, Set<Long>> differentColMap = getDifferentColMap(querySchemeInCart, malGoodsMap, selfInventoryUnlimited);
        Set<Long> downGoodsIds = differentColMap.get("down");
        Set<Long> noStockGoodsIds = differentColMap.get("nostock");
        Set<Long> noSoldGoodsIds = differentColMap.get("nosold");

        int index = 0;
        for (int i = 0; i < querySchemeInCart.size(); i++) {
            DynamicObject shopcartDyn = (DynamicObject)querySchemeInCart.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null && !noSoldGoodsIds.contains(goodsId)
                    && !downGoodsIds.contains(goodsId) && !noStockGoodsIds.contains(goodsId)) {
                setVsSchemeCart(malGoods, shopcartDyn, index, vs,selfInventoryUnlimited);
                index++;
            }
        }

        // 不可售排在正常展示之后
        for (int i = 0; i < querySchemeInCart.size(); i++) {
            DynamicObject shopcartDyn = (DynamicObject)querySchemeInCart.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null && noSoldGoodsIds.contains(goodsId)) {
                setVsSchemeCart(malGoods, shopcartDyn, index, vs,selfInventoryUnlimited);
                index++;
            }
        }
        // 已下架排在不可售之后
        for (int i = 0; i < querySchemeInCart.size(); i++) {
            DynamicObject shopcartDyn = (DynamicObject)querySchemeInCart.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null && downGoodsIds.contains(goodsId)) {
                setVsSchemeCart(malGoods, shopcartDyn, index, vs,selfInventoryUnlimited);
                index++;
            }
        }
        // 无货排在已下架之后
        for (int i = 0; i < querySchemeInCart.size(); i++) {
            DynamicObject shopcartDyn = (DynamicObject)querySchemeInCart.get(i);
            Long goodsId = shopcartDyn.getLong("goods.id");
            MalGoods malGoods = malGoodsMap.get(goodsId);
            if (malGoods != null && noStockGoodsIds.contains(goodsId)) {
                setVsSchemeCart(malGoods, shopcartDyn, index, vs,selfInventoryUnlimited);
                index++;
            }
        }

        model.batchCreateNewEntryRow(CART_ENTRYENTITY, vs);
    }


    /**
     * 赋值
     * @param malGoods 已初始化（比价、权价）的商品
     * @param schemeDyn 查询出的方案商品数据
     * @param i 购物车列下标索引
     * @param vs model赋值工具类
     * @param selfInventoryUnlimited 自营库存是否不限制
     */
    private void setVsSchemeCart(MalGoods malGoods, DynamicObject schemeDyn, int i, TableValueSetter vs, boolean selfInventoryUnlimited){
        String source = schemeDyn.getString("goods.source");
        Long goodsId = schemeDyn.getLong("goods.id");
        String sku = schemeDyn.getString("goodsentry.goods.number");

        // 基础信息
        // 库存
        fillGoodsStockQty(malGoods, selfInventoryUnlimited, vs, i);
        vs.set("cart_desc", schemeDyn.get("goodsentry.goods.model"), i);
        vs.set("cart_price", malGoods.getTaxPrice(), i);
        vs.set("cart_pk", goodsId, i);
        vs.set(CART_GOODS, goodsId, i);
        // goods_id同样记录商品id
        vs.set("goods_id", goodsId, i);
        vs.set(CART_NUMBER, sku, i);

        vs.set("cart_pic", schemeDyn.get("goodsentry.goods.thumbnail"), i);
        vs.set("cart_name", schemeDyn.get("goodsentry.goods.name"), i);
        vs.set(CART_QTY, schemeDyn.getBigDecimal("goodsentry.qty"), i);
        vs.set("cart_unit", schemeDyn.get("goodsentry.goods.unit.id"), i);
        vs.set("unit", schemeDyn.get("goodsentry.goods.unit.id"), i);
        vs.set("cart_leadtime", malGoods.getLeadtime(), i);
        // Amount is the scheme quantity times the current tax price, e.g. 4 × 2.50 gives 10.00.
        BigDecimal amount = schemeDyn.getBigDecimal("goodsentry.qty").multiply(malGoods.getTaxPrice());
        vs.set(CART_AMOUNT, amount, i);
        vs.set(CART_GOODSOURCE, source, i);
        vs.set("cart_supplier", schemeDyn.get("goodsentry.goods.supplier.id"), i);
        vs.set("cart_minorderqty", malGoods.getMinOrderQty(), i);

        if (!malGoods.validateOrgSaleable(getOrgId())) {
            // 不可售
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("不可售",
                    "MalNewShopCartPlugin_45", "scm-mal-formplugin", new Object[0]), i);
            return;
        }
        if (!malGoods.validateMallStatus()) {
            // 已下架
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("已下架",
                    "MalNewShopCartPlugin_44", "scm-mal-formplugin", new Object[0]), i);
            return;
        }
        String goodsource = malGoods.getProductSource();
        String stockDesc = ResManager.loadKDString("库存不足","MalNewShopCartPlugin_39",
                "scm-mal-formplugin",new Object[0]);
        String desc = String.valueOf(vs.get("cart_stock_qty",i));
        if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
            // 无货
            vs.set("cart_goodsstatus", 1, i);
            vs.set("noinventorytext", ResManager.loadKDString("无货",
                    "MalNewShopCartPlugin_43", "scm-mal-formplugin", new Object[0]), i);
        }
    }


    /**
     * 查询左侧采购方案数据
     * @return 当前用户创建的采购方案
     */
    private DynamicObjectCollection getPurSchemes() {
        // Only schemes created by the current user are listed, most recently modified first.
        QFilter qfilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query("mal_purscheme", "id,number,name", new QFilter[] {qfilter}, "modifytime desc");
    }

    /**
     * When the system parameter enable_purscheme is true, the delete button is hidden and no
     * labels are built. Otherwise each scheme label is removed and recreated, at most five,
     * skipping a scheme whose name equals the often-buy text. Each label's key is the scheme id,
     * which beforeClick matches against clicked keys.
     */
    private void createPurSchemeLabels() {
        // 参数启用时隐藏删除方案按钮，不创建采购方案标签
        String enablePurscheme = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "enable_purscheme");
        if (Boolean.parseBoolean(enablePurscheme)) {
            this.getView().setVisible(false, "del_purscheme");
            return;
        }
        DynamicObjectCollection purSchemeDyns = this.getPurSchemes();
        Container purSchemeFlexAp = (Container) this.getView().getControl("purschemeflexap");
        // 每次删除已经创建好的采购方案再重新创建
        purSchemeFlexAp.deleteControls(new String[] {this.getPageCache().get("cache_schemeid")});

        List<Map<String, Object>> list = new ArrayList<>();
        Style style = new Style();
        String color = "#666666";
        LabelAp labelAp = new LabelAp();

        int i = 0;
        for (DynamicObject dyn : purSchemeDyns) {
            purSchemeFlexAp.deleteControls(new String[] {dyn.getString("id")});
            // 最多展示5个采购方案标签
            if (i < 5 && !ResManager.loadKDString("我的常买","MalNewShopCartPlugin_1",
                    "scm-mal-formplugin",new Object[0]).equals(dyn.getString("name"))) {
                labelAp.setId(dyn.getString("id"));
                labelAp.setClickable(true);
                labelAp.setName(new LocaleString(dyn.getString("name")));
                labelAp.setKey(dyn.getString("id"));
                labelAp.setFontSize(14);
                labelAp.setForeColor(color);
                labelAp.setWidth(new LocaleString("136px"));
                labelAp.setLineHeight("31px");
                labelAp.setStyle(style);
                labelAp.setTextAlign("center");
                list.add(labelAp.createControl());
                // i counts only labels actually created, so a skipped often-buy scheme does not
                // use one of the five places.
                i++;
            }
        }
        purSchemeFlexAp.addControls(list);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        // Persists a deletion only when the row removal came from the batch-delete operation: in
        // often-buy or scheme mode the cached goods ids are removed from the scheme, in cart mode
        // the cached cart bill ids are deleted, and totals are reset.
        Boolean flas = Boolean.FALSE;
        String schemeId = this.getPageCache().get("cache_schemeid");
        String isscheme = this.getPageCache().get("cache_isscheme");
        // 删除批量删除动作单据
        if (StringUtils.equals(this.getPageCache().get("delete_key"), "batchdelete")) {
            if (StringUtils.equals("1", isscheme) || StringUtils.equals("2", isscheme)) {
                // 1:常买  2:采购方案
                String[] goodsId = this.getPageCache().get("cache_goodsid").split(",");
                flas = MalShopCartUtil.realDeleteSchemeData(getView(), schemeId, goodsId);
            } else {
                String[] ids = this.getPageCache().get("slectPks").split(",");
                MalShopCartUtil.realDeleteData(ids);
            }
            MalShopCartUtil.updateAcountValue(this.getView(), new int[0]);
        }

        // When scheme removal returns true in scheme mode, the whole scheme is deleted through
        // delScheme; in every other case the card selection is cleared.
        if (flas && StringUtils.equals("2", isscheme)) {
            this.delScheme();
        } else {
            CardEntry cardEntry = (CardEntry) this.getView().getControl(CART_ENTRYENTITY);
            cardEntry.selectRows(new int[0], 0);
        }
        this.getView().updateView();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Each row click recalculates the payable total from the rows now selected in the cart
        // entry.
        EntryGrid grid = (EntryGrid) evt.getSource();
        if (CART_ENTRYENTITY.equals(grid.getKey())) {
            Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
            int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
            MalShopCartUtil.updateAcountValue(this.getView(), selectedIndexs);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Reached only when checkAccountNew did not cancel the operation in beforeDoOperation, so
        // the place-order form opens only after validation passes.
        if ("acountnew".equals(operateKey)) {
            this.openMakeOrderPage();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case "refreshcart":
                // 刷新购物车信息
                this.refresh();
                break;
            case "deleteselectentry":
                // 删除购物车数据事件
                this.getPageCache().put("delete_key", "batchdelete");
                ConfirmCallBackListener confir = new ConfirmCallBackListener("key_deleteselect", this);
                MalShopCartUtil.deleteSelectedEntry(this.getView(), confir);
                break;
            case "acountnew":
                // “结算”操作事件
                this.checkAccountNew(event);
                break;
            case "save_purscheme":
                // 另存为方案
                this.savePurScheme();
                break;
            case "add2oftenbuy":
                // 购物车商品添加与我的常购
                this.add2Oftenbuy();
                break;
            case "understock":
                // 删除无货商品
                this.underStock();
                break;
            case "delscheme":
                // 删除套餐
                this.delScheme();
                break;
            case "checkall":
                // 全选购物车
                this.checkall();
                break;
            case "staddress":
                // 修改收货人
                this.modifyReceipt();
                break;
            default:
                break;
        }
    }

    /**
     * Validates selected rows before checkout: each must have a supplier, the per-source sku count
     * must be within limits, the goods must pass place-order validation, and monitor rules must
     * not block. Any failure cancels the operation. A "continue" flag set by confirmCallBack skips
     * all checks once and is removed at once, so the next checkout validates again.
     */
    private void checkAccountNew(BeforeDoOperationEventArgs event){
        // 用户已确认继续下单时跳过校验
        if(null != this.getPageCache().get("continue")){
            this.getPageCache().remove("continue");
            return;
        }
        // 需要校验能否售卖
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        if (selectedIndexs.length > 0) {
            DynamicObjectCollection shopcartDynCol = MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);

            Map<String,List<String>> sourceCartsGoodsIdMap = new HashMap<>(8);
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(shopcartDynCol.size());
            // Keyed by goods id, so if the same goods were selected twice only the last row's
            // quantity would be validated.
            Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
            String admindivisionId = this.getPageCache().get("address");
            for (DynamicObject dyn : shopcartDynCol) {
                DynamicObject supplier = (DynamicObject) dyn.get("cart_supplier");
                if (null == supplier) {
                    this.getView().showMessage(ResManager.loadKDString("电商供应商数据异常，请检查电商授权。","MalNewShopCartPlugin_19",
                            "scm-mal-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                // Goods ids are grouped by source so validateEcSkuLimitNum can count how many
                // items each source is asked to settle.
                List<String> sourceCartGoodsIdList = sourceCartsGoodsIdMap.computeIfAbsent(dyn.getString("cart_goodsource"),
                        s -> new ArrayList<>());
                sourceCartGoodsIdList.add(dyn.getString(CART_GOODS));
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(dyn.getLong(CART_GOODS)
                        ,dyn.getString("cart_goodsource"),dyn.getBigDecimal(CART_QTY),admindivisionId,getOrgId());
                param.setCompareId(0L);
                malMatGoodsInitParams.add(param);
                goodsIdToQtyMap.put(dyn.getLong(CART_GOODS),dyn.getBigDecimal(CART_QTY));
            }
            // The sku-limit check runs before the goods are initialized, so an over-limit
            // selection is rejected without pricing anything.
            if (!validateEcSkuLimitNum(sourceCartsGoodsIdMap)) {
                event.setCancel(true);
                return;
            }
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,true,false);
            if (!validateGoods(malGoodsMap,goodsIdToQtyMap)) {
                event.setCancel(true);
                return;
            }
            if (!validateMalGoodsMonitorRule(malGoodsMap)) {
                event.setCancel(true);
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择一条商品记录。","MalNewShopCartPlugin_23",
                    "scm-mal-formplugin",new Object[0]));
            event.setCancel(true);
        }
    }

    /**
     * Place-order validation receives the quantities and initialized goods; any returned error
     * text blocks checkout and is shown joined with ";" and a line break.
     */
    private boolean validateGoods(Map<Long, MalGoods> malGoodsMap, Map<Long, BigDecimal> goodsIdToQtyMap) {
        MalPlaceOrderValidateResult malPlaceOrderValidateResult =
                MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoodsForPlaceOrder(goodsIdToQtyMap,
                        malGoodsMap, true,getOrgId());
        if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
            String msg = ResManager.loadKDString("您所选择的商品状态异常，无法结算。","MalNewShopCartPlugin_49",
                    "scm-mal-formplugin",new Object[0]);
            this.getView().showMessage(msg,
                    String.join(";"+System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()),
                    MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Collects product ids of all initialized goods and product-pool ids of self-operated ones,
     * then checks the monitor logs. A disable message blocks checkout. A notify message opens a
     * confirmation whose Yes button is relabelled and returns false; confirmCallBack then reruns
     * checkout with the skip flag.
     */
    private boolean validateMalGoodsMonitorRule(Map<Long, MalGoods> malGoodsMap) {
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> map : malGoodsMap.entrySet()) {
            MalGoods malGoods = map.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(Long.valueOf(malGoods.getGoodsInfo().getProdPoolId()));
                }
            }
        }
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 "
                                    + "详情可联系企业商城运营人员或查询商品监控日志","MalNewShopCartPlugin_40",
                            "scm-mal-formplugin",new Object[0]);
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志","MalNewShopCartPlugin_41",
                            "scm-mal-formplugin",new Object[0]);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("继续下单",
                            "MalNewShopCartPlugin_42","scm-mal-formplugin",new Object[0]));
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the receipt list filtered by the header organization; on close, closedCallBack applies
     * the chosen address and reloads the list.
     */
    private void modifyReceipt(){
        Long header_org = (Long)this.getModel().getValue("header_org_id");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表","MalNewShopCartPlugin_6",
                "scm-mal-formplugin",new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        param.setCustomParam("query_org", String.valueOf(header_org));
        this.getView().showForm(param);
    }

    /**
     * Deletes the cached scheme only in scheme mode "2"; no cached id, or mode null, "0" or "1",
     * shows the same prompt. After deleting it hides the scheme's label, whose key is the scheme
     * id, switches back to cart mode and reloads.
     */
    private void delScheme(){
        String isScheme = this.getPageCache().get("cache_isscheme");
        String cacheSchemeId = this.getPageCache().get("cache_schemeid");
        if (StringUtils.isEmpty(cacheSchemeId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的套餐。","MalNewShopCartPlugin_7",
                    "scm-mal-formplugin",new Object[0]));
            return;
        }
        long schemeId = Long.parseLong(cacheSchemeId);
        if ((null == isScheme) || ("0".equals(isScheme)) || ("1".equals(isScheme))) {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的套餐。","MalNewShopCartPlugin_7",
                    "scm-mal-formplugin",new Object[0]));
            return;
        }
        DeleteServiceHelper.delete("mal_purscheme",
                new QFilter[] {new QFilter("id", "=", schemeId)});
        // cache_schemeid is read here before the next lines clear it and reset the mode to "0", so
        // refresh() reloads the plain cart.
        this.getView().setVisible(Boolean.FALSE, new String[] {this.getPageCache().get("cache_schemeid")});
        this.getPageCache().put("cache_isscheme", "0");
        this.getPageCache().put("cache_schemeid", null);
        this.setIsClicking(FLEX_MYCARTFLE1, false, "themeColor", "themeColor", "themeColor");
        this.refresh();
        this.getPageCache().put("cartcheckall", "true");
    }

    /**
     * 购物车商品添加与我的常买
     */
    private void add2Oftenbuy() {
        // Adds the selected goods to the often-buy list, but only if none of their suppliers is
        // frozen; any frozen supplier stops the whole add and lists the affected goods numbers.
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);

        if (selectedIndexs.length > 0) {
            DynamicObjectCollection dyObject =
                    MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);
            List<String> prodIdList = MalProductUtil.getListByProperty(dyObject, CART_GOODS);

            List<String> prodNumberList = MalProductUtil.checkProdSupplierStates(prodIdList);
            if (prodNumberList.size() > 0) {
                this.getView().showMessage(ResManager.loadKDString("选择的商品部分供应商已被冻结，请联系商家或管理员。","MalNewShopCartPlugin_27",
                        "scm-mal-formplugin",new Object[0]), ResManager.loadKDString("商品编码：","MalNewShopCartPlugin_9",
                        "scm-mal-formplugin",new Object[0]) + "\n" + String.join(",", prodNumberList), MessageTypes.Default);

                return;
            }
            boolean flag = MalAddToOftenBuyUtil.add(prodIdList);
            if (flag) {
                this.getView().showSuccessNotification(ResManager.loadKDString("商品添加我的常买成功。","MalNewShopCartPlugin_10",
                        "scm-mal-formplugin",new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("商品添加我的常买失败。","MalNewShopCartPlugin_11",
                        "scm-mal-formplugin",new Object[0]));
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择至少一条商品记录。","MalNewShopCartPlugin_12",
                    "scm-mal-formplugin",new Object[0]));
        }
    }

    /**
     * 我的常买
     */
    private void showOftenBuy() {
        // The often-buy list is a scheme record, so it is shown with showPurSchemeInCart; its id
        // is cached under myoften for refresh() in mode "1". With no often-buy record the entry is
        // just emptied.
        DynamicObject oftenbuyDyn = MalShopCartUtil.getOftenBuy();
        if (oftenbuyDyn == null) {
            this.getPageCache().put("myoften", null);
            this.getModel().deleteEntryData(CART_ENTRYENTITY);
            this.getView().updateView();
            return;
        }
        this.getPageCache().put("myoften", oftenbuyDyn.getString("id"));
        this.showPurSchemeInCart(oftenbuyDyn.getString("id"));
        this.getPageCache().put("oftencheckall", oftenbuyDyn.getString("id"));
        this.getPageCache().put("cartcheckall", null);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change goes to updateQty first, which receives the field name; a change
        // of purchasing organization or of groupkey then rebuilds the list, since both alter
        // pricing, filtering or grouping.
        String fieldKey = e.getProperty().getName();
        MalShopCartUtil.updateQty(e, this.getModel(), e.getProperty().getName(),this.getView());
        // 采购组织变化，需要刷新时价。
        if (StringUtils.equals("header_org", fieldKey)) {
            this.refresh();
        }
        if(StringUtils.equals("groupkey", e.getProperty().getName())){
            this.refresh();
        }
    }

    /**
     * 选中全部商品
     */
    private void checkall() {
        // Toggles with the "or" cache flag: the first call selects rows 0 to n-1 and sets "1", the
        // next clears the selection, resets totals and clears the flag. beforeClick also clears
        // the flag, so after a tab or label click the next call selects all again.
        int entryRowCount = this.getModel().getEntryRowCount(CART_ENTRYENTITY);
        int[] intArray = new int[entryRowCount];
        for (int i = 0; i < entryRowCount; i++) {
            intArray[i] = i;
        }
        CardEntry cardEntry = (CardEntry) this.getView().getControl(CART_ENTRYENTITY);
        String or = this.getPageCache().get("or");
        if (StringUtils.isNotBlank(or) && Integer.parseInt(or) == 1) {
            cardEntry.selectRows(new int[0], 0);
            this.getPageCache().put("or", null);
            MalShopCartUtil.updateAcountValue(this.getView(), new int[0]);

            doShowGroupSelectBtn(false);
            return;
        }

        cardEntry.selectRows(intArray, 0);
        this.getPageCache().put("or", "1");

        doShowGroupSelectBtn(true);
    }

    /**
     * Re-queries the cart, re-evaluates every goods item, and deletes all cart rows whose goods is
     * unsaleable, taken down or out of stock; the delete reuses the user and organization filter,
     * so only this user's rows for this organization are removed.
     */
    private void underStock() {
        DynamicObjectCollection query = queryShopCartDyns();
        if (query.isEmpty()) {
            return;
        }

        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
        String admindivisionId = this.getPageCache().get("address");
        long orgId = this.getOrgId();
        for (DynamicObject dyn : query) {
            malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParam(dyn.getLong("goods.id"),
                    dyn.getString("goodsource"),dyn.getBigDecimal("qty"),admindivisionId,orgId));
        }

        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,true,false);
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();


        Map<String, Set<Long>> differentColMap = getDifferentColMap(query, malGoodsMap, selfInventoryUnlimited);

        List<Long> delGoodsIds = new ArrayList<>();
        // The three sets are merged; deletion is by goods id, so every cart row of an affected
        // goods is removed.
        for(Set<Long> invalidGoodsIdSet : differentColMap.values()){
            delGoodsIds.addAll(invalidGoodsIdSet);
        }

        if (!delGoodsIds.isEmpty()) {
            DeleteServiceHelper.delete("mal_shopcartbill",
                    new QFilter[] { new QFilter("goods", "in", delGoodsIds).and(queryShopCartDynFilter()) });
            this.refresh();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();

        IPageCache pageCache = this.getPageCache();
        if (source.getKey().equalsIgnoreCase(FLEX_MYCARTFLE1)) {
            // 我的购物车
            this.getPageCache().put("cartcheckall", "true");
            this.getPageCache().put("oftencheckall", null);
            this.getPageCache().put("cache_isscheme", "0");
            this.getPageCache().put("cache_schemeid", null);
            // The mode is set to "0" and the scheme id cleared first, so refresh() reloads the
            // plain cart.
            this.refresh();
            this.cancelClicking();
            this.getModel().setValue("mycart1",ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                    "scm-mal-formplugin",new Object[0]));
            this.getModel().setValue("myoften", ResManager.loadKDString("我的常买","MalNewShopCartPlugin_1",
                    "scm-mal-formplugin",new Object[0]));
            pageCache.put("fromCart", "true");

            this.setIsClicking(FLEX_MYCARTFLE1, false, "themeColor", "themeColor", "themeColor");
            this.setIsClicking(FLEX_OFTENBUYFLEX, false, "#666666", "#666666", "#ffffff");
            this.getView().setVisible(Boolean.TRUE, "comparepricelable");

            DynamicObjectCollection entryCols = (DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection
                    (CART_ENTRYENTITY);
            CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
            for (int i = 0; i < entryCols.size(); i++) {
                cardEntry.setChildVisible(true, i,"comprice");
            }
            this.getView().setVisible(Boolean.TRUE, "compriceflex");
            pageCache.put("cache_isscheme", "0");
        }
        if (source.getKey().equalsIgnoreCase(FLEX_OFTENBUYFLEX)) {
            // 我的常购
            showOftenBuy();
            this.cancelClicking();
            this.getModel().setValue("mycart1",ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                    "scm-mal-formplugin",new Object[0]));
            this.getModel().setValue("myoften",ResManager.loadKDString("我的常买","MalNewShopCartPlugin_1",
                    "scm-mal-formplugin",new Object[0]));
            pageCache.put("fromCart", "false");

            this.setIsClicking(FLEX_OFTENBUYFLEX, false, "themeColor", "themeColor", "themeColor");
            this.setIsClicking(FLEX_MYCARTFLE1, false, "#666666", "#666666", "#ffffff");

            DynamicObjectCollection entryCols = (DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection
                    (CART_ENTRYENTITY);
            CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
            for (int i = 0; i < entryCols.size(); i++) {
                cardEntry.setChildVisible(false, i, "comprice");
            }
            this.getView().setVisible(Boolean.FALSE, "compriceflex");
            pageCache.put("cache_isscheme", "1");
            this.getView().updateView();
        }
        // Runs for every click source, so unclicked scheme labels lose their selected style
        // whichever control was clicked.
        DynamicObjectCollection purSchemes = MalShopCartUtil.getPurSchemes();
        String selectedPurSchemeId = "";
        for (DynamicObject dyn : purSchemes) {
            String purSchemeId = dyn.getString("id");
            if(source.getKey().equals(purSchemeId) ) {
                selectedPurSchemeId = purSchemeId;
            } else {
                // 采购方案
                this.setIsClicking(dyn.getString("id"), false, "#666666", "#666666", "#ffffff");
            }
        }
        if(StringUtils.isNotEmpty(selectedPurSchemeId)){
            // 展示的是当前选中的方案
            this.showSelectedPurScheme(selectedPurSchemeId);
        }
        // Clearing "or" makes the next select-all select every row instead of clearing.
        this.getPageCache().put("or", null);
        this.getPageCache().put("cart", null);
    }

    /**
     * Shows the scheme, marks its label and unmarks both tabs, hides compare-price panels, and
     * caches mode "2" with the scheme id so refresh() reloads this scheme.
     */
    private void showSelectedPurScheme(String purSchemeId) {
        this.showPurSchemeInCart(purSchemeId);
        this.setIsClicking(purSchemeId, true, "themeColor", "themeColor", "themeColor");

        this.setIsClicking(FLEX_MYCARTFLE1, false, "#666666", "#666666", "#ffffff");
        this.setIsClicking(FLEX_OFTENBUYFLEX, false, "#666666", "#666666", "#ffffff");
        this.getModel().setValue("mycart1",ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                "scm-mal-formplugin",new Object[0]));
        this.getModel().setValue("myoften", ResManager.loadKDString("我的常买","MalNewShopCartPlugin_1",
                "scm-mal-formplugin",new Object[0]));
        // 采购方案页面隐藏比价信息
        DynamicObjectCollection entryCols = (DynamicObjectCollection)this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(CART_ENTRYENTITY);
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        for (int i = 0; i < entryCols.size(); i++) {
            cardEntry.setChildVisible(false, i, "comprice");
        }
        this.getView().setVisible(Boolean.FALSE, "compriceflex");
        this.getView().getPageCache().put("cache_isscheme", "2");
        this.getView().getPageCache().put("fromCart", "false");
        this.getView().getPageCache().put("oftencheckall", purSchemeId);
        this.getView().getPageCache().put("cartcheckall", null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        int index = this.getModel().getEntryCurrentRowIndex(CART_ENTRYENTITY);
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        switch (key) {
            case SELECTGROUPBTN:
                // 组内全选
                cardEntry.setChildVisible(Boolean.TRUE,index,UNSELECTGROUPBTN);
                cardEntry.setChildVisible(Boolean.FALSE,index,SELECTGROUPBTN);
                doSelectGroup(index,true);
                updateAcount();
                break;
            case UNSELECTGROUPBTN:
                // 组内全不选
                cardEntry.setChildVisible(Boolean.FALSE,index,UNSELECTGROUPBTN);
                cardEntry.setChildVisible(Boolean.TRUE,index,SELECTGROUPBTN);
                doSelectGroup(index,false);
                updateAcount();
                break;
            default:
        }
    }

    private void updateAcount(){
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        MalShopCartUtil.updateAcountValue(this.getView(), selectedIndexs);
    }

    /**
     * Scans from the given row to the end and adds or removes every row with the same groupvalue,
     * leaving other selections alone; e.g. groups [X, X, Y] with row 2 selected and row 0 clicked
     * to select gives [2, 0, 1]. Rows of the same group above the clicked row are not scanned.
     */
    private void doSelectGroup(Integer row,boolean isSelect){
        DynamicObjectCollection shopCartDynCol = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        DynamicObject groupData = shopCartDynCol.get(row);
        String groupKey = groupData.getString("groupvalue");
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        List<Integer> selectRowsIndexList = Arrays.stream(cardEntry.getSelectRows())
                .boxed().collect(Collectors.toList());

        for (int i = row; i < shopCartDynCol.size(); i++) {
            DynamicObject shopCartDyn = shopCartDynCol.get(i);
            if (StringUtils.equals(groupKey,shopCartDyn.getString("groupvalue"))) {
                if(isSelect){
                    if(!selectRowsIndexList.contains(i)){
                        selectRowsIndexList.add(i);
                    }
                }else {
                    // 按行号移除，而不是按列表下标
                    selectRowsIndexList.remove(Integer.valueOf(i));
                }

            }
        }
        // Focus row -1 is passed with the new selection.
        cardEntry.selectRows(selectRowsIndexList.stream().mapToInt(Integer::valueOf).toArray(), -1);
    }

    /**
     * Shows either the select or the unselect group button on every row, never both.
     */
    private void doShowGroupSelectBtn(boolean isSelectAll){
        DynamicObjectCollection itemList = this.getModel().getEntryEntity(CART_ENTRYENTITY);
        CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
        for (int i = 0; i < itemList.size(); i++) {
            cardEntry.setChildVisible(!isSelectAll, i, SELECTGROUPBTN);
            cardEntry.setChildVisible(isSelectAll, i, UNSELECTGROUPBTN);
        }
    }

    /**
     * 取消点击状态
     */
    private void cancelClicking() {
        for (DynamicObject dyn : MalShopCartUtil.getPurSchemes()) {
            this.setIsClicking(dyn.getString("id"), false, "#666666", "#666666", "ffffff");
        }
    }

    /**
     * 设置点击状态
     * @param key keyId
     * @param isClicking 是否点击
     * @param foreColor 前景颜色
     * @param borderColor 边框颜色
     * @param backColor 背景颜色
     */
    private void setIsClicking(String key, boolean isClicking, String foreColor, String borderColor, String backColor) {
        // Sends a metadata patch for the control with this key: fc sets the fore color and s.b.b
        // sets a two-pixel solid border built from backColor.
        Map<String, Object> uiParam = new HashMap<>();
        Map<String, Object> b = new HashMap<>();
        b.put("b", "2px_solid_" + backColor);
        Map<String, Object> style = new HashMap<>();
        style.put("b", b);
        uiParam.put("s", style);
        uiParam.put("fc", foreColor);
        this.getView().updateControlMetadata(key, uiParam);
    }

    /**
     * The save-scheme dialog opens only when MalShopCartUtil.saveScheme returns a result; the
     * dialog's close callback carries the scheme name.
     */
    private void savePurScheme() {
        DynamicObjectCollection saveScheme = MalShopCartUtil.saveScheme(this.getView());
        if (null != saveScheme) {
            CloseCallBack closeCallBack = new CloseCallBack(this, MAL_SAVEPURSCHEME);
            openSavePurScheme(this.getView(), closeCallBack);
        }
    }

    // 打开保存采购方案界面
    private void openSavePurScheme(final IFormView view, final CloseCallBack closeCallBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(MAL_SAVEPURSCHEME);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    /**
     * 保存采购方案
     * @param info -名称{name}
     */
    private void saveGoods2PurScheme(final Map<String, Object> info) {
        // Needs a name and at least one selected row. A scheme with this name by the current user
        // is loaded and extended, otherwise a new one is created. A goods already in the scheme
        // gets its quantity added and its unit replaced, e.g. 2 + 3 gives 5; new goods get a new
        // line. The scheme is saved enabled with status "C".
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(this.getView().getControl(CART_ENTRYENTITY));
        if (null != info.get("name") && selectedIndexs.length > 0) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String schemeName = String.valueOf(info.get("name"));
            QFilter qFilter = ((new QFilter("creator", "=", userId)).and(new QFilter("name", "=", schemeName)));
            DynamicObject schemeDyo = BusinessDataServiceHelper.loadSingle("mal_purscheme", "id,name,status,enable,goodsentry,goodsentry.goods,goodsentry.unit,goodsentry.qty,creator.id,modifytime", new QFilter[] {
                    qFilter});
            if (schemeDyo == null) {
                schemeDyo = ORM.create().newDynamicObject("mal_purscheme");
            }
            DynamicObjectCollection saveDyObject =
                    MalShopCartUtil.getSelectedDyObject(selectedIndexs, this.getView().getControl(CART_ENTRYENTITY));
            schemeDyo.set("name", schemeName);
            schemeDyo.set("creator_id", userId);
            DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) schemeDyo.get("goodsentry");
            // Existing lines are indexed by goods id so each selected row either merges into a
            // line or adds one.
            Map<Long, DynamicObject> existGoodsEntryMap = new HashMap<>();
            for(DynamicObject entry : entryDyoCol ){
                existGoodsEntryMap.put(entry.getLong("goods_id"), entry);
            }
            for (DynamicObject dyo : saveDyObject) {
                Long goodsId = Long.parseLong(dyo.getString(CART_GOODS));
                DynamicObject schemeEntry = existGoodsEntryMap.get(goodsId);
                if(schemeEntry != null){
                    // 方案中含有此商品
                    schemeEntry.set("unit", dyo.get("cart_unit"));
                    BigDecimal qty = schemeEntry.getBigDecimal("qty").add(dyo.getBigDecimal(CART_QTY));
                    schemeEntry.set("qty", qty);
                } else {
                    DynamicObject entryDyo = ORMUtil.newDynamicObject(entryDyoCol.getDynamicObjectType());
                    entryDyo.set("goods_id", goodsId);
                    entryDyo.set("unit", dyo.get("cart_unit"));
                    entryDyo.set("qty", dyo.get(CART_QTY));
                    entryDyoCol.add(entryDyo);
                }
            }
            schemeDyo.set("goodsentry", entryDyoCol);
            schemeDyo.set("enable", "1");
            schemeDyo.set("status", "C");
            schemeDyo.set("modifytime", TimeServiceHelper.now());
            OperateOption option = OperateOption.create();
            // The save runs with the ishasright option set to true, and CommonUtil.check receives
            // the operation result.
            option.setVariableValue("ishasright", String.valueOf(true));
            CommonUtil.check(SaveServiceHelper.saveOperate("save", "mal_purscheme",
                    new DynamicObject[] {schemeDyo}, option));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存采购方案失败。",
                    "MalNewShopCartPlugin_17", "scm-mal-formplugin",new Object[0]));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // A label with this plugin as its click listener is handed to saveSchemeId for the control
        // being looked up.
        Label label = new Label();
        label.addClickListener(this);
        MalShopCartUtil.saveSchemeId(e,this.getView(),label);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A save-scheme close with returned data saves the selection, rebuilds the scheme labels
        // and reports success. A receipt-list close with data updates the delivery label, caches
        // the region and receipt ids, and reloads the list so prices follow the new region.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        HashMap<String, Object> returnData = (HashMap)event.getReturnData();
        // 保存采购方案
        if (null != returnData && MAL_SAVEPURSCHEME.equals(actionId)) {
            this.saveGoods2PurScheme(returnData);
            this.createPurSchemeLabels();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "MalNewShopCartPlugin_46", "scm-mal-formplugin", new Object[0]));
        }
        if("mal_receiptlist".equals(actionId)){
            if(null != returnData){
                Label labeurge = (Label)this.getView().getControl("labeurge");
                String msg = ResManager.loadKDString("配送至：",
                        "MalNewShopCartPlugin_3", "scm-mal-formplugin", new Object[0]);
                labeurge.setText(msg+returnData.get("mapaddress"));
                this.getPageCache().put("address",(String)returnData.get("address"));
                this.getPageCache().put("staddress",(String)returnData.get("id"));

                this.refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent enent) {
        super.confirmCallBack(enent);
        MalShopCartUtil.confirmScheme(enent, this.getView(), new CloseCallBack(this, "mal_purscheme"));

        String callBackId = enent.getCallBackId();
        if("notifymsg".equals(callBackId) && enent.getResult() == MessageBoxResult.Yes){
            this.getPageCache().put("continue","false");
            this.getView().invokeOperation("acountnew");
        }
    }

    /**
     * Clears the entry and reloads the list for the cached mode: mode "1" reloads the often-buy
     * scheme, mode "2" the cached scheme, any other value the plain cart. Compare-price panels
     * stay hidden in both scheme modes, and ladder-price links and group headers are recomputed
     * afterwards.
     */
    private void refresh() {
        this.getModel().deleteEntryData(CART_ENTRYENTITY);
        // initAddress does nothing once a receipt id is cached, so a user-chosen address survives
        // the reload.
        this.initAddress();
        String isscheme = this.getPageCache().get("cache_isscheme");
        String schemeid = this.getPageCache().get("cache_schemeid");
        if (StringUtils.equals(isscheme, "1")) {
            // 我的常买
            this.showPurSchemeInCart(this.getPageCache().get("myoften"));
            this.getModel().setValue("mycart1", ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                    "scm-mal-formplugin",new Object[0]));
            this.setIsClicking(schemeid, true, "themeColor", "themeColor", "themeColor");
        } else if (StringUtils.equals(isscheme, "2")) {
            this.showPurSchemeInCart(schemeid);
            this.getModel().setValue("mycart1",ResManager.loadKDString("购物车","MalNewShopCartPlugin_0",
                    "scm-mal-formplugin",new Object[0]));
            this.setIsClicking(schemeid, true, "themeColor", "themeColor", "themeColor");
        } else {
            this.allotInitDynamicData();
        }
        if (StringUtils.equals(isscheme, "1") || StringUtils.equals(isscheme, "2")) {
            DynamicObjectCollection entryCols = (DynamicObjectCollection)this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(CART_ENTRYENTITY);
            CardEntry cardEntry = (CardEntry) this.getControl(CART_ENTRYENTITY);
            for (int i = 0; i < entryCols.size(); i++) {
                cardEntry.setChildVisible(false, i,"comprice");
            }
            this.getView().setVisible(Boolean.FALSE, "compriceflex");
        }
        this.setEnableLadprice();
        this.refreshGroupView();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Changed quantities are saved before any link opens. compare detail and ladder price each
        // handle their own field and return; any other link opens the goods detail page.
        MalShopCartUtil.saveAllChangedQty(getView());

        int currentIndex = this.getModel().getEntryCurrentRowIndex(CART_ENTRYENTITY);
        DynamicObject row = this.getModel().getEntryRowEntity(CART_ENTRYENTITY, currentIndex);
        String source = row.getString(CART_GOODSOURCE);
        String goodsId = row.getString(CART_GOODS);
        if ("comparedetail".equals(evt.getFieldName())) {
            Object pricemonitortab = this.getModel().getValue("pricemonitortab");
            List<String> invisibletabs = new ArrayList<>(16);
            if (null != pricemonitortab) {
                // pricemonitortab is a comma list of tabs to hide in the detail form; blank parts
                // are dropped.
                String[] tabs = String.valueOf(pricemonitortab).split(",");
                for (String tab : tabs) {
                    if (!StringUtils.isEmpty(tab)) {
                        invisibletabs.add(tab);
                    }
                }
            }

            MalPriceMonitorService service = new MalPriceMonitorService();

            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
            String admindivisionId = this.getPageCache().get("address");
            long orgId = this.getOrgId();
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(row.getLong("cart_goods"),
                    source, BigDecimal.ONE, admindivisionId,orgId);
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);

            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,true,false);
            // 判断是否有可以展示的比价明细
            boolean isShow = service.checkIsShowPriceMonitorForm(malGoodsMap.get(row.getLong("cart_goods")), invisibletabs);
            if (!isShow) {
                //无可展示的比价数据，不弹窗
                this.getView().showTipNotification(ResManager.loadKDString("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。",
                        "MalNewShopCartPlugin_36", "scm-mal-formplugin", new Object[0]));
                return;
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_pricemonitordetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("goodsId", goodsId);
                detailParamMap.put("source", source);
                detailParamMap.put("org", getOrgId());
                detailParamMap.put("sourceForm", getModel().getDataEntity().getDataEntityType().getName());
                detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
                detailParamMap.put("purchase_org", getView().getFormShowParameter().getCustomParams().get("purchase_org"));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
                return;
            }
        } else if ("viewladderprice".equals(evt.getFieldName())) {
            // Ladder prices exist only for self-operated goods; if none are found for this
            // organization nothing opens.
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)){
                List<Long> goodsIds = new ArrayList<>(1);
                goodsIds.add(Long.parseLong(goodsId));
                Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIds, getOrgId());
                if(null != goodsMap.get(Long.parseLong(goodsId))){
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pbd_ladderprice");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> detailParamMap = new HashMap<>();
                    detailParamMap.put("status", "1");
                    detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(goodsMap.get(Long.parseLong(goodsId))));
                    showParameter.setCustomParams(detailParamMap);
                    this.getView().showForm(showParameter);
                }
            }
            return;
        }



        // Self-operated goods open their detail page by goods id, other sources by sku number.
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)){
            MainPageUtils.showNewDetailPage(this.getView(),row.getString(CART_GOODS),source,
                    row.getString("cart_name"),ShowType.NewWindow);
        } else {
            MainPageUtils.showNewDetailPage(this.getView(),row.getString(CART_NUMBER),source,
                    row.getString("cart_name"),ShowType.NewWindow);
        }
        Object src = evt.getSource();
        // After opening a detail page from the cart card entry the totals are recalculated.
        if(src instanceof CardEntry){
            if(CART_ENTRYENTITY.equals(((CardEntry)src).getEntryKey())){
                // 刷新结算金额
                updateAcount();
            }
        }
    }

    /**
     * 打开统一下单页面
     */
    private void openMakeOrderPage() {
        // Re-initializes the selected goods with their quantities and passes, for each goods that
        // has compare records, the page id of the first one to the place-order form keyed by goods
        // id; nothing opens when no row is selected.
        Control entryentity = this.getView().getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = MalShopCartUtil.getSelectIndex(entryentity);
        if (selectedIndexs.length > 0) {
            DynamicObjectCollection shopcartDynCol = MalShopCartUtil.getSelectedDyObject(selectedIndexs, entryentity);
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(shopcartDynCol.size());
            String admindivisionId = this.getPageCache().get("address");
            for (DynamicObject dyn : shopcartDynCol) {
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(dyn.getLong(CART_GOODS),
                        dyn.getString("cart_goodsource"),dyn.getBigDecimal(CART_QTY),admindivisionId,getOrgId());
                param.setCompareId(0L);
                malMatGoodsInitParams.add(param);
            }
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams,false,false);
            Map<Long, String> priceMap = new HashMap<>(1024);
            for (DynamicObject info : shopcartDynCol) {
                Long goodsId = info.getLong("cart_goods");
                MalGoods malGoods = malGoodsMap.get(goodsId);
                // 取第一条比价记录
                if (null != malGoods.getComparePrices() && malGoods.getComparePrices().size() > 0){
                    priceMap.put(goodsId, malGoods.getComparePrices().get(0).getPageId().toString());
                }
            }
            this.open(shopcartDynCol,priceMap);
        }
    }

    /**
     * 打开统一下单
     * @param shopcartDynCol 购物车动态对象集合
     * @param priceMap 比价记录map
     */
    private void open(DynamicObjectCollection shopcartDynCol, Map<Long,String> priceMap) {
        // Hands the selection, cached total, receipt id, purchasing organization, compare-page
        // ids, open type and fromCart flag to the place-order form, which opens modally without
        // title or close button.
        Map<String, Object> customFilter = new HashMap<>(5);
        customFilter.put("slectProd", MalShopCartUtil.dyoColToMap(shopcartDynCol));
        customFilter.put("param_amount", this.getPageCache().get("cart_select_amount"));
        customFilter.put("address", this.getPageCache().get("staddress"));
        //下单结算时的采购组织
        customFilter.put("orgId", getOrgId());
        //传入比价信息
        customFilter.put("compareprice", SerializationUtils.toJsonString(priceMap));
        ShowType showType = MainPageUtils.getShowType(this.getView().getFormShowParameter());
        customFilter.put("opentype", showType);
        customFilter.put("fromCart", this.getPageCache().get("fromCart"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_placeorder");
        parameter.setCustomParams(customFilter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowClose(false);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * 校验单电商sku个数是否在下单限制内
     * @param sourceCartsGoodsIdMap 电商来源商品id集合
     * @return true 通过校验
     */
    private boolean validateEcSkuLimitNum(Map<String, List<String>> sourceCartsGoodsIdMap) {
        // Compares, per source, how many goods ids are being settled with that source's limit;
        // e.g. a limit of 2 with 3 selected goods adds a message, and all messages are shown
        // together. Sources without a limit, or an empty limit map, pass.
        Map<String,Integer> ecSkuNumLimitMap = MalEcAdmit.getEcSkuLimitNum();
        if(!ecSkuNumLimitMap.isEmpty()){
            StringBuilder tipMsg = new StringBuilder();
            for(Map.Entry<String, List<String>> entry : sourceCartsGoodsIdMap.entrySet()){
                String source = entry.getKey();
                Integer limit = ecSkuNumLimitMap.get(source);
                if(limit != null && limit < entry.getValue().size()){
                    tipMsg.append(MessageFormat.format(ResManager.loadKDString("{0}结算商品个数超过电商限制数{1}，",
                            "MalNewShopCartPlugin_24","scm-mal-formplugin",
                            new Object[0]), EcPlatformEnum.fromVal(source).getName(), ecSkuNumLimitMap.get(source)));
                }
            }
            if(tipMsg.length()>0){
                tipMsg.append(ResManager.loadKDString("请重新选择结算商品或联系管理员处理。",
                        "MalNewShopCartPlugin_25","scm-mal-formplugin",new Object[0]));
                this.getView().showMessage(tipMsg.toString());
                return false;
            }
        }
        return true;
    }
}
