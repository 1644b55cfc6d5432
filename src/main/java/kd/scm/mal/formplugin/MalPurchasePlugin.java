/*
 * Builds a card-style purchase cart from purchase plan entries and sends the selected rows on to
 * order placement. On creation it locks every plan entry. It then loads the plans and fills the
 * header currency, receipt address and organisations. Each plan's material is resolved to a goods
 * mapping, and each card row gets goods, price, stock and sale status. Quantity edits,
 * goods-mapping changes, picked goods and address changes recompute the affected rows and the
 * selected quantity and amount totals. The settle operation runs a chain of checks in
 * beforeDoOperation; only when none cancels does afterDoOperation open the place-order form. The
 * page cache carries state between requests: address ids, locked plan entry ids, the picked row
 * index, the select-all toggle and a one-shot continue flag.
 */
package kd.scm.mal.formplugin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.enums.SrcBillTypeEnum;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.ecadmit.MalEcAdmit;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalStock;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalShopCartUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

import net.sf.json.JSONArray;

/**
 * 商城购物车
 *
 */
public class MalPurchasePlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(MalPurchasePlugin.class.getName());
    /**
     * Resource project name passed to every ResManager.loadKDString call so localised texts
     * resolve from this module.
     */
    private static final String SCM_MAL_FORMPLUGIN = "scm-mal-formplugin";
    /**
     * Page-cache key for the chosen receipt id; it is handed to the place-order form as the
     * "address" parameter.
     */
    private static final String CACHE_ADDRESS = "cache_address";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Used both as the header address field key and as the page-cache key for the administrative
     * division id that every goods init param receives.
     */
    private static final String ADDRESS = "address";
    private static final String GOODSMAPPING = "goodsmapping";
    /**
     * Upper bound of distinct suppliers in one settlement; eleven suppliers cancel the settle
     * operation while exactly ten pass.
     */
    private static final int MAX_COUNT_SUPPLIER = 10;
    private static final String GOODSMAPPING_CLICK = "goodsmapping_click";
    private static final String PICK_GOODS = "pick_goods";
    private static final String MATERIAL = "material";
    /**
     * Page-cache key for the row that opened the pick-goods form, read back in closedCallBack to
     * know which row receives the returned mapping.
     */
    private static final String PICK_ROW_INDEX = "pickRowIndex";
    private static final String ACOUNT = "acountnew";
    /**
     * Page-cache key for the select-all toggle used by checkAll; its presence, not the grid
     * selection, decides whether the next click selects or clears.
     */
    private static final String SELECTED = "selected";
    private static final String MAL_PLACEORDER = "mal_placeorder";
    private static final String CART_QTY = "cart_qty";
    private static final String CART_PRICE = "cart_price";
    private static final String CART_AMOUNT = "cart_amount";
    private static final String MAX_PURCHASEQTY = "maxpurchaseqty";
    private static final String MAL_PLAN_IDS = "malPlanIds";
    private static final String SRCENTRYIDS = "srcentryids";
    private static final String MAL_PURCHASE = "mal_purchase";
    /**
     * Page-cache key holding a JSON array of the plan entry ids whose locks this page owns, so
     * releaseMutex can free exactly those.
     */
    private static final String SUCCESS_MUTEX = "successMutex";
    private static final String MUTEX = "mutex";
    private static final String CART_SELECT_AMOUNT = "cart_select_amount";
    private static final String CART_SELECT_QTY = "cart_select_qty";
    private static final String PLANENTRYID = "planentryid";
    private static final String CART_NAME = "cart_name";
    private static final String CART_GOODSOURCE = "cart_goodsource";
    private static final String CART_GOODS = "cart_goods";
    private static final String CART_NUMBER = "cart_number";
    private static final String CART_DESC = "cart_desc";
    private static final String CART_ERPMAT = "cart_erpmat";
    private static final String CART_UNIT = "cart_unit";
    private static final String HEADER_ORG = "header_org";
    private static final String GOODS = "goods";
    private static final String ORG = "org";
    private static final String ID = "id";
    private static final String NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The entry grid drives both row clicks (total recalculation) and hyperlink clicks (detail
        // page, pick goods, ladder price, mapping F7).
        EntryGrid grid = this.getView().getControl(ENTRYENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);

        // 点击时选择商品映射
        BasedataEdit goodsMappingEdit = this.getControl(GOODSMAPPING);
        // Lets beforeF7Select narrow the goods-mapping lookup to the clicked row's material.
        goodsMappingEdit.addBeforeF7SelectListener(this);
    }

    // ~ 初始化
    // ------------------------------------------------------------------------------------------------

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Locks must be obtained before any data is loaded; on failure a confirm box is shown and
        // confirmCallBack closes the form, so the cart stays empty.
        if (!checkMutex()) {
            return;
        }

        // Runs only after every plan entry is locked by this page or already held by the same
        // global session.
        allotInitDynamicData();
    }


    /**
     * Shows the per-row ladder-price link only when the system parameter is on, the row comes from
     * the self platform and a ladder price exists for that goods under the current org.
     */
    private void setEnableLadprice() {
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        CardEntry cardEntry = getControl(ENTRYENTITY);
        // With the parameter off, every row hides the link, so rows whose earlier state showed it
        // are reset too.
        if (Boolean.parseBoolean(param)) {
            // Only self-platform goods ids are collected, so one batch query covers all rows
            // instead of one query per row.
            List<Long> goodsIdSet = new ArrayList<>(1024);
            for (DynamicObject row : entrys) {
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))) {
                    goodsIdSet.add(row.getLong(CART_GOODS));
                }
            }
            // A goods id missing from the returned map means no ladder price, and the link is
            // hidden for that row.
            Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIdSet, getOrgId());
            for (DynamicObject row : entrys) {
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(CART_GOODSOURCE))) {
                    if (null != goodsMap.get(row.getLong(CART_GOODS))) {
                        // Row seq is 1-based while the card entry uses 0-based indexes, so seq 3
                        // maps to card row 2.
                        cardEntry.setChildVisible(true, row.getInt("seq") - 1, "viewladderprice");
                    } else {
                        cardEntry.setChildVisible(false, row.getInt("seq") - 1, "viewladderprice");
                    }
                } else {
                    cardEntry.setChildVisible(false, row.getInt("seq") - 1, "viewladderprice");
                }
            }
        } else {
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, "viewladderprice");
            }
        }
    }

    /**
     * Requests one lock per plan entry id in a single batch; the result maps each key to whether
     * it was acquired.
     */
    private boolean checkMutex() {
        Map<String, String> planEntryIdMaterialNumMap = getPlanEntryIdMaterialNumMap();
        Map<String, Boolean> mutexResultMap = MutexUtil.batchRequest(planEntryIdMaterialNumMap.keySet(), MAL_PURCHASE, MAL_PURCHASE);
        Set<String> successMutexSet = new HashSet<>(planEntryIdMaterialNumMap.size());
        boolean res = true;
        String failMutex = "";
        // Collects acquired keys; when several fail, only the last failing key is kept for the
        // message.
        for (Map.Entry<String, Boolean> mutexResultEntry : mutexResultMap.entrySet()) {
            if (!mutexResultEntry.getValue()) {
                res = false;
                failMutex = mutexResultEntry.getKey();
                continue;
            }
            successMutexSet.add(mutexResultEntry.getKey());
        }
        if (!res) {
            Map<String, String> lockInfo = getLockInfo(failMutex);
            // A failed lock still held by this same global session, as when the page is reopened,
            // is accepted; only the keys acquired now are cached as owned, so a later release does
            // not drop the older holder's locks.
            if (!ObjectUtils.isEmpty(lockInfo) && RequestContext.get().getGlobalSessionId().equals(lockInfo.get("GLOBALSESSION"))) {
                getPageCache().put(SUCCESS_MUTEX, JSONArray.fromObject(successMutexSet).toString());
                return true;
            }
            // The message shows the material number of the failing plan entry and the lock
            // holder's user name; its callback id makes confirmCallBack close the form.
            getView().showConfirm(ResManager.loadKDString("物料{0}正在被{1}选购中，请稍后再试。", "MalPurchasePlugin_13",
                            SCM_MAL_FORMPLUGIN, planEntryIdMaterialNumMap.get(failMutex), getMutexUserName(lockInfo)),
                    MessageBoxOptions.OK, new ConfirmCallBackListener(MUTEX, this));
            // Locks gained in this attempt are freed again so a refused page leaves no partial
            // locks behind.
            MutexUtil.batchRelease(successMutexSet, MAL_PURCHASE, MAL_PURCHASE);
            return false;
        }
        // All locks acquired, so every plan entry id is recorded as owned for release on close.
        getPageCache().put(SUCCESS_MUTEX, JSONArray.fromObject(planEntryIdMaterialNumMap.keySet()).toString());
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The lock-conflict box has only OK, so any close of it ends the form.
        if (MUTEX.equals(messageBoxClosedEvent.getCallBackId())) {
            getView().close();
        }
        // Yes on the monitor-threshold warning re-runs settlement; the "continue" flag makes
        // beforeDoOperation skip all checks once, its value being irrelevant, only its presence.
        if ("notifymsg".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("continue", "false");
            this.getView().invokeOperation(ACOUNT);
        }
    }

    /**
     * Keys are plan entry ids used as lock names and values are material numbers for messages;
     * duplicate ids from the query collapse to one key.
     */
    private Map<String, String> getPlanEntryIdMaterialNumMap() {
        DynamicObjectCollection malPlanCol = queryMalPlan();
        Map<String, String> planEntryIdMaterialNumMap = new HashMap<>();
        for (DynamicObject malPlanDyn : malPlanCol) {
            planEntryIdMaterialNumMap.put(malPlanDyn.getString("entryentity.id"), malPlanDyn.getString("entryentity.material.number"));
        }
        return planEntryIdMaterialNumMap;
    }

    /**
     * Defaults to the current user's name and switches to the holder's name only when the user
     * record loads.
     */
    private String getMutexUserName(Map<String, String> lockInfo) {
        String mutexUserName = RequestContext.get().getUserName();
        DynamicObject mutexUser = BusinessDataServiceHelper.loadSingle(lockInfo.get("userid"), "bos_user");
        if (mutexUser != null) {
            mutexUserName = mutexUser.getString(NAME);
        }
        return mutexUserName;
    }

    private Map<String, String> getLockInfo(String failMutex) {
        return MutexUtil.getLockInfo(failMutex, MAL_PURCHASE, MAL_PURCHASE);
    }

    /**
     * No cached value means this page never acquired locks, for example after a lock conflict, so
     * nothing is released.
     */
    private void releaseMutex() {
        String successMutexsStr = getPageCache().get(SUCCESS_MUTEX);
        if (StringUtils.isNotEmpty(successMutexsStr)) {
            JSONArray ja = JSONArray.fromObject(successMutexsStr);
            Set<String> successMutexSet = new HashSet<>(ja.size());
            for (int i = 0; i < ja.size(); i++) {
                successMutexSet.add(ja.getString(i));
            }
            MutexUtil.batchRelease(successMutexSet, MAL_PURCHASE, MAL_PURCHASE);
        }
    }

    /**
     * The parameter arrives either as a list or as a URL-encoded JSON array string; for example
     * "%5B1%2C2%5D" decodes to "[1,2]" and yields a two-element list.
     */
    private List<Long> getMalPlanIds() {
        Object malPlanIds = getView().getFormShowParameter().getCustomParam(MAL_PLAN_IDS);
        if (ObjectUtils.isEmpty(malPlanIds)) {
            return new ArrayList<>();
        }
        if (malPlanIds instanceof String) {
            log.info("kd.scm.mal.formplugin.MalPurchasePlugin.getMalPlanIds:" + malPlanIds);
            try {
                return new ArrayList<>(JSONArray.fromObject(URLDecoder.decode((String) malPlanIds, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                log.warn(ExceptionUtil.getStackTrace(e));
                // UTF-8 is always supported, so this branch only wraps the checked exception into
                // a business exception.
                throw new KDBizException(e, new ErrorCode(e.getClass().getSimpleName(), e.getMessage()));
            }
        }
        // Non-string values are returned as the raw custom parameter with an unchecked cast to a
        // list of ids.
        return (List<Long>) getView().getFormShowParameter().getCustomParam(MAL_PLAN_IDS);
    }

    /**
     * Same decoding as getMalPlanIds but yields a set, so repeated source entry ids count once.
     */
    private Set<String> getSrcEntryIds() {
        Object srcEntryIds = getView().getFormShowParameter().getCustomParam(SRCENTRYIDS);
        if (ObjectUtils.isEmpty(srcEntryIds)) {
            return new HashSet<>();
        }
        if (srcEntryIds instanceof String) {
            log.info("kd.scm.mal.formplugin.MalPurchasePlugin.getSrcEntryIds:" + srcEntryIds);
            try {
                return new HashSet<>(JSONArray.fromObject(URLDecoder.decode((String) srcEntryIds, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                log.warn(ExceptionUtil.getStackTrace(e));
                throw new KDBizException(e, new ErrorCode(e.getClass().getSimpleName(), e.getMessage()));
            }
        }
        // Copies the collection parameter into a new set; an empty or absent parameter was already
        // answered with an empty set.
        return new HashSet<>((Collection<String>) getView().getFormShowParameter().getCustomParam(SRCENTRYIDS));
    }

    /**
     * 设置默认币别
     */
    private void setDefaultCurrency() {
        // A blank default currency leaves the header currency untouched.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Card mode is pushed to the client after binding, then ladder-price links are set because
        // they depend on the bound rows.
        changeToCartMode();
        // 按阶梯价设置查看入口可见性
        setEnableLadprice();
    }

    /**
     * 分录切换为卡片模式
     */
    private void changeToCartMode() {
        Map<String, Object> data = new HashMap<>(2);
        data.put("k", ENTRYENTITY);
        data.put("cardmode", 1);
        // Sends a client "u" action carrying the entry key and cardmode 1, switching the entry's
        // rendering without a server model change.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", data);
    }

    private void initAddress(DynamicObjectCollection planDynCol) {
        // Organisation for the default receipt is the first plan entry's requesting org, falling
        // back to the session org when no plans are found.
        long org = RequestContext.get().getOrgId();
        if (!CollectionUtils.isEmpty(planDynCol)) {
            org = planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id");
        }
        MalReceipt defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getDefaultReceiptByOrg(org);
        // A receipt id of 0 means no default receipt; both cache keys get "0" so later goods
        // params and the place-order form still receive a value.
        if (0 == defaultReceipt.getReceiptId()) {
            getView().showErrorNotification(ResManager.loadKDString("请维护默认收货地址。", "MalPurchasePlugin_0", SCM_MAL_FORMPLUGIN));
            getPageCache().put(ADDRESS, "0");
            getPageCache().put(CACHE_ADDRESS, "0");
            return;
        }

        getModel().setValue(ADDRESS, defaultReceipt.getMapAddress());
        // The division id feeds stock and price lookups through the goods init params, while the
        // receipt id is what the place-order form gets.
        getPageCache().put(ADDRESS, defaultReceipt.getAdmindivisionId());
        getPageCache().put(CACHE_ADDRESS, String.valueOf(defaultReceipt.getReceiptId()));
    }

    /**
     * Order matters: initAddress fills the address cache that prepareGoodsInitParam reads, and
     * initHeader sets the header org that initEntry uses through getOrgId.
     */
    private void allotInitDynamicData() {
        // Queried once here and passed down, though several helpers call queryMalPlan again on
        // their own.
        DynamicObjectCollection planDynCol = queryMalPlan();

        setDefaultCurrency();

        initAddress(planDynCol);

        initHeader(planDynCol);

        initEntry(planDynCol);
    }

    private void initHeader(DynamicObjectCollection planDynCol) {
        // Header organisations and source bill type come from the first plan row only; an empty
        // result leaves the header as is.
        if (!planDynCol.isEmpty()) {
            getModel().setValue("org", planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id"));
            getModel().setValue("header_org", planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id"));
            getModel().setValue("srcbilltype", SrcBillTypeEnum.fromVal(planDynCol.get(0).getString(ENTRYENTITY + ".srcbilltype")).getName());
        }
    }

    /**
     * Returns one init param per plan entry id; a second map keyed by material holds only the
     * first param per material, so when two plan entries share a material only the earlier one
     * receives the goods fields.
     */
    private Map<Long, MalMatGoodsInitParam> prepareGoodsInitParam(DynamicObjectCollection planDynCol) {
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();
        Map<Long, MalMatGoodsInitParam> materialIdMatGoodsInitParamMap = new HashMap<>(planDynCol.size());

        String addressId = getPageCache().get(ADDRESS);
        for (DynamicObject planDyn : planDynCol) {
            MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam.getParamForInitPurchase(planDyn, addressId);
            res.put(planDyn.getLong(ENTRYENTITY + ".id"), malMatGoodsInitParam);
            // putIfAbsent keeps the first plan entry for a material; for entries 11 and 12 with
            // material 5 only entry 11's param is completed below.
            materialIdMatGoodsInitParamMap.putIfAbsent(planDyn.getLong(ENTRYENTITY + ".material.id"), malMatGoodsInitParam);
        }
        // Candidate mappings for all materials are queried together, then reduced to one mapping
        // per material.
        Map<Long, DynamicObject> goodsMappingDynMap = materialIdGoodsMappingMap(queryGoodsMappingByMaterial(materialIdMatGoodsInitParamMap.keySet()));
        for (Map.Entry<Long, DynamicObject> goodsMappingDynEntry : goodsMappingDynMap.entrySet()) {
            DynamicObject goodsMappingDyn = goodsMappingDynEntry.getValue();
            MalMatGoodsInitParam malMatGoodsInitParam = materialIdMatGoodsInitParamMap.get(goodsMappingDyn.getLong("material.id"));
            // Mappings with a zero material or goods id are ignored, leaving that param without
            // goods so its row shows only plan data.
            if (malMatGoodsInitParam != null && 0 != goodsMappingDyn.getLong("material.id") && 0 != goodsMappingDyn.getLong("goods.id")) {
                malMatGoodsInitParam.setGoodsId(goodsMappingDyn.getLong("goods.id"));
                malMatGoodsInitParam.setSku(goodsMappingDyn.getString("goods.number"));
                malMatGoodsInitParam.setPlatform(goodsMappingDyn.getString("goods.source"));
                malMatGoodsInitParam.setGoodsMappingId(goodsMappingDyn.getLong("id"));
            }
        }
        return res;
    }

    private DynamicObjectCollection queryMalPlan() {
        // Source entry ids take precedence; plan ids are used only when no source entry ids were
        // passed.
        if (!ObjectUtils.isEmpty(getSrcEntryIds())) {
            return MalPlan.queryMalPlanBySrcEntryIds(getSrcEntryIds());
        }
        return MalPlan.queryMalPlanByIds(getMalPlanIds());
    }

    private DynamicObjectCollection queryGoodsMappingByMaterial(Set<Long> materialIdSet) {
        // Sorted by modify time ascending, so when several mappings exist for a material, the last
        // written into a map is the most recently modified.
        String selectFields = "id,goods.id,material.id,goods.number,goods.source,goods.status,goods.enable,modifytime";
        return QueryServiceHelper.query("pmm_prodmatmapping", selectFields,
                new QFilter[]{new QFilter("material.id", "in", materialIdSet)}, "modifytime asc");
    }

    /**
     * Mappings with source "1" are kept only when their goods status is "C", enable is "1" and the
     * goods id is returned by getProdIdsByOrg for the plan's org; mappings of any other source are
     * kept without checks.
     */
    private Map<Long, DynamicObject> materialIdGoodsMappingMap(DynamicObjectCollection goodsMappingDynCol) {
        Map<Long, DynamicObject> res = new HashMap<>();
        Set<Long> goodIds = new HashSet<>(1024);
        for (DynamicObject goodsMappingDyn : goodsMappingDynCol) {
            if ("1".equals(goodsMappingDyn.getString("goods.source"))) {
                goodIds.add(goodsMappingDyn.getLong("goods.id"));
            }
        }
        QFilter qFilter = new QFilter("goods.id", "in", goodIds);
        qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));
        // Org for the availability check is the first plan entry's requesting org, else the
        // session org.
        DynamicObjectCollection planDynCol = queryMalPlan();
        long orgId = RequestContext.get().getOrgId();
        if (!planDynCol.isEmpty()) {
            orgId = planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id");
        }
        List<Long> prodIds = new ArrayList<>(1024);
        prodIds.addAll(goodIds);
        List<Long> newProdIds = MalProductUtil.getProdIdsByOrg(prodIds, orgId);
        for (DynamicObject goodsMappingDyn : goodsMappingDynCol) {
            if ("1".equals(goodsMappingDyn.getString("goods.source"))) {
                if ("C".equals(goodsMappingDyn.getString("goods.status"))
                        && "1".equals(goodsMappingDyn.getString("goods.enable"))
                        && newProdIds.contains(goodsMappingDyn.getLong("goods.id"))) {
                    // A later mapping for the same material overwrites an earlier one, so with
                    // ascending modify time the newest surviving mapping wins.
                    res.put(goodsMappingDyn.getLong("material.id"), goodsMappingDyn);
                }
            } else {
                res.put(goodsMappingDyn.getLong("material.id"), goodsMappingDyn);
            }
        }
        return res;
    }

    /**
     * Keyed by mapping id; goods.unit.id is included because getGoodsInitParamFromGoodsMapping
     * needs the goods unit.
     */
    private Map<Long, DynamicObject> queryGoodsMappingByIds(Set<Long> goodsMappingIds) {
        Map<Long, DynamicObject> res = new HashMap<>();
        String selectFields = "id,goods.id,material.id,goods.number,goods.source,goods.unit.id";
        DynamicObjectCollection prodMatMappingDynCol = QueryServiceHelper.query("pmm_prodmatmapping", selectFields,
                new QFilter[]{new QFilter("id", "in", goodsMappingIds)});
        for (DynamicObject proMatMappingDyn : prodMatMappingDynCol) {
            res.put(proMatMappingDyn.getLong("id"), proMatMappingDyn);
        }
        return res;
    }

    private void initEntry(DynamicObjectCollection planDynCol) {
        // Existing rows are cleared first, so a re-init after an order places a fresh set of rows
        // rather than appending.
        getModel().deleteEntryData(ENTRYENTITY);

        Map<Long, MalMatGoodsInitParam> malGoodsInitParamMap = prepareGoodsInitParam(planDynCol);
        log.info("initEntry:" + malGoodsInitParamMap);
        // No plan data at all closes the cart instead of showing an empty form.
        if (malGoodsInitParamMap.isEmpty()) {
            getView().close();
            return;
        }
        // Goods are built per plan entry id, matching the keys of malGoodsInitParamMap.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(malGoodsInitParamMap);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        TableValueSetter vs = new TableValueSetter();
        int i = 0;
        List<Long> goodsIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalMatGoodsInitParam> malGoodsInitParamEntry : malGoodsInitParamMap.entrySet()) {
            // Plans with quantity zero or below are skipped, and i advances only for added rows,
            // keeping row indexes dense.
            if (malGoodsInitParamEntry.getValue().getQty().compareTo(BigDecimal.ZERO) > 0) {
                // Cart quantity keeps only the integer part while the full quantity becomes the
                // maximum; plan quantity 2.5 gives cart quantity 2 and maximum 2.5, and 0.4 gives
                // a row with quantity 0.
                BigDecimal cartQty = new BigDecimal(malGoodsInitParamEntry.getValue().getQty().toBigInteger().toString());
                vs.set(CART_ERPMAT, malGoodsInitParamEntry.getValue().getMaterialId(), i);
                vs.set(CART_QTY, cartQty, i);
                vs.set(MAX_PURCHASEQTY, malGoodsInitParamEntry.getValue().getQty(), i);
                vs.set("cart_pk", malGoodsInitParamEntry.getValue().getPlanId(), i);
                vs.set(PLANENTRYID, malGoodsInitParamEntry.getValue().getPlanEntryId(), i);
                vs.set("cart_billid", malGoodsInitParamEntry.getValue().getSrcBillId(), i);
                vs.set("cart_entryid", malGoodsInitParamEntry.getValue().getSrcEntryId(), i);
                vs.set("cart_billtype", malGoodsInitParamEntry.getValue().getSrcBillType(), i);
                vs.set("cart_linetype", malGoodsInitParamEntry.getValue().getLinetypeId(), i);
                vs.set("unit", malGoodsInitParamEntry.getValue().getUnitId(), i);
                vs.set("entryreqorg", malGoodsInitParamEntry.getValue().getEntryReqOrgId(), i);
                vs.set("entryrcvorg", malGoodsInitParamEntry.getValue().getEntryRcvOrgId(), i);
                // Goods columns are filled only when a mapping was found and goods could be built;
                // other rows carry plan data only and the user picks goods later.
                if (malGoodsInitParamEntry.getValue().getGoodsMappingId() != null) {
                    MalGoods malGoods = malGoodsMap.get(malGoodsInitParamEntry.getKey());
                    if (malGoods != null) {
                        vs.set(GOODSMAPPING, malGoodsInitParamEntry.getValue().getGoodsMappingId(), i);
                        vs.set("cart_stock_qty", fillGoodsStock(malGoods, selfInventoryUnlimited), i);
                        vs.set("cart_supplier", malGoods.getSupplierId(), i);
                        vs.set(CART_NUMBER, malGoods.getNumber(), i);
                        vs.set(CART_GOODS, malGoods.getId(), i);
                        vs.set(GOODS, malGoods.getId(), i);
                        vs.set(CART_GOODSOURCE, malGoods.getPlatform(), i);
                        vs.set(CART_DESC, malGoods.getModel(), i);
                        vs.set("cart_pic", malGoods.getThumbnail(), i);
                        vs.set(CART_NAME, malGoods.getName(), i);
                        vs.set(CART_UNIT, malGoods.getUnitId(), i);
                        vs.set(CART_PRICE, malGoods.getTaxPrice(), i);
                        // Initial amount is tax price times truncated quantity; price 12.5 and
                        // quantity 2 give 25.
                        vs.set(CART_AMOUNT, malGoods.getTaxPrice().multiply(cartQty), i);
                        vs.set("minorderqty_unit", malGoods.getUnitId(), i);
                        vs.set("cart_minorderqty", malGoods.getMinOrderQty(), i);
                        vs.set("cart_leadtime", malGoods.getLeadtime(), i);
                        String desc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17", SCM_MAL_FORMPLUGIN);
                        // The stock text written just above is read back so the status check can
                        // compare it with the localised "insufficient" label.
                        String stockDesc = String.valueOf(vs.get("cart_stock_qty", i));
                        String goodsource = malGoods.getPlatform();
                        // Goods from any platform other than self are gathered for the
                        // price-monitor event raised after the rows are created.
                        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
                            goodsIds.add(malGoods.getId());
                        }

                        // Status checks stop at the first failure: not saleable for the org, then
                        // mall status, then stock; a flagged row gets status 1 and a reason text.
                        if (!malGoods.validateOrgSaleable(getOrgId())) {
                            vs.set("cart_goodsstatus", 1, i);
                            vs.set("noinventorytext", ResManager.loadKDString("不可售", "MalPurchasePlugin_24", SCM_MAL_FORMPLUGIN), i);
                        } else if (!malGoods.validateMallStatus()) {
                            vs.set("cart_goodsstatus", 1, i);
                            vs.set("noinventorytext", ResManager.loadKDString("已下架", "MalPurchasePlugin_23", SCM_MAL_FORMPLUGIN), i);
                        } else if ((desc.equals(stockDesc) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource) && !malGoods.validateStock(BigDecimal.ONE))) {
                            vs.set("cart_goodsstatus", 1, i);
                            vs.set("noinventorytext", ResManager.loadKDString("无货", "MalPurchasePlugin_14", SCM_MAL_FORMPLUGIN), i);
                        }
                    }
                }
                i++;
            }
        }
        if (vs.getCount() > 0) {
            // Rows are created in one batch in init mode and the entry is refreshed explicitly
            // afterwards.
            getModel().beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, vs);
            getModel().endInit();
            getView().updateView(ENTRYENTITY);
            if (goodsIds.size() > 0) {
                // The monitor event is raised only if at least one non-self goods was added.
                doClickPriceMonitorEvent(goodsIds);
            }
        } else {
            // Plans exist but none has a positive quantity, so the cart closes.
            getView().close();
        }
    }

    // ~ 事件
    // ---------------------------------------------------------------------------------------------------

    private Set<String> deletedPlanEntryIds = new HashSet<>();

    @Override
    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
        // Plan entry ids are captured before deletion because the rows no longer exist in
        // afterDeleteRow; the field hands them across the two events.
        deletedPlanEntryIds = getPlanEntryIds(e.getRowIndexs());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Totals are recomputed for the remaining selection, then the deleted entries' locks are
        // freed so other users can buy those plans.
        updateSelectedValue();
        Set<String> planEntryIds = deletedPlanEntryIds;
        MutexUtil.batchRelease(planEntryIds, MAL_PURCHASE, MAL_PURCHASE);
    }

    private Set<String> getPlanEntryIds(int[] rowIndexs) {
        Set<String> res = new HashSet<>(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            // The plan entry id field holds a string, hence the cast; the same ids are the lock
            // keys.
            res.add((String) getModel().getValue(PLANENTRYID, rowIndex));
        }
        return res;
    }

    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        // Only clicks on the cart entry recalculate the selected totals.
        if (ENTRYENTITY.equals(grid.getKey())) {
            updateSelectedValue();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        String operateKey = ((AbstractOperate) beforeDoOperationEventArgs.getSource()).getOperateKey();
        // All checks below apply only to the settle operation; other operations pass through
        // untouched.
        if (ACOUNT.equals(operateKey)) {
            // Set by confirmCallBack after the user accepts the monitor warning; it is removed so
            // the bypass applies to this single run.
            if (null != getPageCache().get("continue")) {
                getPageCache().remove("continue");
                return;
            }
            // Builds params only for selected rows that carry goods, with stock queried at the
            // cart quantity.
            Map<Long, MalMatGoodsInitParam> goodsInitParamMap = getGoodsInitParam(getSelectIndexs(), true);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(goodsInitParamMap);
            // No goods on any selected row cancels with a prompt to select a row that has goods.
            if (malGoodsMap.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("请至少选择一行有商品的行进行结算。", "MalPurchasePlugin_1", SCM_MAL_FORMPLUGIN));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            Set<String> supplierIdSet = new HashSet<>(malGoodsMap.size());
            Map<String, List<String>> ecSkuMap = new HashMap<>(16);
            List<String> abnormalPriceSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalStockSkuList = new ArrayList<>(malGoodsMap.size());
            List<String> abnormalMinOrderQtySkuList = new ArrayList<>(malGoodsMap.size());
            boolean existSameGoods = false;
            Set<String> skuSet = new HashSet<>(malGoodsMap.size());

            List<Long> prodIds = new ArrayList<>(1024);
            for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                MalGoods malGoods = entry.getValue();
                // Goods with an empty product id are left out of the product list given to
                // setMsgView.
                if (malGoods == null || malGoods.getProductId().isEmpty()) {
                    continue;
                }
                prodIds.add(Long.parseLong(malGoods.getProductId()));
            }

            DynamicObjectCollection planDynCol = queryMalPlan();
            if (planDynCol.size() > 0) {
                // Only runs when plans exist; a true result cancels settlement.
                Boolean isView = MalProductUtil.setMsgView(this.getView(), prodIds, "settle", planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id"));
                if (isView) {
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
            }
            // One pass gathers supplier ids, SKUs per platform, and SKUs with price at or below
            // zero, stock short of the cart quantity, quantity under the minimum order, or a
            // repeated number.
            for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
                MalGoods malGoods = entry.getValue();
                if (malGoods == null) {
                    continue;
                }
                supplierIdSet.add(malGoods.getSupplierId());
                List<String> ecSkuList = ecSkuMap.computeIfAbsent(malGoods.getPlatform(), s -> new ArrayList<>());
                ecSkuList.add(malGoods.getNumber());
                if (malGoods.getTaxPrice().compareTo(BigDecimal.ZERO) <= 0) {
                    abnormalPriceSkuList.add(malGoods.getNumber());
                }
                if (!malGoods.validateStock(goodsInitParamMap.get(entry.getKey()).getQty())) {
                    abnormalStockSkuList.add(malGoods.getNumber());
                }
                if (malGoods.getMinOrderQty() != null && malGoods.getMinOrderQty().compareTo(goodsInitParamMap.get(entry.getKey()).getQty()) > 0) {
                    abnormalMinOrderQtySkuList.add(malGoods.getNumber());
                }
                if (StringUtils.isNotEmpty(malGoods.getNumber()) && !existSameGoods) {
                    // Once a duplicate is found the flag stays true; SKUs A, B, A make the third
                    // add fail.
                    existSameGoods = !skuSet.add(malGoods.getNumber());
                }
            }

            // Checks run in a fixed order and the first failing one shows its message and cancels,
            // so at most one message appears per attempt.
            if (validateSkuLimit(ecSkuMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            // Self-platform stock is checked separately because it honours the unlimited-inventory
            // parameter.
            if (!validSelfStock(malGoodsMap, goodsInitParamMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            if (!abnormalPriceSkuList.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("选择的商品部分价格异常，请联系商家或管理员。", "MalPurchasePlugin_4", SCM_MAL_FORMPLUGIN),
                        ResManager.loadKDString("商品编码：{0}", "MalPurchasePlugin_3", SCM_MAL_FORMPLUGIN, String.join(",", abnormalPriceSkuList)), MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalStockSkuList.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("您所选择的商品部分缺货，请联系商家或管理员。", "MalPurchasePlugin_5", SCM_MAL_FORMPLUGIN),
                        ResManager.loadKDString("商品编码：{0}", "MalPurchasePlugin_3", SCM_MAL_FORMPLUGIN, String.join(",", abnormalStockSkuList)),
                        MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (!abnormalMinOrderQtySkuList.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("您所选择的商品的采购数量未达到起订量。", "MalPurchasePlugin_15", SCM_MAL_FORMPLUGIN),
                        ResManager.loadKDString("商品编码：{0}", "MalPurchasePlugin_3", SCM_MAL_FORMPLUGIN, String.join(",", abnormalMinOrderQtySkuList)),
                        MessageTypes.Default);
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (supplierIdSet.size() > MAX_COUNT_SUPPLIER) {
                getView().showMessage(ResManager.loadKDString("系统最大支持10个商家同时下单，请修改下单商品。", "MalPurchasePlugin_6", SCM_MAL_FORMPLUGIN));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            if (existSameGoods) {
                getView().showMessage(ResManager.loadKDString("结算所选商品行不能存在相同的商品。", "MalPurchasePlugin_7", SCM_MAL_FORMPLUGIN));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            // Mixed requesting or receiving organisations among selected rows with goods cancel
            // settlement.
            if (existDifferentOrg()) {
                getView().showMessage(ResManager.loadKDString("请选择申请组织和收货组织均相同的商品行进行结算。",
                        "MalPurchasePlugin_8", SCM_MAL_FORMPLUGIN));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            // This check may open a confirm box; the operation is cancelled now and a Yes answer
            // invokes it again with the continue flag set.
            if (!validateMalGoodsMonitorRule(malGoodsMap)) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }
    }

    /**
     * Returns false either when a blocking rule is hit, with a message, or when only a notify rule
     * is hit, with a confirm box offering to continue.
     */
    private boolean validateMalGoodsMonitorRule(Map<Long, MalGoods> malGoodsMap) {
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> map : malGoodsMap.entrySet()) {
            MalGoods malGoods = map.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    // Product pool ids are collected only for self-source products, alongside
                    // every product id.
                    goodsPoolIds.add(malGoods.getGoodsInfo().getProdPoolId());
                }
            }
        }
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                // A non-empty disable message blocks the order outright and is checked before any
                // notify message.
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志"
                            , "MalPurchasePlugin_19", SCM_MAL_FORMPLUGIN);
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志"
                            , "MalPurchasePlugin_20", SCM_MAL_FORMPLUGIN);
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalPurchasePlugin_21", SCM_MAL_FORMPLUGIN));
                    // The Yes button is relabelled as continue; its callback id routes to
                    // confirmCallBack, which re-invokes settlement.
                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only selected rows with a goods number count; more than one distinct requesting org or
     * receiving org among them returns true.
     */
    private boolean existDifferentOrg() {
        int[] selectIndexs = getSelectIndexs();
        Set<Object> entryReqOrgSet = new HashSet<>(selectIndexs.length * 2);
        Set<Object> entryRcvOrgSet = new HashSet<>(selectIndexs.length * 2);
        for (int selectIndex : selectIndexs) {
            DynamicObject entryReqOrg = (DynamicObject) getModel().getValue("entryreqorg", selectIndex);
            DynamicObject entryRcvOrg = (DynamicObject) getModel().getValue("entryrcvorg", selectIndex);
            if (entryReqOrg != null && !ObjectUtils.isEmpty(getModel().getValue(CART_NUMBER, selectIndex))) {
                entryReqOrgSet.add(entryReqOrg.getPkValue());
            }
            if (entryRcvOrg != null && !ObjectUtils.isEmpty(getModel().getValue(CART_NUMBER, selectIndex))) {
                entryRcvOrgSet.add(entryRcvOrg.getPkValue());
            }
        }
        return entryReqOrgSet.size() > 1 || entryRcvOrgSet.size() > 1;
    }

    /**
     * Returns true when any platform's SKU count exceeds its admission limit, the reverse sense of
     * the other validators; a limit of 50 with 51 SKUs fails, 50 passes.
     */
    private boolean validateSkuLimit(Map<String, List<String>> ecSkuMap) {
        Map<String, Integer> ecSkuNumLimitMap = MalEcAdmit.getEcSkuLimitNum();
        // An empty limit map means no platform has a limit and nothing is checked.
        if (!ecSkuNumLimitMap.isEmpty()) {
            StringBuilder tipMsg = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : ecSkuMap.entrySet()) {
                if (ecSkuNumLimitMap.containsKey(entry.getKey())) {
                    if (ecSkuNumLimitMap.get(entry.getKey()) < entry.getValue().size()) {
                        // Each exceeded platform adds a sentence with its name and limit followed
                        // by a comma, then a closing instruction is appended once.
                        String msg = ResManager.loadKDString("{0}结算商品个数超过电商限制数{1}。",
                                "MalPurchasePlugin_9", SCM_MAL_FORMPLUGIN
                                , EcPlatformEnum.fromVal(entry.getKey()).getName(), ecSkuNumLimitMap.get(entry.getKey()));
                        tipMsg.append(msg);
                        tipMsg.append(',');
                    }
                }
            }
            if (tipMsg.length() > 0) {
                tipMsg.append(ResManager.loadKDString("请重新选择结算商品或联系管理员处理。", "MalPurchasePlugin_10", SCM_MAL_FORMPLUGIN));
                this.getView().showMessage(tipMsg.toString());
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Operations run client-side actions after the framework finished them; settle reaches
        // here only when beforeDoOperation did not cancel.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "refreshcart":
                refresh();
                break;
            case ACOUNT:
                // Opens order placement for the selected rows; its close is handled in
                // closedCallBack under the same key.
                openMakeOrderPage();
                break;
            case "clear_nostock_goods":
                clearNoStockGoods();
                break;
            case "checkall":
                checkAll();
                break;
            case "staddress":
                modifyReceipt();
                break;
            default:
        }
    }

    private void pickGoods(int rowIndex) {
        // The row index is cached before the form opens so the close callback knows which row to
        // update; a row without material returns before showing.
        getPageCache().put(PICK_ROW_INDEX, String.valueOf(rowIndex));
        List<String> list = new ArrayList<>(1);
        list.add(GOODS);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject materialDyn = (DynamicObject) getModel().getValue(CART_ERPMAT, rowIndex);
        if (materialDyn == null) {
            return;
        }

        Map<String, Object> searchParamMap = new HashMap<>();
        // The pick form searches by material name within the goods field, with the material id and
        // the header org passed as filters.
        searchParamMap.put("searchText", materialDyn.getString("name"));
        searchParamMap.put(MATERIAL, materialDyn.getLong("id"));
        searchParamMap.put("searchFields", list);
        DynamicObject orgDyn = (DynamicObject) getModel().getValue(ORG);
        if (orgDyn != null) {
            searchParamMap.put("purchase_org", orgDyn.getString(ID));
        }
        showParameter.setCustomParams(searchParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, PICK_GOODS));
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    private void modifyReceipt() {
        // Reads the header org's id field directly; a null or 0 id opens the receipt list without
        // an org filter.
        Long org = (Long) this.getModel().getValue("org_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表", "MalPurchasePlugin_11", SCM_MAL_FORMPLUGIN));
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (org != null && org != 0) {
            param.setCustomParam("query_org", String.valueOf(org));
        }
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        this.getView().showForm(param);
    }


    // ~ 规则
    // ------------------------------------------------------------------------------------------------

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 商品映射改变后重新填充商品信息
        if (GOODSMAPPING.equals(e.getProperty().getName())) {
            // Only the first changed row is handled; goods are rebuilt from the newly chosen
            // mapping because the row's goods fields still hold the old goods.
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstanceOfInitParamMap(getGoodsInitParamFromGoodsMapping(new int[]{e.getChangeSet()[0].getRowIndex()}, false));
            fillGoods(malGoodsMap);
            // The changed row becomes the selection, then ladder-price links and the price-monitor
            // event follow the new goods.
            selectRow(e.getChangeSet()[0].getRowIndex());
            // 更新阶梯价
            setEnableLadprice();
            //触发价格监控事件
            setClickPriceMonitor(e.getChangeSet()[0].getRowIndex());
        }
        if (CART_QTY.equals(e.getProperty().getName())) {
            BigDecimal newQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // An invalid quantity is replaced by the previous value, which sends another change
            // through this same handler.
            if (validateQty(newQty, rowIndex)) {
                updateCartAmount(newQty, rowIndex);
            } else {
                getModel().setValue(CART_QTY, e.getChangeSet()[0].getOldValue(), rowIndex);
            }
        }
        // Totals are recomputed after every property change, including ones not handled above.
        updateSelectedValue();
    }

    private boolean validateQty(BigDecimal newQty, int rowIndex) {
        BigDecimal maxPurchaseQty = (BigDecimal) getModel().getValue(MAX_PURCHASEQTY, rowIndex);
        // Accepts quantities in the range above zero up to and including the maximum; with maximum
        // 5, 5 passes while 0 and 6 are rejected.
        if (maxPurchaseQty.compareTo(newQty) >= 0 && newQty.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }
        getView().showMessage(ResManager.loadKDString("数量请填写大于0且小于最大采购量{0}的值。", "MalPurchasePlugin_12", SCM_MAL_FORMPLUGIN, maxPurchaseQty));
        return false;
    }

    private void updateCartAmount(BigDecimal newQty, int index) {
        // The ladder price for the new quantity is applied first, then the amount is recomputed
        // with newQty, so price 10 and quantity 3 give 30.
        setLadderPrice(index);
        BigDecimal cartPrice = (BigDecimal) getModel().getValue(CART_PRICE, index);
        getModel().setValue(CART_AMOUNT, cartPrice.multiply(newQty), index);
    }

    //阶梯价梯度价格计算
    private void setLadderPrice(int index) {
        // Rows without goods are skipped; goods are re-priced at the row's quantity so the tax
        // price follows that quantity.
        if (null != getModel().getValue(CART_GOODS, index)) {
            long goodsId = Long.parseLong(String.valueOf(getModel().getValue(CART_GOODS, index)));
            BigDecimal qty = CommonUtil.getBigDecimalPro(getModel().getValue(CART_QTY, index));
            String source = (String) getModel().getValue(CART_GOODSOURCE, index);
            // Builds the goods for the current quantity and header org; a null result leaves price
            // and amount unchanged.
            MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(goodsId, source, qty, null, getOrgId()), false, false);
            if (null != malGoods) {
                getModel().setValue(CART_PRICE, malGoods.getTaxPrice(), index);
                BigDecimal cartPrice = (BigDecimal) getModel().getValue(CART_PRICE, index);
                getModel().setValue(CART_AMOUNT, cartPrice.multiply(qty), index);
            }
        }
    }

    /*
     * 填充商品信息
     */
    private void fillGoods(Map<Long, MalGoods> malGoodsMap) {
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        int count = getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < count; i++) {
            Object planEntryId = getModel().getValue(PLANENTRYID, i);
            if (ObjectUtils.isEmpty(planEntryId)) {
                continue;
            }
            MalGoods malGoods = malGoodsMap.get(Long.valueOf(String.valueOf(planEntryId)));
            if (malGoods != null) {
                fillRowGoods(malGoods, i, selfInventoryUnlimited);
            }
        }
        // One view refresh after all rows keeps the client in step with the model changes made in
        // init mode.
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Init mode wraps the writes, and passing empty goods blanks a row, as clearNoStockGoods does.
     */
    private void fillRowGoods(MalGoods malGoods, int index, boolean selfInventoryUnlimited) {
        getModel().beginInit();
        // Stock text is written before setGoodsStatus runs because the status check reads this
        // field back.
        getModel().setValue("cart_stock_qty", fillGoodsStock(malGoods, selfInventoryUnlimited), index);
        getModel().setValue("cart_supplier", malGoods.getSupplierId(), index);
        getModel().setValue(CART_NUMBER, malGoods.getNumber(), index);
        getModel().setValue(CART_GOODS, malGoods.getId(), index);
        getModel().setValue(GOODS, malGoods.getId(), index);
        getModel().setValue(CART_GOODSOURCE, malGoods.getPlatform(), index);
        getModel().setValue(CART_DESC, malGoods.getModel(), index);
        getModel().setValue("cart_pic", malGoods.getThumbnail(), index);
        getModel().setValue(CART_NAME, malGoods.getName(), index);
        getModel().setValue(CART_UNIT, malGoods.getUnitId(), index);
        getModel().setValue(CART_PRICE, malGoods.getTaxPrice(), index);
        // Amount uses the row's current quantity, so a quantity edit made before the goods change
        // keeps its value.
        getModel().setValue(CART_AMOUNT, malGoods.getTaxPrice().multiply((BigDecimal) getModel().getValue(CART_QTY, index)), index);
        getModel().setValue("minorderqty_unit", malGoods.getUnitId(), index);
        getModel().setValue("cart_minorderqty", malGoods.getMinOrderQty(), index);
        getModel().setValue("cart_leadtime", malGoods.getLeadtime(), index);
        setGoodsStatus(malGoods, index);
        getModel().endInit();
    }

    /**
     * Sets status 1 with a reason for the first failing check, or status 0 and an empty reason
     * when all pass.
     */
    private void setGoodsStatus(MalGoods malGoods, int index) {
        String desc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17", SCM_MAL_FORMPLUGIN);
        String stockDesc = String.valueOf(getModel().getValue("cart_stock_qty", index));
        String goodsource = malGoods.getPlatform();
        if (!malGoods.validateOrgSaleable(getOrgId())) {
            getModel().setValue("cart_goodsstatus", 1, index);
            getModel().setValue("noinventorytext", ResManager.loadKDString("不可售", "MalPurchasePlugin_24", SCM_MAL_FORMPLUGIN), index);
            return;
        }
        if (!malGoods.validateMallStatus()) {
            getModel().setValue("cart_goodsstatus", 1, index);
            getModel().setValue("noinventorytext", ResManager.loadKDString("已下架", "MalPurchasePlugin_23", SCM_MAL_FORMPLUGIN), index);
            return;
        }

        // Self goods need mall status SOLD and supplier mall status "B"; other platforms need mall
        // status "1" and "B"; otherwise the row is marked off-shelf.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
            if (!(MallStatusEnum.SOLD.getVal().equals(malGoods.getGoodsInfo().getMallStatus())
                    && "B".equals(malGoods.getGoodsInfo().getSupplierMallStatus()))) {
                getModel().setValue("cart_goodsstatus", 1, index);
                getModel().setValue("noinventorytext", ResManager.loadKDString("已下架", "MalPurchasePlugin_23", SCM_MAL_FORMPLUGIN), index);
                return;
            }
        } else if (!("1".equals(malGoods.getGoodsInfo().getMallStatus())
                && "B".equals(malGoods.getGoodsInfo().getSupplierMallStatus()))) {
            getModel().setValue("cart_goodsstatus", 1, index);
            getModel().setValue("noinventorytext", ResManager.loadKDString("已下架", "MalPurchasePlugin_23", SCM_MAL_FORMPLUGIN), index);
            return;
        }

        // Self goods count as out of stock only when the stored label is "insufficient"; others
        // fail when one unit is not in stock.
        if ((desc.equals(stockDesc)
                && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource))
                || (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)
                && !malGoods.validateStock(BigDecimal.ONE))) {
            getModel().setValue("cart_goodsstatus", 1, index);
            getModel().setValue("noinventorytext", ResManager.loadKDString("无货", "MalPurchasePlugin_14", SCM_MAL_FORMPLUGIN), index);
            return;
        }
        getModel().setValue("cart_goodsstatus", 0, index);
        getModel().setValue("noinventorytext", "", index);
    }

    /**
     * A null stock text means no stock information and returns the out-of-stock label for any
     * platform.
     */
    private String fillGoodsStock(MalGoods malGoods, boolean selfInventoryUnlimited) {
        String stockDesc = malGoods.getStockDesc();
        if (stockDesc == null) {
            return ResManager.loadKDString("无货", "MalPurchasePlugin_14", SCM_MAL_FORMPLUGIN);
        }

        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            // For self goods an empty text means sufficient stock; a numeric text at or below zero
            // becomes sufficient under unlimited inventory, otherwise insufficient.
            if ("".equals(stockDesc)) {
                stockDesc = ResManager.loadKDString("库存充足", "MalPurchasePlugin_16", SCM_MAL_FORMPLUGIN);
            } else {
                // A positive quantity such as "12" is returned unchanged as the number; a
                // non-numeric text would throw here.
                BigDecimal stockQty = new BigDecimal(stockDesc);
                if (stockQty.compareTo(BigDecimal.ZERO) <= 0) {
                    if (selfInventoryUnlimited) {
                        stockDesc = ResManager.loadKDString("库存充足", "MalPurchasePlugin_16", SCM_MAL_FORMPLUGIN);
                    } else {
                        stockDesc = ResManager.loadKDString("库存不足", "MalPurchasePlugin_17", SCM_MAL_FORMPLUGIN);
                    }
                }
            }
        }
        // Texts from other platforms are returned as given.
        return stockDesc;
    }

    /**
     * Builds one param per row that has both material and goods, keyed by plan entry id; rows
     * missing either are skipped.
     */
    private Map<Long, MalMatGoodsInitParam> getGoodsInitParam(int[] rowIndexs, boolean isValidateStock) {
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();
        if (rowIndexs == null || rowIndexs.length == 0) {
            return res;
        }
        String addressId = getPageCache().get(ADDRESS);
        for (int rowIndex : rowIndexs) {
            DynamicObject materialDyn = (DynamicObject) getModel().getValue(CART_ERPMAT, rowIndex);
            if (materialDyn == null) {
                continue;
            }
            MalMatGoodsInitParam malMatGoodsInitParam = new MalMatGoodsInitParam(materialDyn.getLong("id"),
                    (BigDecimal) getModel().getValue(CART_QTY, rowIndex), addressId,
                    Long.valueOf((String) getModel().getValue(PLANENTRYID, rowIndex)));
            // Every row gets the header org as its requesting org, whatever its own entry org.
            DynamicObject headerOrg = (DynamicObject) getModel().getValue(HEADER_ORG);
            if (headerOrg != null) {
                malMatGoodsInitParam.setEntryReqOrgId(headerOrg.getLong("id"));
            }
            if (isGoodsNotEmpty(rowIndex)) {
                malMatGoodsInitParam.setGoodsId(Long.valueOf(String.valueOf(getModel().getValue(CART_GOODS, rowIndex))));
                malMatGoodsInitParam.setGoodsUnitId(Long.valueOf((String) getModel().getValue(CART_UNIT, rowIndex)));
                // Stock is queried at the cart quantity only when validating settlement; refresh
                // and clearing skip it.
                if (isValidateStock) {
                    malMatGoodsInitParam.setQtyForQueryStock((BigDecimal) getModel().getValue(CART_QTY, rowIndex));
                }
                malMatGoodsInitParam.setSku(String.valueOf(getModel().getValue(CART_NUMBER, rowIndex)));
                malMatGoodsInitParam.setPlatform(String.valueOf(getModel().getValue(CART_GOODSOURCE, rowIndex)));
                res.put(malMatGoodsInitParam.getPlanEntryId(), malMatGoodsInitParam);
            }
        }
        return res;
    }

    private boolean isGoodsNotEmpty(int rowIndex) {
        // Goods count as present only when the value is non-empty and is not the string "0".
        return !ObjectUtils.isEmpty(getModel().getValue(CART_GOODS, rowIndex)) && !"0".equals(getModel().getValue(CART_GOODS, rowIndex));
    }


    /**
     * Takes goods id, unit, number and source from the mapping record, not from the row, because
     * the row still shows its previous goods.
     */
    private Map<Long, MalMatGoodsInitParam> getGoodsInitParamFromGoodsMapping(int[] rowIndexs, boolean isValidateStock) {
        Map<Long, MalMatGoodsInitParam> res = new HashMap<>();
        if (rowIndexs == null || rowIndexs.length == 0) {
            return res;
        }
        Set<Long> goodsMappingIds = new HashSet<>(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            DynamicObject goodsMappingDyn = (DynamicObject) getModel().getValue(GOODSMAPPING, rowIndex);
            if (goodsMappingDyn != null) {
                goodsMappingIds.add(goodsMappingDyn.getLong("id"));
            }
        }
        // One query loads all chosen mappings; rows without a mapping or material are skipped
        // below.
        Map<Long, DynamicObject> goodsMappingMap = queryGoodsMappingByIds(goodsMappingIds);

        String addressId = getPageCache().get(ADDRESS);
        for (int rowIndex : rowIndexs) {
            DynamicObject materialDyn = (DynamicObject) getModel().getValue(CART_ERPMAT, rowIndex);
            if (materialDyn == null) {
                continue;
            }
            DynamicObject goodsMappingDyn = (DynamicObject) getModel().getValue(GOODSMAPPING, rowIndex);
            if (goodsMappingDyn == null) {
                continue;
            }
            goodsMappingDyn = goodsMappingMap.get(goodsMappingDyn.getLong("id"));
            MalMatGoodsInitParam malMatGoodsInitParam = new MalMatGoodsInitParam(materialDyn.getLong("id"),
                    (BigDecimal) getModel().getValue(CART_QTY, rowIndex), addressId,
                    Long.valueOf((String) getModel().getValue(PLANENTRYID, rowIndex)));
            DynamicObject headerOrg = (DynamicObject) getModel().getValue(HEADER_ORG);
            if (headerOrg != null) {
                malMatGoodsInitParam.setEntryReqOrgId(headerOrg.getLong("id"));
            }
            malMatGoodsInitParam.setGoodsUnitId(goodsMappingDyn.getLong("goods.unit.id"));
            if (isValidateStock) {
                malMatGoodsInitParam.setQtyForQueryStock((BigDecimal) getModel().getValue(CART_QTY, rowIndex));
            }
            malMatGoodsInitParam.setGoodsId(goodsMappingDyn.getLong("goods.id"));
            malMatGoodsInitParam.setSku(goodsMappingDyn.getString("goods.number"));
            malMatGoodsInitParam.setPlatform(goodsMappingDyn.getString("goods.source"));
            res.put(malMatGoodsInitParam.getPlanEntryId(), malMatGoodsInitParam);
        }
        return res;
    }

    private void checkAll() {
        CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
        // The cached flag toggles: present means the last click selected all, so this click clears
        // the selection and the flag.
        String selected = getPageCache().get(SELECTED);
        if (selected != null) {
            cardEntry.selectRows(new int[0], 0);
            getPageCache().put(SELECTED, null);
            updateSelectedValue();
            return;
        }
        getPageCache().put(SELECTED, "1");
        // Selects every row and puts the focus on the first.
        cardEntry.selectRows(IntStream.range(0, getModel().getEntryRowCount(ENTRYENTITY)).toArray(), 0);
        updateSelectedValue();
    }

    private void clearNoStockGoods() {
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        // Stock is fetched for all rows with goods and looked up by goods id below.
        Map<Long, MalStock> malStockMap = MalStock.batchInstanceOfGoodsInitParam(getGoodsInitParam(
                IntStream.range(0, getModel().getEntryRowCount(ENTRYENTITY)).toArray(), false));
        int[] selectedIndexs = getSelectIndexs();
        for (int i = 0; i < getModel().getEntryRowCount(ENTRYENTITY); i++) {
            DynamicObject goodsDyn = (DynamicObject) getModel().getValue(GOODS, i);
            if (goodsDyn == null) {
                continue;
            }
            MalStock malStock = malStockMap.get(goodsDyn.getLong("id"));
            // Rows whose goods cannot supply one unit are blanked, lose their mapping and drop out
            // of the kept selection.
            if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malStock, BigDecimal.ONE)) {
                fillRowGoods(MalGoods.EMPTY_GOODS, i, selfInventoryUnlimited);
                getModel().setValue(GOODSMAPPING, null, i);
                selectedIndexs = removeSelectedIndex(selectedIndexs, i);
            }
        }
        getView().updateView(ENTRYENTITY);
        // 无货清除后更新阶梯价
        setEnableLadprice();
        // If nothing stays selected the grid selection is left as is.
        if (selectedIndexs.length == 0) {
            return;
        }
        selectRows(selectedIndexs);
    }

    /**
     * Filters out one index, so [0, 2, 3] without 2 becomes [0, 3].
     */
    private int[] removeSelectedIndex(int[] selectedIndexs, int removeIndex) {
        return Arrays.stream(selectedIndexs).filter(index -> removeIndex != index).toArray();
    }

    private void selectRows(int[] selectedIndexArr) {
        CardEntry entry = this.getControl(ENTRYENTITY);
        // 清除后第一行选中
        entry.selectRows(selectedIndexArr, selectedIndexArr[0]);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("mal_receiptlist".equals(actionId)) {
            // The receipt list returns the map address for display, the division id for goods
            // params and the receipt id for order placement; prices and stock are then refreshed
            // for the new address.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                getModel().setValue(ADDRESS, returnData.get("mapaddress"));
                getPageCache().put(ADDRESS, (String) returnData.get("address"));
                getPageCache().put(CACHE_ADDRESS, (String) returnData.get("id"));
                refresh();
            }
        }
        if (PICK_GOODS.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            Object goodsMapping = returnData.get(GOODSMAPPING);
            if (!ObjectUtils.isEmpty(goodsMapping)) {
                // Setting the mapping fires propertyChanged, which fills the row's goods, so the
                // returned mapping is all that is written here.
                int index = Integer.parseInt(getPageCache().get(PICK_ROW_INDEX));
                getModel().setValue(GOODSMAPPING, goodsMapping, index);
                selectRow(index);
            }
            // 选购商品成功后更新阶梯价
            setEnableLadprice();
        }
        if (ACOUNT.equals(actionId)) {
            // After a placed order the plans are re-queried and rows rebuilt; any other return
            // only refreshes goods on the current rows.
            if ("PLACED_ORDER".equals(String.valueOf(closedCallBackEvent.getReturnData()))) {
                allotInitDynamicData();
            } else {
                refresh();
            }
        }
    }

    private void setClickPriceMonitor(int index) {
        Object cart_goods = getModel().getValue(CART_GOODS, index);
        Object goodsource = getModel().getValue(CART_GOODSOURCE, index);
        // Only rows with goods from a non-self platform raise the price-monitor event.
        if (!ObjectUtils.isEmpty(cart_goods) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
            List<Long> goodsIds = new ArrayList<>(16);
            goodsIds.add(Long.parseLong(String.valueOf(cart_goods)));
            this.doClickPriceMonitorEvent(goodsIds);
        }
    }

    private void doClickPriceMonitorEvent(List<Long> goodsIds) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("goodsIds", goodsIds);
        // The subscription receives JSON of the form {"goodsIds":[...]}.
        EventServiceHelper.triggerEventSubscribe("pmm_ecgoods.pricemonitor", SerializationUtils.toJsonString(dataMap));
    }


    private void selectRow(int index) {
        CardEntry entry = this.getControl(ENTRYENTITY);
        // Selects just this row and focuses it, replacing any previous selection.
        entry.selectRows(new int[]{index}, index);
    }

    // ~ 内部
    // --------------------------------------------------------------------------------------------------
    private void refresh() {
        // All rows are rebuilt from their current goods fields, refilled, and totals and
        // ladder-price links updated.
        Map<Long, MalGoods> malGoods = MalGoods.batchInstanceOfInitParamMap(getGoodsInitParam(
                IntStream.range(0, getModel().getEntryRowCount(ENTRYENTITY)).toArray(), false));
        fillGoods(malGoods);
        updateSelectedValue();
        // 按阶梯价设置查看入口可见性
        setEnableLadprice();
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int currentIndex = hyperLinkClickEvent.getRowIndex();
        // Clicking the name, number or description opens the goods detail page in a new window,
        // passing the header org when set.
        if (CART_NAME.equals(hyperLinkClickEvent.getFieldName())
                || CART_NUMBER.equals(hyperLinkClickEvent.getFieldName())
                || CART_DESC.equals(hyperLinkClickEvent.getFieldName())) {
            DynamicObject row = getModel().getEntryRowEntity(ENTRYENTITY, currentIndex);
            String source = row.getString(CART_GOODSOURCE);
            DynamicObject orgDyn = (DynamicObject) getModel().getValue(HEADER_ORG);
            Map<String, Object> customParamMap = new HashMap<>(1);
            if (orgDyn != null) {
                customParamMap.put("purchase_org", orgDyn.getString(ID));
            }
            this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(row.getString(CART_GOODS)
                    , row.getString(CART_NUMBER), source, row.getString(CART_NAME)
                    , MAL_PURCHASE, ShowType.NewWindow, customParamMap, null));
        }
        if (GOODSMAPPING_CLICK.equals(hyperLinkClickEvent.getFieldName())) {
            BasedataEdit goodsMapping = this.getControl(GOODSMAPPING);
            // Triggers the goods-mapping F7 as if the field were clicked, so beforeF7Select
            // applies the material filter.
            goodsMapping.click();
        }
        if (PICK_GOODS.equals(hyperLinkClickEvent.getFieldName())) {
            pickGoods(hyperLinkClickEvent.getRowIndex());
        }
        Object src = hyperLinkClickEvent.getSource();
        // Any hyperlink on the cart entry also recomputes totals, since the click may change the
        // selection.
        if (src instanceof CardEntry && ENTRYENTITY.equals(((CardEntry) src).getEntryKey())) {
            updateSelectedValue();
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject row = getModel().getEntryRowEntity(ENTRYENTITY, currentIndex);
        // The ladder-price dialog is opened for the clicked row.
        if ("viewladderprice".equals(fieldName)) {
            showLadderPrice(row);
        }
    }

    private void showLadderPrice(DynamicObject row) {
        String source = row.getString(CART_GOODSOURCE);
        String goodsId = row.getString(CART_GOODS);
        // Only self-platform goods can show ladder prices; the prices are re-queried for that
        // single goods under the current org.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            List<Long> goodsIds = new ArrayList<>(1);
            goodsIds.add(Long.parseLong(goodsId));
            Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIds, getOrgId());
            if (null != goodsMap.get(Long.parseLong(goodsId))) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("status", "1");
                // The price list is passed as JSON with status "1"; goods without prices open
                // nothing.
                detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(goodsMap.get(Long.parseLong(goodsId))));
                showParameter.setCustomParams(detailParamMap);
                getView().showForm(showParameter);
            }
        }
    }

    private long getOrgId() {
        long orgId = RequestContext.get().getOrgId();
        // The header org wins over the session org whenever it is set.
        if (getModel().getValue(HEADER_ORG) != null) {
            DynamicObject purchaseOrg = (DynamicObject) getModel().getValue(HEADER_ORG);
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }

    private int[] getSelectIndexs() {
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        // Indexes come from the grid's entry state, so they reflect the client selection.
        return entryentity.getEntryState().getSelectedRows();
    }

    private void updateSelectedValue() {
        int[] selectedIndexs = getSelectIndexs();
        BigDecimal selectedQty = BigDecimal.ZERO;
        BigDecimal selectedAmount = BigDecimal.ZERO;

        // A leading -1 is treated as no selection, leaving both totals at zero.
        if (selectedIndexs.length > 0 && selectedIndexs[0] != -1) {
            for (int selectedIndex : selectedIndexs) {
                // Rows without goods add nothing; rows with quantities 2 and 3 and amounts 20 and
                // 45 give totals 5 and 65.
                if (isGoodsNotEmpty(selectedIndex)) {
                    selectedQty = selectedQty.add((BigDecimal) getModel().getValue(CART_QTY, selectedIndex));
                    selectedAmount = selectedAmount.add((BigDecimal) getModel().getValue(CART_AMOUNT, selectedIndex));
                }
            }
        }
        getModel().setValue(CART_SELECT_QTY, selectedQty);
        getModel().setValue(CART_SELECT_AMOUNT, selectedAmount);
        getView().updateView(CART_SELECT_QTY);
        getView().updateView(CART_SELECT_AMOUNT);
    }

    private DynamicObjectCollection getSelectedEntryCol() {
        int[] selectedIndexs = getSelectIndexs();

        DynamicObjectCollection selectedRowsDyObject = new DynamicObjectCollection();
        for (int selectedIndex : selectedIndexs) {
            DynamicObject selectedEntry = getModel().getEntryRowEntity(ENTRYENTITY, selectedIndex);
            // Only selected rows that carry goods are passed to order placement.
            if (isGoodsNotEmpty(selectedIndex)) {
                selectedRowsDyObject.add(selectedEntry);
            }
        }
        return selectedRowsDyObject;
    }

    private boolean validSelfStock(Map<Long, MalGoods> malGoodsMap, Map<Long, MalMatGoodsInitParam> goodsInitParamMap) {
        StringBuilder goodsNumberSb = new StringBuilder();
        malGoodsMap.forEach((id, malGoods) -> {
            // Only self-platform goods are checked, each against its row's cart quantity; failing
            // numbers are joined one per line.
            if (malGoods != null && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods, goodsInitParamMap.get(id).getQty())) {
                    goodsNumberSb.append(malGoods.getNumber()).append("\n");
                }
            }
        });
        if (goodsNumberSb.length() > 0) {
            boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
            // When inventory is unlimited, failed stock checks are ignored and settlement
            // continues.
            if (!selfInventoryUnlimited) {
                getView().showMessage(ResManager.loadKDString("以下商品库存不足，无法结算。",
                        "MalPurchasePlugin_18", SCM_MAL_FORMPLUGIN), goodsNumberSb.toString(), MessageTypes.Default);
                return false;
            }
        }
        return true;
    }


    private void openMakeOrderPage() {

        DynamicObjectCollection selectedEntryEntryCol = getSelectedEntryCol();
        Map<Long, String> priceMap = new HashMap<>(1024);
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(1024);
        // Each selected row's goods is built at quantity 1 with compare id 0 to fetch comparison
        // prices, not to price the order.
        for (DynamicObject dyn : selectedEntryEntryCol) {
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(dyn.getLong(CART_GOODS),
                    dyn.getString(CART_GOODSOURCE), BigDecimal.ONE, null, getOrgId());
            param.setCompareId(0L);
            malMatGoodsInitParams.add(param);
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
        for (DynamicObject info : selectedEntryEntryCol) {
            Long goodsId = info.getLong(CART_GOODS);
            MalGoods malGoods = malGoodsMap.get(goodsId);
            // The first comparison price's page id is kept per goods id and passed on as JSON.
            if (null != malGoods.getComparePrices() && malGoods.getComparePrices().size() > 0) {
                priceMap.put(goodsId, ((ComparePriceInfo) malGoods.getComparePrices().get(0)).getPageId().toString());
            }
        }

        Map<String, Object> customParam = new HashMap<>(5);
        // The place-order form receives the selected rows, selected amount, receipt id, open
        // style, a from-purchase marker, comparison page ids and the current org.
        customParam.put("slectProd", MalShopCartUtil.dyoColToMap(selectedEntryEntryCol));
        customParam.put("param_amount", getModel().getValue(CART_SELECT_AMOUNT));
        customParam.put("address", getPageCache().get(CACHE_ADDRESS));
        customParam.put("opentype", MainPageUtils.getShowType(getView().getFormShowParameter()));
        customParam.put("frompurchase", "1");
        customParam.put("compareprice", SerializationUtils.toJsonString(priceMap));
        customParam.put("orgId", getOrgId());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MAL_PLACEORDER);
        parameter.setCustomParams(customParam);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the order form returns to closedCallBack under the settle key.
        parameter.setCloseCallBack(new CloseCallBack(this, ACOUNT));
        parameter.setShowClose(true);
        parameter.setShowTitle(false);
        getView().showForm(parameter);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 按物料过滤可选的商品映射
        BasedataEdit goodsMappingEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        goodsMappingEdit.getDisplayProp();
        DynamicObject materialDyn = (DynamicObject) this.getModel().getValue(CART_ERPMAT, beforeF7SelectEvent.getRow());
        if (materialDyn != null) {
            Long materialid = materialDyn.getLong(ID);
            // Mappings of the row's material whose goods status is "C" and enable is "1" form the
            // candidate list.
            QFilter qFilter = new QFilter("material.id", "=", materialid);
            qFilter.and(new QFilter("goods.status", "=", "C"));
            qFilter.and(new QFilter("goods.enable", "=", "1"));
            DynamicObjectCollection pmm_prodmatmapping = QueryServiceHelper.query("pmm_prodmatmapping", "goods.id,goods.source", qFilter.toArray());
            Set<Long> goodIds = new HashSet<>(1024);
            for (DynamicObject mapping : pmm_prodmatmapping) {
                goodIds.add(mapping.getLong("goods.id"));
            }

            DynamicObjectCollection planDynCol = queryMalPlan();
            List<Long> prodGoodsIds = new ArrayList<>(1024);
            // With plans present, candidate goods ids are narrowed by getProdIdsByOrg for the
            // first plan's requesting org; without plans the list starts empty.
            if (!planDynCol.isEmpty()) {
                Long orgId = planDynCol.get(0).getLong(ENTRYENTITY + ".entryreqorg.id");
                prodGoodsIds.addAll(goodIds);
                prodGoodsIds = MalProductUtil.getProdIdsByOrg(prodGoodsIds, orgId);
            }

            // Goods whose source is not "1" are added back without the org check, so only source
            // "1" goods depend on that narrowing.
            for (DynamicObject goodsMappingDyn : pmm_prodmatmapping) {
                if (!"1".equals(goodsMappingDyn.getString("goods.source"))) {
                    prodGoodsIds.add(goodsMappingDyn.getLong("goods.id"));
                }
            }
            qFilter = new QFilter("material.id", "=", materialid);
            qFilter.and(new QFilter("goods.id", "in", prodGoodsIds));
            // The final filter allows only the row's material and the surviving goods ids.
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Locks are released both here and on page release, so a page that is disposed without a
        // normal close also frees them.
        releaseMutex();
    }

    @Override
    public void pageRelease(EventObject e) {
        releaseMutex();
    }
}
