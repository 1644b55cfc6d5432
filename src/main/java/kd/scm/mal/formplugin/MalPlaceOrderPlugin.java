/*
 * Drives the mall place-order form. It builds a place-order request either from a serialized
 * request passed by the caller or from the cart rows and loose custom parameters, asks
 * MalPlaceOrderService for a priced order model grouped by supplier, and renders group n into
 * panel, entry and head fields suffixed n (entryentity1, entryentity2, ...). Both the request and
 * the computed model are kept as JSON in the page cache. Edits to quantity, address, department or
 * rows change the cached request and rebuild the page through updatePage. Making an order runs
 * checks in beforeDoOperation, which may pause on confirmations that confirmCallBack resumes, then
 * copies the form into mal_order objects, one per platform, and saves them with the uploaded
 * attachments.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalFreightInfo;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalStock;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.domain.service.MalMaxPurchaseQtyService;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.LadderPriceInfo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 商城下单
 **/
public class MalPlaceOrderPlugin extends AbstractFormPlugin implements UploadListener,
        RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener, AttachmentMarkListener {
    private static final Log log = LogFactory.getLog(MalPlaceOrderPlugin.class);
    /**
     * Base key of the per-supplier entry. Group n uses PRODLIST_ETNRY + n, and every per-row field
     * key in this class carries the same group-number suffix, e.g. qty2 on entryentity2.
     */
    protected static final String PRODLIST_ETNRY = "entryentity";
    protected static final String ADD_RECEIPT = "addreceipt";
    protected static final String MODIFY_RECEIPT = "modifyreceipt";
    protected static final String FREIGHT = "freight";
    protected static final String TOTAL_REALPAY = "sumamount";
    protected static final String MAKE_ORDER = "makeorder";
    protected static final String PRODPANEL = "prodinfopanel";
    /**
     * Value that initDefualtBizflow writes into the bizflow field.
     */
    protected static final String BIZFLOW_PARAM = "2";
    protected static final String PRODMATMAPPING_PARAM = "0";
    /**
     * Close-callback id given to the order list that showOrderList opens. closedCallBack answers
     * it by returning PLACED_ORDER to the parent and closing this form.
     */
    private static final String CLOSEMAKEORDER = "closeMakeOrder";
    /**
     * Page-cache key holding "true" or "false" for whether the current business type is a goods
     * type. While it is true, the material and purchase-type service-attribute checks are skipped.
     */
    private static final String ISGOODSBIZTYPE = "isGoodsBizType";
    /**
     * Page-cache key storing the previous business type id, so that a declined change_biztype
     * confirmation can put it back.
     */
    private static final String OLDBIZTYPE = "oldBizType";
    // 供应商商品面板的最大数量
    private static final int MAX_ENTRYENTITY_COUNT = 10;
    private static final String FROM_CART = "fromCart";
    /**
     * Confirm-callback id for the prompt that offers to cut quantities down to the maximum that
     * may still be requested.
     */
    private static final String REPAIRE_QTY = "reset_qty";
    /**
     * Prefix of page-cache keys that map an ERP source entry id to its remaining maximum purchase
     * quantity as plain text, e.g. MAX_PURCHASE_PREFIX-1001 -> "5".
     */
    private static final String MAX_PURCHASE_PREFIX = "MAX_PURCHASE_PREFIX-";
    /**
     * Row field, suffixed by the group number, that shows how far the ordered quantity exceeds the
     * cached maximum.
     */
    private static final String DESC_QTY = "desc_qty";
    private static final String DELETESELECTENTRY = "deleteselectentry";
    private static final String AFTER_SUBMIT = "afterSubmit";
    /**
     * Page-cache key for the JSON request that every rebuild of the order model starts from.
     */
    private static final String CACHE_MAL_TO_PLACE_ORDER_PARAM = "malToPlaceOrderParam";
    /**
     * Page-cache keys that hold the department ids before and after a change while its
     * confirmation dialog is open.
     */
    private static final String NEW_DEPT_ORG_ID = "newDeptOrgId";
    private static final String OLD_DEPT_ORG_ID = "oldDeptOrgId";
    /**
     * Page-cache key for the JSON of the latest computed order model. getSupplierGroupSize, the
     * order checks and makeOrder all read it.
     */
    private static final String MAL_PLACE_ORDER_VO = "malPlaceOrderVo";
    /**
     * Page-cache key for the department present after the first load. A later department equal to
     * it restores the compare ids that were passed in.
     */
    private static final String FIRST_DEPORG = "fristDeporg";
    /**
     * Custom-parameter key of a JSON map from goods id (as text) to compare id.
     */
    private static final String COMPAREPRICE = "compareprice";

    /**
     * Listeners are bound per supplier group, so the group count is read from the cached order
     * model, and groups past that count get none. The grid, product panel and invoice-type
     * controls of each counted group are used directly. The material, purchase type, goods use and
     * entry cost project editors are null-checked before listeners are added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        int groupSize = getSupplierGroupSize();
        for (int i = 1; i <= groupSize; i++) {
            EntryGrid grid = this.getView().getControl(PRODLIST_ETNRY + i);
            grid.addRowClickListener(this);
            grid.addHyperClickListener(this);
            Container prodinfoContainer = this.getControl("prodinfopanel" + i);
            prodinfoContainer.addClickListener(this);
            BasedataEdit invoicetypebd = this.getView().getControl("invoicetypebd" + i);
            invoicetypebd.addBeforeF7SelectListener(this);
        }
        Button makeOrderBtn = this.getView().getControl(MAKE_ORDER);
        makeOrderBtn.addClickListener(this);
        BasedataEdit depEdit = this.getView().getControl("deporg");
        depEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.addBeforeF7SelectListener(this);
        BasedataEdit settleEdit = this.getView().getControl("settleorg");
        settleEdit.addBeforeF7SelectListener(this);
        BasedataEdit bussinessType = this.getView().getControl("businesstype");
        bussinessType.addBeforeF7SelectListener(this);
        BasedataEdit expenseorgEdit = this.getView().getControl("expenseorg");
        expenseorgEdit.addBeforeF7SelectListener(this);
        BasedataEdit costprojectEdit = this.getView().getControl("costproject");
        costprojectEdit.addBeforeF7SelectListener(this);
        for (int i = 1; i <= groupSize; i++) {
            BasedataEdit materialEdit = this.getView().getControl("material" + i);
            BasedataEdit purTypeEdit = this.getView().getControl("purtype" + i);
            BasedataEdit goodsUseEdit = this.getView().getControl("goodsuse" + i);
            BasedataEdit entryCostProjectEdit = this.getControl("entrycostproject" + i);
            if (entryCostProjectEdit != null) {
                entryCostProjectEdit.addBeforeF7SelectListener(this);
            }
            if (materialEdit != null) {
                materialEdit.addBeforeF7SelectListener(this);
            }
            if (purTypeEdit != null) {
                purTypeEdit.addBeforeF7SelectListener(this);
            }
            if (goodsUseEdit != null) {
                goodsUseEdit.addBeforeF7SelectListener(this);
            }
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    /**
     * Fills the requester, builds the request, renders the page and only then caches the starting
     * department, which later department changes compare against. Any failure is logged and shown
     * as a message instead of aborting the form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            initReqPerson();
            MalToPlaceOrderParam malToPlaceOrderParam = initMalToPlaceOrderParam();
            initPage(malToPlaceOrderParam);
            cacheFirstDepOrg();
            this.getView().executeClientCommand("setCaption",
                    new Object[]{ResManager.loadKDString("商城下单", "MalPlaceOrderPlugin_78","scm-mal-formplugin")});
        } catch (Exception error) {
            log.warn(ExceptionUtil.getStackTrace(error));
            this.getView().showMessage(
                    MessageFormat.format(ResManager.loadKDString("初始化信息发生了错误：{0}。", "MalPlaceOrderPlugin_0",
                            "scm-mal-formplugin"), error.getMessage()));
        }
    }

    /**
     * Caches the request first, because every later handler rebuilds from that cached copy. It
     * then asks the service for the priced model and renders it. Unlike updatePage, it does not
     * copy form values into the model.
     */
    private void initPage(MalToPlaceOrderParam malToPlaceOrderParam) {
        getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM, SerializationUtils.toJsonString(malToPlaceOrderParam));
        MalPlaceOrderVo malPlaceOrderVo = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(
                malToPlaceOrderParam);
        initPageByMalPlaceOrderVo(malPlaceOrderVo);
    }

    /**
     * Rebuild path after any edit. The new request replaces the cached one and the service
     * recomputes prices, freight and groups. syncMalPlaceOrderVo then copies the user's head and
     * row choices onto the fresh model before it is rendered, so a recompute does not drop them.
     */
    private void updatePage(MalToPlaceOrderParam malToPlaceOrderParam) {
        getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM, SerializationUtils.toJsonString(
                malToPlaceOrderParam));
        MalPlaceOrderVo malPlaceOrderVo = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(
                malToPlaceOrderParam);
        // 将界面上的标准下单模型属性同步到下单DTO中
        syncMalPlaceOrderVo(malPlaceOrderVo);
        initPageByMalPlaceOrderVo(malPlaceOrderVo);
    }

    /**
     * Groups are matched to form entries by position: the first entity in the map's iteration
     * order takes its values from entryentity1 and invoicetypebd1, the second from group 2, and so
     * on. This is the same order initByPlaceOrderEntity used to render them. Head values (business
     * type, persons, date, remark and all organisations) are copied to every group alike.
     */
    private void syncMalPlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int index = 1;
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap().values()) {
            malPlaceOrderEntity.setBusinessTypeId(dataEntity.getLong("businesstype.id"));
            malPlaceOrderEntity.setReqPersonId(dataEntity.getLong("reqperson.id"));
            malPlaceOrderEntity.setDeliDate(dataEntity.getDate("delidate"));
            malPlaceOrderEntity.setPersonId(dataEntity.getLong("person.id"));
            malPlaceOrderEntity.setRemark(dataEntity.getString("remark"));
            malPlaceOrderEntity.setInvoiceTypeId(dataEntity.getString("invoicetypebd" + index + ".id"));
            MalOrgRelation malOrgRelation = new MalOrgRelation();
            malOrgRelation.setDepOrgId(dataEntity.getLong("deporg.id"));
            malOrgRelation.setInvoiceOrgId(dataEntity.getLong("invoiceorg.id"));
            malOrgRelation.setRcvOrgId(dataEntity.getLong("rcvorg.id"));
            malOrgRelation.setSettleOrgId(dataEntity.getLong("settleorg.id"));
            malOrgRelation.setExpenseOrgId(dataEntity.getLong("expenseorg.id"));
            malOrgRelation.setPurOrgId(dataEntity.getLong("org.id"));
            malOrgRelation.setCostOrgId(dataEntity.getLong("costorg.id"));
            malPlaceOrderEntity.setMalOrgRelation(malOrgRelation);

            // Rows are matched to items by goods id compared as text. An item with no matching row
            // keeps its own values.
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity" + index);
            for (MalPlaceOrderItem malPlaceOrderItem : malPlaceOrderEntity.getPlaceOrderItemList()) {
                for (DynamicObject entry : entryCol) {
                    if (StringUtils.equals(entry.getString("goods" + index), String.valueOf(malPlaceOrderItem.getGoodsId()))){
                        malPlaceOrderItem.setGoodsUseId(entry.getLong("goodsuse"+index+".id"));
                        malPlaceOrderItem.setCostProjectId(entry.getLong("entrycostproject"+index+".id"));
                        // Only an item that already had a fixed material takes the row's material
                        // as its material. Every matched item takes the row's material as its
                        // auto-mapped material.
                        if(malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0L){
                            malPlaceOrderItem.setMaterialId(entry.getLong("material"+index+".id"));
                        }
                        malPlaceOrderItem.setAutoMappingMaterialId(entry.getLong("material"+index+".id"));
                        malPlaceOrderItem.setPurTypeId(entry.getLong("purtype"+index+".id"));
                        malPlaceOrderItem.setLineTypeId(entry.getLong("linetype"+index+".id"));
                        // The compare remark is kept only for items bound to a non-zero compare
                        // id. Other items get null.
                        if(malPlaceOrderItem.getCompareId() != null && malPlaceOrderItem.getCompareId() != 0L){
                            malPlaceOrderItem.setCompareRemark(entry.getString("compareremark"+index));
                        }else{
                            malPlaceOrderItem.setCompareRemark(null);
                        }
                        malPlaceOrderItem.setTaxRateId(entry.getLong("taxrateid"+index+".id"));
                        malPlaceOrderItem.setTaxRate(entry.getBigDecimal("taxrate"+index));
                        // The item note comes from the head field remark plus the group number,
                        // not from the row.
                        malPlaceOrderItem.setNote(dataEntity.getString("remark"+index));
                    }
                }
            }
            index++;
        }
    }

    /**
     * The model is cached before the empty check, so the cached group count always matches the
     * last service answer. Purchase-plan values from initFromPurchase are written before the org,
     * date, receipt, person and business-type defaults. Those defaults fill only fields that are
     * still empty, so plan data wins over the model's defaults.
     */
    private void initPageByMalPlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        cachePlaceOrderVo(malPlaceOrderVo);
        if (malPlaceOrderEntityMap.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("下单数据准备失败。", "MalPlaceOrderPlugin_82", "scm-mal-formplugin"));
        }
        // The currency and every default below come from whichever group the map yields first.
        MalPlaceOrderEntity firstMalPlaceOrderEntity = new ArrayList<>(malPlaceOrderEntityMap.values()).get(0);
        this.getModel().setValue("curr", firstMalPlaceOrderEntity.getCurr());
        initFromPurchase();
        setFromPurcahse();
        setFromCart();
        initDefualOrgUnit(firstMalPlaceOrderEntity);
        initDefualtBizflow();
        initDeliDate(firstMalPlaceOrderEntity);
        initReceipt(firstMalPlaceOrderEntity);
        initPerson(firstMalPlaceOrderEntity);
        initBizType(firstMalPlaceOrderEntity);
        // Extension head fields are best effort. An error there is logged, and the rest of the
        // page still renders.
        try {
            initExtFiled();
        }catch (Exception e){
            log.error("load ExtFiled error:",e);
        }
        initByPlaceOrderEntity(malPlaceOrderEntityMap);
        // The grand total is written after the groups, so it comes from the same model as the
        // group subtotals.
        this.getModel().setValue(TOTAL_REALPAY, malPlaceOrderVo.getSumAmount());
        this.getView().updateView();
    }

    /**
     * headFiledmap in the custom parameters maps a custom-parameter key to a head field name. A
     * value is copied only when that parameter exists and the form has that field, e.g.
     * {"proj":"projfield"} copies the proj parameter into projfield.
     */
    private void initExtFiled(){
        Map<String, Object> customParams = getCustomParams();
        if(customParams.get("headFiledmap") != null && customParams.get("headFiledmap") instanceof Map){
            Map<String, String> headFiledmap = (Map<String, String>) customParams.get("headFiledmap");
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            for (Map.Entry<String, String> extMapping : headFiledmap.entrySet()) {
                if (customParams.containsKey(extMapping.getKey()) && properties.containsKey(extMapping.getValue())) {
                    this.getModel().setValue(extMapping.getValue(), customParams.get(extMapping.getKey()));
                }
            }
        }
    }


    /**
     * entryFiledmap maps a key of the selected cart row to an extension field key. Matching cart
     * values go into the ext field map of the request item, keyed by the extension field key.
     */
    private void setExtMalToPlaceOrderItem(MalToPlaceOrderItem malToPlaceOrderItem, Map<String, Object> selectProd){
        //ext start
        Map<String, Object> map = malToPlaceOrderItem.getExtFiledMap();
        Map<String, Object> customParams = getCustomParams();
        if(customParams.get("entryFiledmap") != null && customParams.get("entryFiledmap") instanceof Map){
            Map<String, String> entryFiledmap = (Map<String, String>) customParams.get("entryFiledmap");
            for (Map.Entry<String, String> extMapping : entryFiledmap.entrySet()) {
                if (selectProd.containsKey(extMapping.getKey())) {
                    map.put(extMapping.getValue(),selectProd.get(extMapping.getKey()));
                }
            }
        }
        //ext end

    }
    /**
     * 缓存标准下单模型
     */

    private void cachePlaceOrderVo(MalPlaceOrderVo malPlaceOrderVo) {
        // The model is stored as JSON, so every reader deserializes its own copy. Changes made to
        // one copy are seen elsewhere only after this is called again.
        this.getView().getPageCache().put(MAL_PLACE_ORDER_VO,
                SerializationUtils.toJsonString(malPlaceOrderVo));
    }

    /**
     * A complete serialized request under MAL_TO_PLACEORDER_PARAM is used as is. Otherwise a
     * request is assembled from loose parameters and the slectProd cart rows, with goods
     * validation switched off. Its department falls back from the orgId parameter to the form's
     * deporg and then to the request context org.
     */
    private MalToPlaceOrderParam initMalToPlaceOrderParam() {
        Map<String, Object> customParams = getCustomParams();
        String malToPlaceOrderParamFromFsp = (String) customParams
                .get("MAL_TO_PLACEORDER_PARAM");
        if (StringUtils.isNotBlank(malToPlaceOrderParamFromFsp)) {
            return JSON.parseObject(malToPlaceOrderParamFromFsp, MalToPlaceOrderParam.class);
        } else {
            MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
            malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
            // 业务类型
            Object businessType = customParams.get("businesstype");
            if (businessType != null) {
                malToPlaceOrderParam.setBusinessType(Long.valueOf(businessType.toString()));
            }
            Object person = customParams.get("person");
            if (person != null) {
                malToPlaceOrderParam.setPersonId(Long.valueOf(person.toString()));
            }

            long depOrgId = RequestContext.get().getOrgId();
            // 部门
            Object depOrgIdObj = customParams.get("orgId");
            if (depOrgIdObj != null) {
                depOrgId = Long.parseLong(String.valueOf(depOrgIdObj));
            } else if (null != getModel().getValue("deporg")) {
                DynamicObject deporgDyn = (DynamicObject) getModel().getValue("deporg");
                depOrgId = deporgDyn.getLong("id");
            }

            malToPlaceOrderParam.setDptOrgId(depOrgId);
            Object receipt = customParams.get("receipt");
            if (receipt == null) {
                receipt = customParams.get("address");
            }
            if (receipt != null) {
                malToPlaceOrderParam.setReceiptId(Long.valueOf(receipt.toString()));
            }
            // compareprice is a JSON map from goods id text to compare id. Goods absent from it
            // get compare id 0, which the rest of the form treats as not compared.
            Object compareStr = customParams.get(COMPAREPRICE);
            Map<String, String> compareMap = (Map<String, String>) SerializationUtils.fromJsonString(
                    String.valueOf(compareStr), Map.class);
            // slectProd must be present here. Each cart row becomes one item with goods id,
            // number, platform and quantity, plus optional goods use, cost project, purchase type
            // and line type; a missing id becomes 0.
            List<Map<String, Object>> selectProds = (List<Map<String, Object>>) getCustomParams().get("slectProd");
            List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(selectProds.size());
            for (Map<String, Object> selectProd : selectProds) {
                String goodsId = (String) selectProd.get("cart_goods");
                String goodsNumber = (String) selectProd.get("cart_number");
                String source = (String) selectProd.get("cart_goodsource");
                BigDecimal qty = CommonUtil.getBigDecimalPro(selectProd.get("cart_qty"));
                Long goodsUseId = selectProd.get("cart_goodsuse") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_goodsuse")));
                Long costProjectId = selectProd.get("cart_entrycostproject") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_entrycostproject")));
                Long purTypeId = selectProd.get("cart_purtype") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_purtype")));
                Long lineTypeId = selectProd.get("cart_linetype") == null ? 0L : Long.parseLong(String.valueOf(selectProd.get("cart_linetype")));
                MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
                malToPlaceOrderItem.setGoodsId(Long.valueOf(goodsId));
                malToPlaceOrderItem.setGoodsNumber(goodsNumber);
                malToPlaceOrderItem.setPlatform(source);
                malToPlaceOrderItem.setQty(qty);
                malToPlaceOrderItem.setCostProjectId(costProjectId);
                malToPlaceOrderItem.setGoodsUseId(goodsUseId);
                malToPlaceOrderItem.setPurTypeId(purTypeId);
                malToPlaceOrderItem.setLineTypeId(lineTypeId);
                // 添加比价编号设置
                if (null != compareMap && null != compareMap.get(goodsId)) {
                    malToPlaceOrderItem.setCompareId(Long.parseLong(compareMap.get(goodsId)));
                } else {
                    malToPlaceOrderItem.setCompareId(0L);
                }

                malToPlaceOrderItems.add(malToPlaceOrderItem);
                // 有来源单据类型时记录ERP来源单据信息
                Object cartBilltype = selectProd.get("cart_billtype");
                if (cartBilltype != null) {
                    malToPlaceOrderItem.setErpSourceBillType(String.valueOf(selectProd.get("cart_billtype")));
                    malToPlaceOrderItem.setErpSourceId(String.valueOf(selectProd.get("cart_billid")));
                    malToPlaceOrderItem.setErpSourceEntryId(String.valueOf(selectProd.get("cart_entryid")));
                }

                //ext
                setExtMalToPlaceOrderItem(malToPlaceOrderItem,selectProd);
            }
            malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
            return malToPlaceOrderParam;
        }
    }

    /**
     * Written once per page; later calls leave the first value in place. A DynamicObject yields
     * its id, and anything else, including null, is stored through String.valueOf.
     */
    private void cacheFirstDepOrg() {
        if (null == getPageCache().get(FIRST_DEPORG)) {
            Object org = getModel().getValue("deporg");
            if (org instanceof DynamicObject) {
                getPageCache().put(FIRST_DEPORG, ((DynamicObject) org).getString("id"));
            } else {
                getPageCache().put(FIRST_DEPORG, String.valueOf(org));
            }
        }
    }

    private void setFromPurcahse() {
        getModel().setValue("frompurchase", isFromPurchase());
    }

    /**
     * Runs after data is bound, so the control states set here apply to the rows that now exist.
     * The department is locked for plan-sourced orders, and the ladder-price links, compare
     * controls, goods-use cost-project locks and invoice-type visibility are reapplied.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (isFromPurchase()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"deporg"});
        }
        setEnableLadprice();
        setEnbaleCompare();
        setEnableExpense();
        setEnbaleInvoiceType();
    }

    private void setEnbaleInvoiceType() {
        // The invoice type editor is shown only for groups whose source is not the self-operated
        // platform; initByPlaceOrderEntity likewise fills it only for those groups.
        int countSize = getSupplierGroupSize();
        for (int i = 1; i <= countSize; i++) {
            Object goodsSource = getModel().getValue("source" + i);
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoicetypebd" + i});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"invoicetypebd" + i});
            }
        }
    }

    /**
     * 锁定已由商品用途带出的费用项目
     */
    private void setEnableExpense() {
        // Each lock entry has the form "row_group", e.g. "3_2" disables entrycostproject2 on row
        // 3. The set lives in page cache so the locks can be reapplied here after binding.
        String lockIndexSetJson = getPageCache().get("entrycostproject_lock");
        if (StringUtils.isNotBlank(lockIndexSetJson)) {
            Set<String> lockIndexSet = (Set<String>) SerializationUtils.fromJsonString(lockIndexSetJson, Set.class);
            for (String lockIndex : lockIndexSet) {
                String rowIndex = lockIndex.split("_")[0];
                String index = lockIndex.split("_")[1];
                this.getView().setEnable(Boolean.FALSE, Integer.parseInt(rowIndex), new String[]{"entrycostproject" + index});
            }
        }
    }

    /**
     * 根据比价编号设置比价详情是否可见、比价备注是否可编辑
     */
    private void setEnbaleCompare() {
        // A row counts as compared when compareid is non-empty and not "0". That shows
        // comparedetail and enables compareremark; otherwise both are hidden or disabled.
        int countSize = getSupplierGroupSize();
        for (int i = 1; i <= countSize; i++) {
            final String entryKey = PRODLIST_ETNRY + i;
            CardEntry cardEntry = this.getControl(entryKey);
            DynamicObjectCollection entryCol = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
            for (int j = 0; j < entryCol.size(); j++) {
                DynamicObject row = entryCol.get(j);
                if ((!StringUtils.isEmpty(row.getString("compareid" + i)) && (!StringUtils.equals("0", row.getString("compareid" + i))))) {
                    cardEntry.setChildVisible(Boolean.TRUE, j, new String[]{"comparedetail" + i});
                    getView().setEnable(Boolean.TRUE, j, new String[]{"compareremark" + i});
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, j, new String[]{"comparedetail" + i});
                    getView().setEnable(Boolean.FALSE, j, new String[]{"compareremark" + i});
                }
            }
        }
    }

    /**
     * The ladder-price link is shown only when the system parameter is on, a department is set,
     * the group's source is the self-operated platform, and batchGetLadderPrice returned prices
     * for the row's goods. Every other case hides all links. The row index is taken as seq - 1.
     */
    private void setEnableLadprice() {
        String param = ParamUtil.getSysCtrlParam(
                "UUPIH+47DAK", "latestladderprice");
        int supplierGroupSize = getSupplierGroupSize();
        if (!Boolean.parseBoolean(param)) {
            setVisibleLabPrice();
            return;
        }
        // Goods ids come from the cached request, so one lookup covers every group for the current
        // department.
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        int entryRowCount = malToPlaceOrderParam.getMalToPlaceOrderItemList().size();
        List<Long> goodsIds = new ArrayList<>(entryRowCount);
        for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
            goodsIds.add(malToPlaceOrderItem.getGoodsId());
        }
        Object deporg = getModel().getValue("deporg");
        // 获取商品价格列表
        if (goodsIds.size() == 0 || null == deporg) {
            setVisibleLabPrice();
            return;
        }

        Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIds,
                ((DynamicObject) deporg).getLong("id"));
        for (int i = 1; i <= supplierGroupSize; i++) {
            CardEntry cardEntry = this.getControl(PRODLIST_ETNRY + i);
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(PRODLIST_ETNRY + i);
            Object goodsSource = this.getModel().getValue("source" + i);
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible((EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)) &&
                        (null != goodsMap.get(row.getLong("goods" + i))), row.getInt("seq") - 1, new String[]{"viewladderprice" + i});
            }
        }

    }

    /**
     * Hides the ladder-price link on every row of every group.
     */
    private void setVisibleLabPrice() {
        int supplierGroupSize = getSupplierGroupSize();
        for (int i = 1; i <= supplierGroupSize; i++) {
            CardEntry cardEntry = this.getControl(PRODLIST_ETNRY + i);
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(PRODLIST_ETNRY + i);
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[]{"viewladderprice" + i});
            }
        }
    }

    /**
     * fromcart is true only for the exact text "true". beforeDoOperation passes it on as the flag
     * that clears ordered goods from the cart.
     */
    private void setFromCart() {
        getModel().setValue("fromcart", "true".equals(getCustomParams().get(FROM_CART)));
    }

    /**
     * Group n, counted from 1 in map iteration order, fills the panel, entry and head fields
     * suffixed n. When the entry already holds as many rows as the group has items, the rows are
     * overwritten in place by position; otherwise the entry is rebuilt, e.g. after a row deletion.
     * Invoice type, pay type and invoice state are filled only while empty, whereas totals,
     * freight, supplier and source are always overwritten.
     */
    private void initByPlaceOrderEntity(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        hiddenInvalidSupplier(malPlaceOrderEntityMap);
        int count = 0;
        Map<String, List<String>> productIdsMap = new HashMap<>(8);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntityMap.values()) {
            count++;
            Long supplierId = 0L;
            boolean isUpdate = false;
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity" + count);
            if (entryCol.size() == malPlaceOrderEntity.getPlaceOrderItemList().size()) {
                isUpdate = true;
            }

            for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
                MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
                // productIdsMap groups ids by platform: the goods id for the self-operated
                // platform, the goods number for the others. It is cached as JSON under
                // productIdsMap.
                List<String> productIdList = productIdsMap.getOrDefault(malPlaceOrderItem.getPlatform(), new ArrayList<>());
                productIdList.add(malPlaceOrderItem.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal()) ? String.valueOf(malPlaceOrderItem.getGoodsId()) : malPlaceOrderItem.getGoodsNumber());
                productIdsMap.put(malPlaceOrderItem.getPlatform(), productIdList);
                // The group's supplier is the first item's supplier id; the loop moves on to later
                // items only while that value is 0.
                if (supplierId == 0L) {
                    supplierId = malPlaceOrderItem.getSupplierId();
                }
            }

            if (!isUpdate) {
                createEntryCol(count, malPlaceOrderEntity);
            } else {
                updateEntryCol(count, malPlaceOrderEntity);
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"goodspanelap" + count});
            this.getModel().setValue("supplier" + count, supplierId);
            this.getModel().setValue("source" + count, malPlaceOrderEntity.getPlatform());
            // Only groups from other platforms receive a preset invoice type; self-operated groups
            // keep the field as it is.
            if (!malPlaceOrderEntity.getPlatform().equals(EcPlatformEnum.ECPLATFORM_SELF.getVal()) && !StringUtils.isEmpty(malPlaceOrderEntity.getInvoiceTypeId()))
                getModel().setValue("invoicetypebd" + count, Long.parseLong(malPlaceOrderEntity.getInvoiceTypeId()));
            if (ObjectUtils.isEmpty(this.getModel().getValue("invoicetype" + count))) {
                this.getModel().setValue("invoicetype" + count, malPlaceOrderEntity.getInvoiceType());
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue("paytype" + count))) {
                this.getModel().setValue("paytype" + count, malPlaceOrderEntity.getPayType());
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue("invoicestate" + count))) {
                // Invoice state starts as "1" when nothing is set.
                this.getModel().setValue("invoicestate" + count, "1");
            }
            this.getModel().setValue("totalextamount" + count, malPlaceOrderEntity.getTotalExtAmount());
            this.getModel().setValue("totalgoodsamt" + count, malPlaceOrderEntity.getTotalGoodsAmt());
            this.getModel().setValue("freight" + count, malPlaceOrderEntity.getFreight());
            this.getModel().setValue("subtotalamount" + count, malPlaceOrderEntity.getSubTotalAmount());
            // A non-blank remark from any group replaces the head remark, so with several groups
            // the last non-blank one stays.
            if (StringUtils.isNotBlank(malPlaceOrderEntity.getRemark())) {
                this.getModel().setValue("remark", malPlaceOrderEntity.getRemark());
            }

        }

        String productIdStr = SerializationUtils.toJsonString(productIdsMap);
        getPageCache().put("productIdsMap", productIdStr);

        setFieldVisible(malPlaceOrderEntityMap);
        // The legacy bindEntryData hook still receives the cart rows and business type; in this
        // class it does nothing.
        List<Map<String, Object>> entryArray = (List<Map<String, Object>>) this.getCustomParams().get("slectProd");
        if (entryArray != null)
            bindEntryData(entryArray, (DynamicObject) this.getModel().getValue("businesstype"));
    }

    /**
     * Assumes that row i of the entry belongs to item i, which initByPlaceOrderEntity relies on
     * only when the counts match. Base-data fields are set through their _id property, so only the
     * reference id is written.
     */
    private void updateEntryCol(int count, MalPlaceOrderEntity malPlaceOrderEntity) {
        for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
            MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity" + count, i);
            entry.set("goodsimg" + count, malPlaceOrderItem.getThumbnail());
            entry.set("goodsnum" + count, malPlaceOrderItem.getGoodsNumber());
            entry.set("goodsname" + count, malPlaceOrderItem.getGoodsName());
            entry.set("purtype" + count + "_id", malPlaceOrderItem.getPurTypeId());
            entry.set("linetype" + count + "_id", malPlaceOrderItem.getLineTypeId());
            entry.set("stockqty" + count, malPlaceOrderItem.getStockDesc());
            entry.set("qty" + count, malPlaceOrderItem.getQty());
            entry.set("goodprice" + count, malPlaceOrderItem.getGoodsPrice());
            entry.set("goodamount" + count, malPlaceOrderItem.getGoodsAmount());
            entry.set("unit" + count + "_id", malPlaceOrderItem.getProductUnitId());
            entry.set("minorderqty" + count, malPlaceOrderItem.getMinOrderQty());
            entry.set("minorderqty_unit" + count + "_id", malPlaceOrderItem.getProductUnitId());
            entry.set("erpsourcebilltype" + count, malPlaceOrderItem.getErpSourceBillType());
            entry.set("erpsourceid" + count, malPlaceOrderItem.getErpSourceId());
            entry.set("erpsourceentryid" + count, malPlaceOrderItem.getErpSourceEntryId());
            entry.set("compareid" + count, malPlaceOrderItem.getCompareId());
            entry.set("compareresult" + count, malPlaceOrderItem.getCompareResult());
            entry.set("compareremark" + count, malPlaceOrderItem.getCompareRemark());
            entry.set("goodsuse" + count + "_id", malPlaceOrderItem.getGoodsUseId());
            entry.set("entrycostproject" + count + "_id", malPlaceOrderItem.getCostProjectId());
            // A material fixed on the item locks the material editor on that row. Otherwise the
            // auto-mapped material is written, and the editor state is left unchanged.
            if(malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0L){
                getView().setEnable(false, i, new String[]{"material" + count});
                entry.set("material" + count + "_id", malPlaceOrderItem.getMaterialId());
            }else{
                entry.set("material" + count + "_id", malPlaceOrderItem.getAutoMappingMaterialId());
            }

            entry.set("goodsmodel" + count, malPlaceOrderItem.getProductModel());
            entry.set("protocolno" + count, malPlaceOrderItem.getProtocolNo());
            entry.set("goods" + count, malPlaceOrderItem.getGoodsId());
            entry.set("extamount" + count, malPlaceOrderItem.getExtAmount());
            entry.set("avgfreight" + count, malPlaceOrderItem.getAvgFreight());
            entry.set("taxprice" + count, malPlaceOrderItem.getTaxPrice());
            entry.set("taxamount" + count, malPlaceOrderItem.getTaxAmount());
            entry.set("taxrate" + count, malPlaceOrderItem.getTaxRate());
            entry.set("taxrateid" + count + "_id", malPlaceOrderItem.getTaxRateId());
            //ext
            updateExtEntryFiled(entry, count, malPlaceOrderItem);
        }
    }

    /**
     * Does nothing for a missing or empty ext map. Otherwise, each entry whose key is a property
     * of the row type is written to the field named by the key plus the group number.
     */
    private void updateExtEntryFiled(DynamicObject entry, int count, MalPlaceOrderItem malPlaceOrderItem){
        //ext start
        Map<String, Object> extFiledMap = malPlaceOrderItem.getExtFiledMap();
        if(extFiledMap == null || extFiledMap.size() == 0 ){return;}

        DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> extMapping : extFiledMap.entrySet()) {
            if (properties.containsKey(extMapping.getKey())) {
                entry.set(extMapping.getKey() + count, extMapping.getValue());
            }
        }
        //ext end
    }

    /**
     * Clears the entry and collects all values in a TableValueSetter, so batchCreateNewEntryRow
     * adds every row in one call; value index i becomes row i.
     */
    private void createEntryCol(int index, MalPlaceOrderEntity malPlaceOrderEntity) {
        this.getModel().deleteEntryData("entryentity" + index);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
            MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
            vs.set("goodsimg" + index, malPlaceOrderItem.getThumbnail(), i);
            vs.set("goodsnum" + index, malPlaceOrderItem.getGoodsNumber(), i);
            vs.set("goodsname" + index, malPlaceOrderItem.getGoodsName(), i);
            vs.set("purtype" + index, malPlaceOrderItem.getPurTypeId(), i);
            vs.set("linetype" + index, malPlaceOrderItem.getLineTypeId(), i);
            vs.set("stockqty" + index, malPlaceOrderItem.getStockDesc(), i);
            vs.set("qty" + index, malPlaceOrderItem.getQty(), i);
            vs.set("goodprice" + index, malPlaceOrderItem.getGoodsPrice(), i);
            vs.set("goodamount" + index, malPlaceOrderItem.getGoodsAmount(), i);
            vs.set("unit" + index, malPlaceOrderItem.getProductUnitId(), i);
            vs.set("minorderqty" + index, malPlaceOrderItem.getMinOrderQty(), i);
            vs.set("minorderqty_unit" + index, malPlaceOrderItem.getProductUnitId(), i);
            vs.set("erpsourcebilltype" + index, malPlaceOrderItem.getErpSourceBillType(), i);
            vs.set("erpsourceid" + index, malPlaceOrderItem.getErpSourceId(), i);
            vs.set("erpsourceentryid" + index, malPlaceOrderItem.getErpSourceEntryId(), i);
            vs.set("compareid" + index, malPlaceOrderItem.getCompareId(), i);
            // The compare result is set only for items with a non-zero compare id; goods that were
            // not compared leave it empty.
            if (!StringUtils.isBlank(malPlaceOrderItem.getCompareId()) && 0 != malPlaceOrderItem.getCompareId()) {
                vs.set("compareresult" + index, malPlaceOrderItem.getCompareResult(), i);
            }
            vs.set("goodsuse" + index, malPlaceOrderItem.getGoodsUseId(), i);
            vs.set("entrycostproject" + index, malPlaceOrderItem.getCostProjectId(), i);
            // Same material rule as updateEntryCol: a fixed material locks the row's editor,
            // otherwise the auto-mapped material is used.
            if(malPlaceOrderItem.getMaterialId() != null && malPlaceOrderItem.getMaterialId() != 0L){
                getView().setEnable(false, i, new String[]{"material" + index});
                vs.set("material" + index, malPlaceOrderItem.getMaterialId(), i);
            }else{
                vs.set("material" + index, malPlaceOrderItem.getAutoMappingMaterialId(), i);
            }

            vs.set("goodsmodel" + index, malPlaceOrderItem.getProductModel(), i);
            // A blank protocol number is not written; setFieldVisible hides the protocol panels
            // for such rows.
            if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())) {
                vs.set("protocolno" + index, malPlaceOrderItem.getProtocolNo(), i);
            }
            vs.set("goods" + index, malPlaceOrderItem.getGoodsId(), i);
            vs.set("extamount" + index, malPlaceOrderItem.getExtAmount(), i);
            vs.set("avgfreight" + index, malPlaceOrderItem.getAvgFreight(), i);
            vs.set("taxprice" + index, malPlaceOrderItem.getTaxPrice(), i);
            vs.set("taxamount" + index, malPlaceOrderItem.getTaxAmount(), i);
            vs.set("taxrate" + index, malPlaceOrderItem.getTaxRate(), i);
            vs.set("taxrateid" + index + "_id", malPlaceOrderItem.getTaxRateId(), i);
            //ext
            insertExtEntryFiled(vs,index,i,malPlaceOrderItem);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity" + index, vs);
    }
    /**
     * Checks the group-suffixed field name against the entry row type before queuing the value, so
     * ext keys with no matching field in this group are skipped.
     */
    private void insertExtEntryFiled(TableValueSetter vs,int index, int i, MalPlaceOrderItem malPlaceOrderItem){
        //ext start
        Map<String, Object> extFiledMap = malPlaceOrderItem.getExtFiledMap();
        if(extFiledMap == null || extFiledMap.size() == 0 ){return;}
        DynamicObject model = getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = model.getDynamicObjectCollection("entryentity" + index);
        DataEntityPropertyCollection properties = entryCol.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Object> extMapping : extFiledMap.entrySet()) {
            if (properties.containsKey(extMapping.getKey() + index)) {
                vs.set(extMapping.getKey() + index, extMapping.getValue(),i);
            }
        }
        //ext end
    }
    /**
     * Walks the groups in the same order the entries were filled, so item j of group i is row j of
     * entryentity i.
     */
    private void setFieldVisible(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        List<MalPlaceOrderEntity> malPlaceOrderEntities = new ArrayList<>(malPlaceOrderEntityMap.values());
        for (int i = 1; i <= malPlaceOrderEntities.size(); i++) {
            List<MalPlaceOrderItem> malPlaceOrderItems = malPlaceOrderEntities.get(i - 1).getPlaceOrderItemList();
            CardEntry cardEntry = this.getControl(PRODLIST_ETNRY + i);
            if (cardEntry != null) {
                for (int j = 0; j < malPlaceOrderItems.size(); j++) {
                    MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderItems.get(j);
                    //当询价无协议时，清空协议编号和合同编号
                    if (StringUtils.isBlank(malPlaceOrderItem.getProtocolNo())) {
                        cardEntry.setChildVisible(false, j, new String[]{"protocolpanelap" + i, "protocolinfopanelap" + i});

                    }
                    //添加比价详情字段不可编辑
                    if (null == malPlaceOrderItem.getCompareId() || 0 == (malPlaceOrderItem.getCompareId())) {
                        cardEntry.setChildVisible(false, j, new String[]{"comparedetail" + i});
                        this.getView().setEnable(Boolean.FALSE, j, new String[]{"compareremark" + i});
                    }
                    else{
                        this.getView().setEnable(Boolean.TRUE, j, new String[]{"compareremark" + i});
                    }

                }
            }
        }
    }

    /**
     * Falls back to the model's person only when none is set yet, e.g. by a purchase plan.
     */
    private void initPerson(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        if (getModel().getValue("person") == null) {
            getModel().setValue("person", firstMalPlaceOrderEntity.getPersonId());
        }

    }

    /**
     * All custom parameters come from the show parameter the form was opened with.
     */
    private Map<String, Object> getCustomParams() {
        return this.getView().getFormShowParameter().getShowParameter().getCustomParams();
    }

    /**
     * A receipt value that is blank or "0" counts as unset and is filled from the first group's
     * receipt.
     */
    private void initReceipt(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        Object receipt = getModel().getValue("receipt");
        if (StringUtils.isBlank(receipt) || "0".equals(receipt)) {
            fillReceipt(firstMalPlaceOrderEntity.getMalReceipt());
        }
    }

    /**
     * For orders from a purchase plan, the plan is found by the first selected row's cart_entryid.
     * Its requester, person, business type, remark, date and organisations are written to the
     * form, and the plan's request org fills both department and cost org.
     */
    private void initFromPurchase() {
        Map<String, Object> showParameterMap = getCustomParams();
        if (isFromPurchase()) {
            List<Map<String, Object>> selectProds = (List<Map<String, Object>>) (showParameterMap.get("slectProd"));
            if (!selectProds.isEmpty()) {
                DynamicObject malPlan = MalPlan.queryMalPlanBySrcEntryId(String.valueOf(selectProds.get(0).get("cart_entryid")));
                if (malPlan != null) {
                    getModel().setValue("reqperson", malPlan.getLong("entryentity.entryreqperson.id"));
                    getModel().setValue("person", malPlan.getLong("person"));
                    getModel().setValue("businesstype", malPlan.getLong("businesstype"));
                    getModel().setValue("remark", malPlan.getString("remark"));
                    getModel().setValue("delidate", malPlan.getString("entryentity.reqdate"));
                    getModel().setValue("deporg", malPlan.getLong("entryentity.entryreqorg.id"));
                    getModel().setValue("costorg", malPlan.getLong("entryentity.entryreqorg.id"));
                    getModel().setValue("org", malPlan.getLong("org.id"));
                    getModel().setValue("rcvorg", malPlan.getLong("entryentity.entryrcvorg.id"));
                }
            }
        }
    }

    /**
     * 是否从采购计划中生成订单
     */
    private boolean isFromPurchase() {
        // frompurchase must be the exact text "1".
        return "1".equals(getCustomParams().get("frompurchase"));
    }

    /**
     * After an address is added or picked, the receipt labels are refreshed and the request is
     * rebuilt with the new receipt id, so the service recomputes the order for that address. A
     * missing or blank id changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("mal_address".equals(closedCallBackEvent.getActionId()) || "mal_receiptlist".equals(
                closedCallBackEvent.getActionId())) {
            Map<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String receipt = returnData.get("id");
                if (StringUtils.isNotBlank(receipt)) {
                    fillReceipt(
                            MalBusinessFactory.serviceOf(MalReceiptService.class)
                                    .getReceiptById(Long.valueOf(receipt)));
                    MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                    malToPlaceOrderParam.setReceiptId(Long.valueOf(receipt));
                    this.updatePage(malToPlaceOrderParam);
                }
            }
        }
        // When the order list opened after a successful order closes, PLACED_ORDER is returned to
        // the parent and this form closes.
        if (AFTER_SUBMIT.equals(closedCallBackEvent.getActionId()) || CLOSEMAKEORDER.equals(
                closedCallBackEvent.getActionId())) {
            this.getView().returnDataToParent("PLACED_ORDER");
            this.getView().close();
        }

    }

    /**
     * Adds a list filter per field so each lookup offers only values that fit the fields chosen
     * earlier. Purchase orgs depend on the department, receiving orgs on the purchase org, and
     * settle and invoice orgs on the purchase org plus either the receiving org (with delegation)
     * or the department. Expense orgs and expense items depend on the settle org. A missing parent
     * org is passed as 0. Prefix checks cover the per-group editors on every row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        boolean hasRelation = MalOrgServiceFactory.hasDelegantRalation();
        IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
        DynamicObject dptOrg;
        DynamicObject purOrg;
        Long orgId;
        int rowIndex = event.getRow();
        // The department list is narrowed only when delegation relations exist and a requester is
        // chosen.
        if (StringUtils.equals(fieldKey, "deporg") && hasRelation) {
            showParameter.setCaption(ResManager.loadKDString("申请部门", "MalPlaceOrderPlugin_2",
                    "scm-mal-formplugin"));
            DynamicObject person = (DynamicObject) getModel().getValue("reqperson");
            if (null != person) {
                Long personId = person.getLong("id");
                QFilter filter = new QFilter("id", "in", malOrgService.getDemandOrgList(personId));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }

        }
        if (fieldKey.contains("invoicetypebd")) {
            // The group number is the key minus its prefix, e.g. invoicetypebd3 filters by
            // source3.
            String index = fieldKey.replace("invoicetypebd", "");
            Object goodsSource = getModel().getValue("source" + index);
            QFilter filter = new QFilter("emaltype", "=", goodsSource);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (StringUtils.equals(fieldKey, "org")) {
            dptOrg = (DynamicObject) getModel().getValue("deporg");
            Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getPurchaseOrgList(dptOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        if (StringUtils.equals(fieldKey, "rcvorg")) {
            purOrg = (DynamicObject) getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", "in", malOrgService.getInvOrgList(purOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        if (StringUtils.equals(fieldKey, "settleorg") || StringUtils.equals(fieldKey, "invoiceorg")) {
            purOrg = (DynamicObject) getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            if (hasRelation) {
                DynamicObject invOrg = (DynamicObject) getModel().getValue("rcvorg");
                orgId = invOrg != null ? invOrg.getLong("id") : 0L;
            } else {
                dptOrg = (DynamicObject) getModel().getValue("deporg");
                orgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            }

            QFilter filter = new QFilter("id", "in", malOrgService.getSettleOrgList(purOrgId, orgId));
            log.info("@@@结算组织F7打开过滤条件：" + filter);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        if (StringUtils.equals(fieldKey, "businesstype")) {
            DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
            if (!Objects.isNull(billType)) {
                List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("mal_order", billType.getLong("id"));
                if (!CollectionUtils.isEmpty(bizTypeIds)) {
                    QFilter filter = new QFilter("id", "in", bizTypeIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }

        if (StringUtils.equals(fieldKey, "expenseorg")) {
            DynamicObject settlOrg = (DynamicObject) getModel().getValue("settleorg");
            Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(settlOrgId);
            List<Long> subOrgIds = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
            QFilter filter = new QFilter("id", "in", subOrgIds);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        if (StringUtils.equals(fieldKey, "costproject") || StringUtils.startsWith(fieldKey, "entrycostproject")) {
            DynamicObject settlOrg = (DynamicObject) getModel().getValue("settleorg");
            Long settlOrgId = settlOrg != null ? settlOrg.getLong("id") : 0L;
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", settlOrgId);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // Material lookups need a purchase org. Without one, the user gets a tip and the lookup is
        // cancelled.
        if (fieldKey.startsWith("material")) {
            Object purOrgObj = getModel().getValue("org");
            if (Objects.isNull(purOrgObj)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写采购组织。", "MalPlaceOrderPlugin_44",
                                "scm-mal-formplugin"));
                event.setCancel(true);
                return;
            }
            Long purOrgId = ((DynamicObject) purOrgObj).getLong("id");
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId)
                    .and(new QFilter("enablepur", "=", "1"));
            String index = fieldKey.substring("material".length());
            DynamicObject purTypeDyn = (DynamicObject) getModel().getValue("purtype" + index, rowIndex);
            // For non-goods business types, the row's purchase type narrows the materials. When
            // its line type has a service attribute, only materials carrying that attribute
            // remain; otherwise only materials without a service attribute remain.
            if (purTypeDyn != null && !Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE))) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(purTypeDyn.getLong("linetype.id"),
                        "bd_linetype");
                if (null != lineType && null != lineType.getDynamicObject("serviceattribute")) {
                    filter.and(QFilter.sqlExpress("id", "in",
                            " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + lineType.getDynamicObject(
                                    "serviceattribute").getPkValue() + " ) "));
                } else {
                    filter.and("serviceattribute.fbasedataid_id", "is null", null);
                }
            }
            // Category mapping can narrow the materials further; null means no mapping and no
            // extra filter.
            QFilter qFilter = getMaterialQFilterByCategoryMapping(event);
            if (qFilter != null) {
                filter.and(qFilter);
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // Purchase types are limited to the line types of the business type. Goods business types
        // also require a line type number starting with 060. For plan-sourced orders, the line
        // type's service attribute must be one of the row material's; when the material has none,
        // only purchase types without a line type remain.
        if (fieldKey.startsWith("purtype")) {
            DynamicObject bizType = (DynamicObject) getModel().getValue("businesstype");
            if (bizType != null) {
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                if (MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    filters.add(new QFilter("linetype.number", "like", "060%"));
                }
                Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(bizType.getLong("id"));
                if (!CollectionUtils.isEmpty(lineTypeIds)) {
                    filters.add(new QFilter("linetype", "in", lineTypeIds));
                }

                if (this.isFromPurchase()) {
                    String index = fieldKey.substring("purtype".length());
                    DynamicObject materialDyn = (DynamicObject) getModel().getValue("material" + index, rowIndex);
                    Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
                    if (!serviceAttrIdSet.isEmpty()) {
                        filters.add(new QFilter("linetype.serviceattribute.id", "in", serviceAttrIdSet));
                    } else {
                        filters.add(new QFilter("linetype", "is null", null));
                    }
                }
            }
        }

        // Goods uses must be enabled and visible to the settle org, which is passed as 0 when
        // unset.
        if (fieldKey.startsWith("goodsuse")) {
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            DynamicObject settleorg = (DynamicObject) getModel().getValue("settleorg");
            Long orgId0 = settleorg != null ? settleorg.getLong("id") : 0L;
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pmm_goods_use", orgId0);
            filters.add(baseDataFilter);
            filters.add(new QFilter("enable", "=", "1"));
        }
    }

    // 根据商品分录和分录所在行去分类映射上查 物料过滤条件
    private QFilter getMaterialQFilterByCategoryMapping(final BeforeF7SelectEvent event) {
        // The goods id sits on the same row under goods plus the group number; substring(8) strips
        // "material" to get that number. The goods' category is sent to the pmm
        // IPmmMatMappingService, and a null material list for that category means no filter.
        String entryEntityName = event.getProperty().getParent().getExtendName();
        Long goodsId = getModel().getEntryRowEntity(entryEntityName, event.getRow()).getLong(
                "goods" + event.getProperty().getName().substring(8));
        DynamicObject goods = QueryServiceHelper.queryOne("pbd_goods", "category",
                new QFilter[]{new QFilter("id", "=", goodsId)});
        long categoryId = goods.getLong("category");

        Map<Long, List<Long>> goodsCategoryMapping = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService(
                "scm", "pmm", "IPmmMatMappingService", "getMaterialIdsByGoodsCategoryMapping",
                new Object[]{categoryId});
        List<Long> materialIds = goodsCategoryMapping.get(categoryId);

        if (materialIds == null) {
            return null;
        }
        return new QFilter("id", "in", materialIds);
    }

    /**
     * For MAKE_ORDER, the model is recomputed from the cached request and merged with form edits,
     * so the checks and the later order use current data. The checks run in this order: maximum
     * purchase quantity, self-operated stock, freight, monitoring rules. The first check that
     * fails or needs a confirmation cancels the operation, and confirmation answers resume in
     * confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        MalPlaceOrderVo malPlaceOrderVo;
        switch (operateKey) {
            case "addreceipt":
                this.addReceipt();
                break;
            case MODIFY_RECEIPT:
                this.modifyReceipt();
                break;
            case MAKE_ORDER:
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                this.getPageCache().put(CACHE_MAL_TO_PLACE_ORDER_PARAM,
                        SerializationUtils.toJsonString(malToPlaceOrderParam));
                malPlaceOrderVo = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(
                        malToPlaceOrderParam);
                // 同步界面上可修改的字段
                syncMalPlaceOrderVo(malPlaceOrderVo);
                // makeOrder reads this cached model, so the cart-clearing flag has to be set
                // before cachePlaceOrderVo.
                malPlaceOrderVo.setClearOrderedGoodsInShopCart(this.getModel().getDataEntity().getBoolean("fromcart"));
                this.cachePlaceOrderVo(malPlaceOrderVo);
                if (!checkMaxPurchaseQty()) {
                    event.setCancel(true);
                    return;
                }
                if(!checkSelfStock()){
                    event.setCancel(true);
                    return;
                }

                if (!checkFreight()) {
                    event.setCancel(true);
                    return;
                }

                if (!validateMalGoodsMonitorRule()) {
                    event.setCancel(true);
                    return;
                }
                break;
            case DELETESELECTENTRY:
                this.deleteSelectedEntry();
                break;
            default:
                break;
        }

    }

    /**
     * 判断商品是否超出监控规则：超出禁止阈值时终止下单，超出提醒阈值时需确认后再下单
     */
    private boolean validateMalGoodsMonitorRule(){
        // Goods are instantiated with quantity 1 for the department (or the context org) to get
        // product ids and, for the self-operated platform, product pool ids. A disable-level
        // message blocks the order. A notify-level message opens a confirm whose answer, under
        // notifymsg, can place the order. With no monitor logs, the method returns true.
        MalPlaceOrderVo malPlaceOrderVo = this.getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
                malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);
        long orgId = RequestContext.get().getOrgId();
        Object deporg = getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject) deporg).getLong("id");
        }
        for (Map.Entry<String, MalPlaceOrderEntity> map : supplierIdToPlaceOrderEntityMap.entrySet()) {
            MalPlaceOrderEntity value = map.getValue();
            List<MalPlaceOrderItem> placeOrderItemList = value.getPlaceOrderItemList();
            for (MalPlaceOrderItem item : placeOrderItemList) {
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(
                        item.getGoodsId(), item.getPlatform(), BigDecimal.ONE, null, orgId);
                malMatGoodsInitParams.add(param);
            }
        }
        // Null goods objects are skipped, and when none remain the monitor service is not called.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> map : malGoodsMap.entrySet()) {
            MalGoods malGoods = map.getValue();
            if(null != malGoods){
                goodIds.add(malGoods.getProductId());
                if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())){
                    goodsPoolIds.add(malGoods.getGoodsInfo().getProdPoolId());
                }
            }
        }
        if(goodIds.size() > 0){
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if(goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 " +
                            "详情可联系企业商城运营人员或查询商品监控日志"
                            , "MalPlaceOrderPlugin_85", "scm-mal-formplugin");
                    getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。" +
                                    "详情可联系企业商城运营人员或查询商品监控日志"
                            , "MalPlaceOrderPlugin_86", "scm-mal-formplugin");
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("继续下单", "MalPlaceOrderPlugin_87", "scm-mal-formplugin"));
                    getView().showConfirm(msg, notifyDeatialMsg,
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(
                                    "notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reached only when the make-order operation was not cancelled, i.e. every check in
     * beforeDoOperation passed without opening a dialog.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("makeorder".equals(operateKey)) {
            makeOrder();
        }
    }

    /**
     * 有权限的最大可采购数量时，判断
     */
    private boolean checkMaxPurchaseQty() {
        // Only plan-sourced orders are limited. Rows with an ERP source entry id are collected
        // with their quantities, and the service is chosen by the bill type of the last such row.
        // A remaining maximum at or below 0 stops the order with a message. Otherwise, all maxima
        // are cached under MAX_PURCHASE_PREFIX keys, the user is asked whether to cut the
        // quantities, and false is returned either way.
        if (isFromPurchase()) {
            int supplierSize = getSupplierGroupSize();
            Map<String, DynamicObject> erpSourceEntryidOrderEntryMap = new HashMap<>();
            DynamicObject sourceDyo = this.getModel().getDataEntity(true);
            Map<String, BigDecimal> srcEntryIdQtyMap = new HashMap<>();
            String erpSourceBillType = "";
            for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
                DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection(PRODLIST_ETNRY + supplierIndex);
                for (DynamicObject dyo : dyoCol) {
                    String erpSourceEntryId = dyo.getString("erpsourceentryid" + supplierIndex);
                    if (StringUtils.isNotEmpty(erpSourceEntryId)) {
                        erpSourceBillType = dyo.getString("erpsourcebilltype" + supplierIndex);
                        erpSourceEntryidOrderEntryMap.put(erpSourceEntryId, dyo);
                        srcEntryIdQtyMap.put(erpSourceEntryId, dyo.getBigDecimal("qty" + supplierIndex));
                    }
                }
            }
            if (ObjectUtils.isEmpty(erpSourceEntryidOrderEntryMap)) {
                return true;
            }
            MalMaxPurchaseQtyService malMaxPurchaseQtyService = MalMaxPurchaseQtyService.getInstance(erpSourceBillType);
            if (malMaxPurchaseQtyService != null) {
                Map<String, BigDecimal> srcEntryIdMaxPurchaseMap =
                        malMaxPurchaseQtyService.checkMaxPurchaseQty(srcEntryIdQtyMap);
                if (!srcEntryIdMaxPurchaseMap.isEmpty()) {
                    Map<String, String> tempCacheMap = new HashMap<>(srcEntryIdMaxPurchaseMap.size() << 2);
                    for (Map.Entry<String, BigDecimal> srcEntryIdMaxPurchaseEntry : srcEntryIdMaxPurchaseMap.entrySet()) {
                        // Stored as plain text without trailing zeros, e.g. 5.00 becomes "5", so
                        // getQtyDesc and repaireQty can parse it.
                        tempCacheMap.put(getMaxPurchaseKey(srcEntryIdMaxPurchaseEntry.getKey()),
                                srcEntryIdMaxPurchaseEntry.getValue().stripTrailingZeros().toPlainString());
                        if (srcEntryIdMaxPurchaseEntry.getValue().compareTo(BigDecimal.ZERO) <= 0) {
                            // 商品的剩余下单数据<=0，不允许下单

                            DynamicObject orderEntry = erpSourceEntryidOrderEntryMap.get(srcEntryIdMaxPurchaseEntry.getKey());
                            // The group number is read as the last character of the entry type
                            // name, e.g. entryentity3 gives 3.
                            String suffix = orderEntry.getDynamicObjectType().getName().substring(orderEntry.getDynamicObjectType().getName().length() - 1);
                            String msg = ResManager.loadKDString("存在商品“{0}”的最大可申请数量为0，请重新下单。", "MalPlaceOrderPlugin_65", "scm-mal-formplugin", orderEntry.getString("goodsname" + suffix));
                            this.getView().showMessage(msg);
                            return false;
                        }
                    }
                    // All maxima are cached at once, before the confirm, so both answers can find
                    // them.
                    getPageCache().put(tempCacheMap);
                    String msg = ResManager.loadKDString("存在部分商品的下单数量超出最大申请数量，是否自动修改为最大可申请数量？", "MalPlaceOrderPlugin_61", "scm-mal-formplugin");
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(REPAIRE_QTY, this));
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * e.g. source entry 1001 maps to MAX_PURCHASE_PREFIX-1001.
     */
    private String getMaxPurchaseKey(String srcEntryId) {
        return MAX_PURCHASE_PREFIX + srcEntryId;
    }

    /**
     * Handles links on product rows. For the self-operated platform, viewladderprice opens
     * pbd_ladderprice with the goods' ladder prices. comparedetail opens mal_pricemonitordetail
     * when there is data to show. Any other link opens the mall goods detail page. Self-operated
     * rows are identified by goods id and other platforms by goods number; the org is the
     * department, else the context org.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        Object entity = event.getSource();
        String fieldName = event.getFieldName();
        long orgId = RequestContext.get().getOrgId();
        Object deporg = getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject) deporg).getLong("id");
        }

        if ((entity instanceof CardEntry) && (((CardEntry) entity).getKey().startsWith(PRODLIST_ETNRY))) {
            String entityKey = ((Control) entity).getKey();
            String supplierIndex = entityKey.replace(PRODLIST_ETNRY, "");
            // The clicked row is the entry's current row.
            int currentIndex = getModel().getEntryCurrentRowIndex(PRODLIST_ETNRY + supplierIndex);
            DynamicObject row = getModel().getEntryRowEntity(PRODLIST_ETNRY + supplierIndex, currentIndex);
            String source = getModel().getValue("source" + supplierIndex).toString();
            String goodsId = null;

            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                goodsId = row.getString("goods" + supplierIndex);
                // 价格阶梯
                if (fieldName.contains("viewladderprice")) {
                    List<Long> goodsIds = new ArrayList<>(1);
                    goodsIds.add(Long.parseLong(goodsId));
                    // 获取商品价格列表
                    Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIds, orgId);

                    // Nothing opens when the goods has no ladder prices.
                    if (null != goodsMap.get(Long.parseLong(goodsId))) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("pbd_ladderprice");
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        Map<String, Object> detailParamMap = new HashMap<>();
                        detailParamMap.put("status", "1");
                        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(goodsMap.get(Long.parseLong(goodsId))));
                        showParameter.setCustomParams(detailParamMap);
                        getView().showForm(showParameter);
                    }
                    return;
                }
            } else {
                goodsId = row.getString("goodsnum" + supplierIndex);
            }

            // judge the hyperlink is the monitor price
            if (fieldName.contains("comparedetail")) {
                // For other platforms, the goods number is mapped back to a goods id through the
                // cart rows' cart_number and cart_goods; the last matching cart row wins.
                String newGoodsId = goodsId;
                List<Map<String, Object>> entryArray = (List<Map<String, Object>>) getCustomParams().get("slectProd");
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    for (Map<String, Object> map : entryArray) {
                        Object goodsNum = map.get("cart_number");
                        if (goodsNum.equals(goodsId)) {
                            newGoodsId = String.valueOf(map.get("cart_goods"));
                        }
                    }
                }

                // 查询界面隐藏的页签
                Object pricemonitortab = this.getModel().getValue("pricemonitortab");
                List<String> invisibletabs = new ArrayList<>(16);
                if (null != pricemonitortab) {
                    String[] tabs = String.valueOf(pricemonitortab).split(",");
                    for (String tab : tabs) {
                        if (!StringUtils.isEmpty(tab)) {
                            invisibletabs.add(tab);
                        }
                    }
                }
                MalPriceMonitorService service = new MalPriceMonitorService();

                // 只针对单商品作比价 查询出被比价的商品详情
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(
                        Long.parseLong(newGoodsId), source, BigDecimal.ONE, null, orgId);
                param.setCompareId(row.getLong("compareid" + supplierIndex));
                malMatGoodsInitParams.add(param);
                // Only this one goods, with its compare id, is loaded. When the service finds
                // nothing to show, a tip appears instead of the form.
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
                if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(Long.parseLong(newGoodsId)), invisibletabs)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。",
                            "MalPlaceOrderPlugin_88", "scm-mal-formplugin"));
                    return;
                }

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_pricemonitordetail");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("goodsId", newGoodsId);
                detailParamMap.put("source", source);
                detailParamMap.put("org", orgId);
                detailParamMap.put("compareid", row.getLong("compareid" + supplierIndex));
                detailParamMap.put("sourceForm", this.getModel().getDataEntity().getDataEntityType().getName());
                // 界面隐藏的页签
                detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
                detailParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
                return;
            }

            // 商品全称
            String caption = row.getString("goodsname" + supplierIndex);
            // 打开商城商品详情UI
            MainPageUtils.showNewDetailPage(getView(), goodsId, source, caption,
                    ShowType.NewWindow);
        }
    }

    /**
     * Builds one mal_order object per platform from the form, then lets the service create the
     * orders from the cached model and those objects. On success, each created order gets the
     * uploaded attachments, and its id is collected for the automatic compare record and the order
     * list. On any error, the messages are shown one per line and nothing else happens.
     */
    public void makeOrder() {
        long start = System.currentTimeMillis();
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, DynamicObject> platformToMalOrderDynMap = prepareMalOrderDyn(malPlaceOrderVo);
        MalCreateOrderResult malCreateOrderResult = MalBusinessFactory.serviceOf(
                MalPlaceOrderService.class).createMalOrder(malPlaceOrderVo, platformToMalOrderDynMap);
        if (malCreateOrderResult.getErrorMsgs().isEmpty()) {
            Set<Long> successIds = new HashSet<>(2);
            String tempUploadUrl = getPageCache().get("tempuploadurl");
            for (DynamicObject malOrderDyn : platformToMalOrderDynMap.values()) {
                this.createAttachment(malOrderDyn.getLong("id"), tempUploadUrl);
                successIds.add(malOrderDyn.getLong("id"));
            }
            doAuto2ComparePriceRecord(successIds);
            showOrderList(successIds);
        } else
            this.getView().showMessage(ResManager.loadKDString("抱歉，下单失败。",
                    "MalPlaceOrderPlugin_10", "scm-mal-formplugin"), StringUtils.join(
                    malCreateOrderResult.getErrorMsgs().toArray(), System.lineSeparator()), MessageTypes.Default);

        // The elapsed milliseconds are logged in both cases.
        log.info("下单耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * 不需要下单比价的商品，下单之后自动记录
     */
    private void doAuto2ComparePriceRecord(Set<Long> successIds) {

        // Collects goods without a compare id from all groups. When there is at least one, they
        // are published with the created order ids, current user and department as JSON on the
        // mal_placeorder_makeorder event. A department is assumed to be set.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
                malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        Map<String, Object> dataMap = new HashMap<>(16);
        List<Long> goodsIds = new ArrayList<>(16);

        for (Map.Entry<String, MalPlaceOrderEntity> map : supplierIdToPlaceOrderEntityMap.entrySet()) {
            MalPlaceOrderEntity value = map.getValue();

            List<MalPlaceOrderItem> placeOrderItemList = value.getPlaceOrderItemList();
            for (MalPlaceOrderItem item : placeOrderItemList) {
                // 已比价的商品跳过
                if (!(item.getCompareId() != null && 0 != item.getCompareId())) {
                    long goodsId = item.getGoodsId();
                    goodsIds.add(goodsId);
                }
            }
        }
        if (goodsIds.size() == 0) {
            return;
        }
        dataMap.put("goodsIds", goodsIds);
        dataMap.put("orderIds", successIds);
        dataMap.put("opuserId", RequestContext.get().getCurrUserId());
        DynamicObject depOrgDyn = (DynamicObject) getModel().getValue("deporg");
        dataMap.put("orgId", depOrgDyn.getLong("id"));

        EventServiceHelper.triggerEventSubscribe("mal_placeorder_makeorder",
                SerializationUtils.toJsonString(dataMap));

    }

    /**
     * Orders are keyed by platform, so groups from several suppliers on the same platform share
     * one mal_order and append their rows to its entry. Head fields are copied again for each
     * group from the same form. supplierIndex follows the map's iteration order, which matches the
     * entry numbering.
     */
    private Map<String, DynamicObject> prepareMalOrderDyn(final MalPlaceOrderVo malPlaceOrderVo) {
        Map<String, DynamicObject> res = new HashMap<>(16);
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        int supplierIndex = 0;
        for (Map.Entry<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityEntry : malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap()
                .entrySet()) {
            supplierIndex++;

            MalPlaceOrderEntity malPlaceOrderEntity = supplierIdToPlaceOrderEntityEntry.getValue();
            DynamicObject malOrderDyn = res.getOrDefault(malPlaceOrderEntity.getPlatform(), CommonUtil.createDefaultDyn("mal_order"));
            handleOrderHeadInfo(malOrderDyn, sourceDyo);
            handleOrderEntryInfo(sourceDyo, malOrderDyn, supplierIndex);
            res.put(malPlaceOrderEntity.getPlatform(), malOrderDyn);

        }
        return res;
    }

    /**
     * Copies each row of entryentity n into a new order row. A source field name becomes the order
     * field name by removing the group number, e.g. qty2 -> qty, and the value is copied only when
     * the order entry has that field; the source id is never copied. Supplier and note come from
     * the head fields supplier n and remark n.
     */
    public void handleOrderEntryInfo(DynamicObject sourceDyo, DynamicObject orderDyo, int supplierIndex) {
        DynamicObjectCollection entryDyoCol = ((DynamicObjectCollection) orderDyo.get(PRODLIST_ETNRY));
        EntryProp sourceEntryProp = (EntryProp) sourceDyo.getDataEntityType().getProperties().get(
                PRODLIST_ETNRY + supplierIndex);
        List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());
        sourceEntryProList.remove("id");

        EntryProp orderEntryProp = (EntryProp) orderDyo.getDataEntityType().getProperties().get(PRODLIST_ETNRY);
        List<String> orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());
        DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection(PRODLIST_ETNRY + supplierIndex);
        for (DynamicObject dyo : dyoCol) {
            DynamicObject entryDyo = entryDyoCol.addNew();
            entryDyo.set("supplier", sourceDyo.get("supplier" + supplierIndex));
            entryDyo.set("note", sourceDyo.get("remark" + supplierIndex));
            for (String proKey : sourceEntryProList) {
                String key = proKey.replace(String.valueOf(supplierIndex), "");
                if (orderEntryProList.contains(key)) {
                    entryDyo.set(key, dyo.get(proKey));
                }
            }
        }
        orderDyo.set(PRODLIST_ETNRY, entryDyoCol);
    }

    /**
     * Copies every head value whose property name exists on both the form and the order.
     * Properties whose names start with entryentity are skipped and left to handleOrderEntryInfo.
     */
    private void handleOrderHeadInfo(DynamicObject malOrderDyn, DynamicObject sourceDyo) {
        List<String> sourcePropertyList = new ArrayList<>();
        DataEntityPropertyCollection sourcePropertyCol = sourceDyo.getDataEntityType().getProperties();
        for (IDataEntityProperty sourceProperty : sourcePropertyCol) {
            sourcePropertyList.add(sourceProperty.getName());
        }
        List<String> orderPropertyList = new ArrayList<>();
        DataEntityPropertyCollection orderPropertyCol = malOrderDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty orderProperty : orderPropertyCol) {
            orderPropertyList.add(orderProperty.getName());
        }

        for (String proKey : sourcePropertyList) {
            if (orderPropertyList.contains(proKey) && !proKey.startsWith(PRODLIST_ETNRY)) {
                malOrderDyn.set(proKey, sourceDyo.get(proKey));
            }
        }


    }

    /**
     * Only self-operated groups are checked. Quantities and numbers are keyed by goods id, so when
     * a goods appears twice the later item's quantity is checked. Goods failing validGoodsStock
     * are listed by number, and that list blocks the order unless self-operated inventory is set
     * as unlimited.
     */
    private boolean checkSelfStock() {
        MalPlaceOrderVo malPlaceOrderVo = this.getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        List<MalMatGoodsInitParam> malMatGoodsInitParamList = new ArrayList<>(supplierIdToPlaceOrderEntityMap.size());
        Map<Long, BigDecimal> goodsIdAndPlaceQtyMap = new HashMap<>(supplierIdToPlaceOrderEntityMap.size());
        Map<Long, String> goodsIdAndNumberMap = new HashMap<>(supplierIdToPlaceOrderEntityMap.size());
        supplierIdToPlaceOrderEntityMap.forEach((supplierId, entity) -> {
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(entity.getPlatform())){
                List<MalPlaceOrderItem> placeOrderItemList = entity.getPlaceOrderItemList();
                for (MalPlaceOrderItem malPlaceOrderItem : placeOrderItemList) {
                    MalMatGoodsInitParam malMatGoodsInitParam =  new MalMatGoodsInitParam();
                    malMatGoodsInitParam.setGoodsId(malPlaceOrderItem.getGoodsId());
                    malMatGoodsInitParam.setPlatform(malPlaceOrderItem.getPlatform());
                    malMatGoodsInitParamList.add(malMatGoodsInitParam);
                    goodsIdAndPlaceQtyMap.put(malPlaceOrderItem.getGoodsId(), malPlaceOrderItem.getQty());
                    goodsIdAndNumberMap.put(malPlaceOrderItem.getGoodsId(), malPlaceOrderItem.getGoodsNumber());
                }
            }
        });
        if(malMatGoodsInitParamList.isEmpty()){
            return true;
        }
        Map<Long, MalStock> stockMap = MalStock.batchInstanceOfGoodsInitParam(malMatGoodsInitParamList);
        StringBuilder goodsNumberSb = new StringBuilder();
        stockMap.forEach((id, stock)->{
            BigDecimal placeQty = goodsIdAndPlaceQtyMap.get(id);
            if(!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(stock, placeQty)){
                goodsNumberSb.append(goodsIdAndNumberMap.get(id)).append("\n");
            }
        });
        if(goodsNumberSb.length() > 0){
            boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
            if(!selfInventoryUnlimited){
                getView().showMessage(ResManager.loadKDString("以下商品库存不足，无法下单。","MalPlaceOrderPlugin_84", "scm-mal-formplugin"),
                        goodsNumberSb.toString(), MessageTypes.Default);
                return false;
            }
        }
        return true;
    }

    /**
     * 已废弃
     */
    @Deprecated
    protected void checkFrieght() {
    }

    /**
     * Collects one line per group with positive freight. Self-operated groups still short of the
     * free-shipping amount report the shortfall with the currency name, e.g. a shortfall of 20.00
     * is shown as 20. Other groups only note that freight is included. Any line opens a Yes/No
     * confirm under make_order and returns false.
     */
    private boolean checkFreight() {
        DynamicObject currObj = (DynamicObject) this.getModel().getDataEntity(true).get("curr");
        String curr = String.valueOf(currObj.get("name"));
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        Map<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap =
                malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        StringBuilder msg = new StringBuilder();
        for (MalPlaceOrderEntity malPlaceOrderEntity : supplierIdToPlaceOrderEntityMap.values()) {
            MalFreightInfo malFreightInfo = malPlaceOrderEntity.getMalFreightInfo();
            if (malFreightInfo != null && malFreightInfo.getFreight().compareTo(BigDecimal.ZERO) > 0) {
                // 自营平台才显示还差多少金额
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malPlaceOrderEntity.getPlatform())) {
                    if (malFreightInfo.getDifferenceAmount().compareTo(BigDecimal.ZERO) > 0) {
                        msg.append(ResManager.loadKDString("{0}的订单还差{1}{2}包邮，请确认是否继续提交？",
                                "MalPlaceOrderPlugin_79", "scm-mal-formplugin",
                                malFreightInfo.getSupplierName(),
                                malFreightInfo.getDifferenceAmount().stripTrailingZeros(), curr)).append(
                                System.lineSeparator());
                        continue;
                    }
                }
                // 其余情况只提示包含运费
                msg.append(ResManager.loadKDString("{0}的订单包含运费，请确认是否继续提交？",
                        "MalPlaceOrderPlugin_80", "scm-mal-formplugin",
                        malFreightInfo.getSupplierName())).append(System.lineSeparator());
            }

        }
        if (msg.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("make_order", this);
            String confirmTip = ResManager.loadKDString("您的订单包含运费，请确认是否继续提交？",
                    "MalPlaceOrderPlugin_53", "scm-mal-formplugin");
            this.getView().showConfirm(confirmTip, String.valueOf(msg), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);

            return false;
        }
        return true;
    }

    /**
     * Returns an empty model when nothing is cached yet.
     */
    private MalPlaceOrderVo getMalPlaceOrderVo() {
        String content = getPageCache().get(MAL_PLACE_ORDER_VO);
        if (StringUtils.isNotBlank(content)) {
            return (MalPlaceOrderVo) SerializationUtils.fromJsonString(content, MalPlaceOrderVo.class);
        }
        return new MalPlaceOrderVo();

    }

    @Deprecated
    protected String checkMaterialAndPurType(DynamicObjectCollection entryentityCol, int supplierIndex) {
        return "";
    }

    /**
     * 校验物料和采购类型是否相符
     */
    protected boolean checkMaterialAndPurTypeUseServAttr(DynamicObject materialDyn, DynamicObject purtypeDyn) {
        // The material's service attributes must include the line-type service attribute of the
        // purchase type, or both must be absent. E.g. attributes {5, 7} with 7 give true, {} with
        // 0 gives true, and {} with 5 gives false. A null argument gives false.
        if (materialDyn == null || purtypeDyn == null) {
            return false;
        }
        Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
        Long serviceAttrIdByPurType = getServiceAttrByPurType(purtypeDyn);
        return (serviceAttrIdSet.isEmpty() && serviceAttrIdByPurType == 0L) || serviceAttrIdSet.contains(
                serviceAttrIdByPurType);
    }

    /**
     * Opens the order center in place of this form, filtered to the new order ids. It registers
     * CLOSEMAKEORDER so that closing the order center hands PLACED_ORDER to the parent.
     */
    public void showOrderList(Set<Long> billIdSet) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_newshopcenter");
        fsp.setCustomParam("showFormId", "mal_order");
        fsp.setCustomParam("formType", "1");
        fsp.setCustomParam("LINK_QUERY_PK_IDS", new ArrayList<>(billIdSet));
        fsp.setAppId("mal");
        fsp.setShowTitle(false);
        fsp.setShowClose(false);
        fsp.setCloseCallBack(new CloseCallBack(this, CLOSEMAKEORDER));
        fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        this.getView().showForm(fsp);
        this.getView().close();
    }

    /**
     * Central change handler. Several branches call setValue on other fields, so one edit can
     * cascade: requester to department to page rebuild, or purchase org to receiving org to settle
     * org, which then resets the invoice org, expense org and cost projects.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        // 被修改属性的标识
        String fieldKey = e.getProperty().getName();
        // 改变的数据包
        ChangeData[] changedData = e.getChangeSet();
        //商品数量变更
        if (fieldKey.startsWith("qty")) {
            // 当前变更数量分录所在的供应商序号
            String index = fieldKey.substring(3);
            // 当前修改分录所在rowIndex
            int rowIndex = changedData[0].getRowIndex();
            // 商品修改之前的数量
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            // 商品修改之后的数量
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());

            // The group number follows qty, e.g. qty2 gives 2. An unchanged value returns at once.
            if (oldVal.compareTo(newVal) == 0) {
                return;
            }
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                // 数量是0和负数的都恢复之前的下单数量
                model.setValue("qty" + index, oldVal, rowIndex);
                return;
            }
            try {
                // Items whose goods id or goods number equals the row's goods value take the new
                // quantity, and the page is rebuilt so prices, freight and totals follow. If that
                // fails, the old quantity is restored and the error shown.
                MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
                    String goods = String.valueOf(getModel().getValue("goods" + index, rowIndex));
                    if (String.valueOf(malToPlaceOrderItem.getGoodsId()).equals(goods) || malToPlaceOrderItem.getGoodsNumber().equals(
                            goods)) {
                        malToPlaceOrderItem.setQty(newVal);
                    }
                }
                this.updatePage(malToPlaceOrderParam);
            } catch (Exception exception) {
                // 当前变更数量失败，需要把值重置为原来的值
                model.setValue("qty" + index, oldVal, rowIndex);
                getView().showMessage(exception.getMessage());
                return;
            }
            // The over-maximum hint is refreshed only after a successful rebuild.
            updateQtyDesc(newVal, index, rowIndex);
            this.getView().updateView();
        }

        // A new requester moves the department to their default demand org. With delegation
        // relations, a department already set is kept while still allowed, and the department
        // lookup is limited to the allowed list. When there is no default demand org, all orgs are
        // cleared and an error message is shown.
        if (StringUtils.equals("reqperson", fieldKey)) {
            DynamicObject reqPersonDyo = (DynamicObject) changedData[0].getNewValue();
            if (StringUtils.isBlank(reqPersonDyo)) {
                return;
            }
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long dptOrgId = malOrgService.getDefaultDemandOrgByUser(reqPersonDyo.getLong("id"));
            if (dptOrgId != 0L) {
                List<Long> dptList = malOrgService.getDemandOrgList(reqPersonDyo.getLong("id"));
                DynamicObject currDpt = (DynamicObject) getModel().getValue("deporg");
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    if (null != currDpt) {
                        Long curDptPk = currDpt.getLong("id");
                        if (!dptList.contains(curDptPk)) {
                            getModel().setValue("deporg", dptOrgId);
                        }
                        QFilter filter = new QFilter("id", "in", dptList);
                        BasedataEdit depEdit = this.getView().getControl("deporg");
                        depEdit.setQFilter(filter);
                    }
                } else {
                    getModel().setValue("deporg", dptOrgId);
                }
            } else {
                clearOrg();
                this.getView().showMessage(ResManager.loadKDString("当前申请人所属部门异常，请联系管理员。",
                        "MalPlaceOrderPlugin_12", "scm-mal-formplugin"));
            }
        }

        if (StringUtils.equals("deporg", fieldKey)) {
            doDeptOrgProchange(e);
        }

        // A new purchase org sets its default receiving org, then the settle org. The settle org
        // is derived from the purchase and receiving orgs under delegation, otherwise from the
        // department and purchase org. Failures show as a tip. A cleared org is passed as 0, and
        // setOrg turns a 0 result into an empty field.
        if (StringUtils.equals("org", fieldKey)) {

            DynamicObject purOrg = (DynamicObject) changedData[0].getNewValue();

            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long invOrgId;
            try {
                invOrgId = malOrgService.getDefaultInvOrg(purOrgId);
                Long orgId;
                setOrg("rcvorg", invOrgId);
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
                } else {
                    DynamicObject dptOrg = (DynamicObject) getModel().getValue("deporg");
                    Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                    orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);
                }
                setOrg("settleorg", orgId);

            } catch (Exception exception) {
                this.getView().showTipNotification(exception.getMessage());
            }
        }

        // The settle org is derived again the same way as for a purchase-org change.
        if (StringUtils.equals("rcvorg", fieldKey)) {
            DynamicObject invOrg = (DynamicObject) changedData[0].getNewValue();
            DynamicObject purOrg = (DynamicObject) getModel().getValue("org");
            Long invOrgId = invOrg != null ? invOrg.getLong("id") : 0L;
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            Long orgId;
            if (MalOrgServiceFactory.hasDelegantRalation()) {
                orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
            } else {
                DynamicObject dptOrg = (DynamicObject) getModel().getValue("deporg");
                Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);
            }
            setOrg("settleorg", orgId);

        }

        // The invoice org follows the settle org; a cleared settle org leaves it unchanged.
        if (StringUtils.equals("settleorg", fieldKey)) {
            DynamicObject settleOrgDyo = (DynamicObject) changedData[0].getNewValue();
            if (null != settleOrgDyo) {
                this.getModel().setValue("invoiceorg", settleOrgDyo.getLong("id"));
            }
        }

        // The new business type is applied at once and confirmed afterwards. The old id and the
        // new goods-type flag are cached, and change_biztype then either resets purchase types and
        // materials or restores the old type.
        if (StringUtils.equals("businesstype", fieldKey)) {
            Object oldBizType = changedData[0].getOldValue();
            if (!Objects.isNull(oldBizType)) {
                this.getPageCache().put(OLDBIZTYPE, ((DynamicObject) oldBizType).getString("id"));
            }
            DynamicObject newBizType = (DynamicObject) changedData[0].getNewValue();
            boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(newBizType);
            this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_biztype", this);
            String confirmTip = ResManager.loadKDString("修改业务类型会重取商品明细行的采购类型并清空ERP物料，是否修改？",
                    "MalPlaceOrderPlugin_42", "scm-mal-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);

        }

        // Second settle-org branch, which clears the expense org and the cost projects.
        if (StringUtils.equals("settleorg", fieldKey)) {
            this.doSettleOrgChange(changedData);
        }

        // For non-goods business types, a material whose service attribute does not fit the row's
        // purchase type clears the purchase type. That clearing change carries null, which the
        // purtype branch ignores.
        if (fieldKey.startsWith("material")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                DynamicObject materialDyn = (DynamicObject) newValue;
                String index = fieldKey.substring("material".length());
                Object purTypeDyn = getModel().getValue("purtype" + index, rowIndex);
                if (purTypeDyn != null && !Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE))) {
                    if (!this.checkMaterialAndPurTypeUseServAttr(materialDyn, (DynamicObject) purTypeDyn)) {
                        getModel().setValue("purtype" + index, null, rowIndex);
                    }
                }
            }
        }

        // A chosen purchase type fills the row's line type and clears the material when their
        // service attributes differ. Unlike the material branch, this check does not look at the
        // goods-type flag.
        if (fieldKey.startsWith("purtype")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                String index = fieldKey.substring("purtype".length());
                DynamicObject lineType = ((DynamicObject) newValue).getDynamicObject("linetype");
                if (!Objects.isNull(lineType)) {
                    getModel().setValue("linetype" + index, lineType.getLong("id"), rowIndex);
                }
                Object materialDyn = getModel().getValue("material" + index, rowIndex);
                if (materialDyn != null) {
                    if (!this.checkMaterialAndPurTypeUseServAttr((DynamicObject) materialDyn,
                            (DynamicObject) newValue)) {
                        getModel().setValue("material" + index, null, rowIndex);
                    }
                }
            }

        }
        // Goods use drives the row's entry cost project and its lock.
        if(fieldKey.startsWith("goodsuse")){
            doGoodsUseChange(e);
        }

        // A head cost project fills empty row cost projects.
        if("costproject".equals(fieldKey)){
            doCostProjectChange(e);
        }

        // The tax rate follows the chosen tax rate record without trailing zeros, e.g. 13.00 is
        // stored as 13. Clearing the record sets 0.
        if(fieldKey.startsWith("taxrateid")){
            String index = fieldKey.substring("taxrateid".length());
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newValue != null){
                getModel().setValue("taxrate"+index, newValue.getBigDecimal("taxrate").stripTrailingZeros());
            }else{
                getModel().setValue("taxrate"+index, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Reads the request cached by initPage or updatePage. Each call returns a fresh object, so
     * edits take effect only once passed to updatePage.
     */
    private MalToPlaceOrderParam getMalToPlaceOrderParam() {
        return (MalToPlaceOrderParam) SerializationUtils.fromJsonString(
                getPageCache().get(CACHE_MAL_TO_PLACE_ORDER_PARAM), MalToPlaceOrderParam.class);
    }

    /**
     * The expense org is reset only for a non-null settle org, but cost projects are cleared in
     * both cases because their lookups depend on the settle org.
     */
    private void doSettleOrgChange(ChangeData[] changedData) {
        DynamicObject settleOrgDyo = (DynamicObject) changedData[0].getNewValue();
        if (null != settleOrgDyo) {
            this.getModel().setValue("expenseorg", null);
        }
        cleanCostProject();

    }

    /**
     * Clearing goods use also runs doGoodsUseChange with null, which unlocks the entry cost
     * project and drops its lock entry.
     */
    private void cleanCostProject() {
        getModel().setValue("costproject", null);
        int supplierSize = this.getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            int totalRows = this.getModel().getEntryEntity("entryentity" + i).size();
            for (int index = 0; index < totalRows; index++) {
                getModel().setValue("entrycostproject" + i, null, index);
                getModel().setValue("goodsuse" + i, null, index);
            }
        }
    }

    /**
     * Copies a newly chosen head cost project only into rows that have no entry cost project, so
     * values set per row or by goods use are kept.
     */
    private void doCostProjectChange(PropertyChangedArgs e) {
        if(e.getChangeSet()[0].getNewValue() == null){
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int supplierSize = this.getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            int totalRows = this.getModel().getEntryEntity("entryentity" + i).size();
            for (int index = 0; index < totalRows; index++) {
                if(getModel().getValue("entrycostproject" + i, index) == null){
                    getModel().setValue("entrycostproject" + i, newValue.getLong("id"), index);
                }

            }
        }
    }
    /**
     * Unlocks the row's entry cost project first. For a non-null goods use, it then looks up
     * enabled pmm_goods_expense rules for that use, the settle org and the goods' category. Each
     * rule's currency is converted to the form currency, with a missing or 0 rate counting as 1.
     * The first rule whose range holds the row value sets and locks the entry cost project.
     */
    private void doGoodsUseChange(PropertyChangedArgs e){
        DynamicObject newDyo = (DynamicObject) e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // substring(8) drops "goodsuse", leaving the group number.
        String index = e.getProperty().getName().substring(8);
        getView().setEnable(true, rowIndex, new String[]{"entrycostproject" + index});
        Set<String> lockIndexSet = new HashSet<>();
        if(StringUtils.isNotBlank(getPageCache().get("entrycostproject_lock"))){
            lockIndexSet = (Set<String>) SerializationUtils.fromJsonString(getPageCache().get("entrycostproject_lock"), Set.class);
            lockIndexSet.remove(rowIndex + "_" + index);
            getPageCache().put("entrycostproject_lock", SerializationUtils.toJsonString(lockIndexSet));
        }

        if (newDyo == null) {
            return;
        }
        DynamicObject targetCurrDyn = (DynamicObject) this.getModel().getValue("curr");
        Long targetCurr = targetCurrDyn != null ? targetCurrDyn.getLong("id") : 0L;
        DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity" + index, rowIndex);
        BigDecimal goodsPrice = rowEntity.getBigDecimal("goodprice" + index);
        BigDecimal goodsAmount = rowEntity.getBigDecimal("goodamount" + index);
        Object sku = rowEntity.get("goods" + index);
        long goodsId = Long.parseLong(String.valueOf(sku));
        // A goods value of 0 is logged and stops the lookup.
        if(goodsId == 0L){
            log.info("通过sku获取电商id失败：电商编码：" + rowEntity.getLong("goods" + index));
            return;
        }
        DynamicObject goods = QueryServiceHelper.queryOne("pbd_goods", "category", new QFilter[]{new QFilter("id", "=", goodsId)});
        QFilter qFilter = new QFilter("gooduse", "=", newDyo.getLong("id"));
        DynamicObject dptOrg = (DynamicObject) getModel().getValue("settleorg");
        Long orgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pmm_goods_expense", orgId);
        qFilter.and(baseDataFilter);
        qFilter.and("enable", "=", "1");
        qFilter.and("group", "=", goods.getLong("category"));
        DynamicObjectCollection dataSet = QueryServiceHelper.query("pmm_goods_expense",
            "curr,controltype,entryentity.qtyfrom qtyfrom,entryentity.qtyto qtyto," +
                "entryentity.pricefrom pricefrom,entryentity.priceto priceto," +
                "entryentity.expenseitem expenseitem", qFilter.toArray());
        Map<Long, BigDecimal> exchangeMap = new HashMap<>(16);
        for(DynamicObject row : dataSet){
            if (!exchangeMap.containsKey(row.getLong("curr"))) {
                exchangeMap.put(row.getLong("curr"), ExchangeHelper.getExChangeRateByOrg(targetCurr, row.getLong("curr"), orgId));
            }
        }
        for(DynamicObject row : dataSet){
            BigDecimal exChangeRate = exchangeMap.get(row.getLong("curr"));
            if(exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0){
                exChangeRate = BigDecimal.ONE;
            }
            BigDecimal compareNum;
            String compareFromField;
            String compareToField;
            // controltype "0" compares the unit price with pricefrom and priceto. Any other value
            // compares the row amount with qtyfrom and qtyto.
            if("0".equals(row.getString("controltype"))){
                compareNum = goodsPrice;
                compareFromField = "pricefrom";
                compareToField = "priceto";
            }else{
                compareNum = goodsAmount;
                compareFromField = "qtyfrom";
                compareToField = "qtyto";
            }
            // The range runs from from × rate inclusive to to × rate exclusive, and to = 0 means
            // no upper bound. E.g. with price 150 and rate 1, a rule 100–200 matches, while a rule
            // 200–0 does not, as 150 < 200.
            if(compareNum.compareTo(row.getBigDecimal(compareFromField).multiply(exChangeRate)) >= 0 &&
                (row.getBigDecimal(compareToField).compareTo(BigDecimal.ZERO)==0 || compareNum.compareTo(row.getBigDecimal(compareToField).multiply(exChangeRate)) < 0)){
                getModel().setValue("entrycostproject" + index, row.getLong("expenseitem"), rowIndex);
                getView().setEnable(false, rowIndex, new String[]{"entrycostproject" + index});
                lockIndexSet.add(rowIndex + "_" + index);
                break;
            }
        }
        // The lock set is written back only when it holds something; a set emptied by the removal
        // above was already saved there.
        if(!lockIndexSet.isEmpty()){
            getPageCache().put("entrycostproject_lock", SerializationUtils.toJsonString(lockIndexSet));
        }
        this.getView().updateView();
    }

    /**
     * The department change is confirmed only when some item comes from the self-operated
     * platform. The new and old ids go to page cache for confirmCallBack. Otherwise the page is
     * updated at once, with a cleared department passed as 0.
     */
    private void doDeptOrgProchange(PropertyChangedArgs e) {
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        boolean showConfirm = false;
        for(MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()){
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malToPlaceOrderItem.getPlatform())){
                showConfirm = true;
                break;
            }
        }
        DynamicObject newDeptOrgDyn = (DynamicObject)e.getChangeSet()[0].getNewValue();
        String newDeptOrgId = "";
        if(newDeptOrgDyn != null){
            newDeptOrgId = newDeptOrgDyn.getString("id");
        }

        if(showConfirm){
            DynamicObject oldDeptOrgDyn = (DynamicObject)e.getChangeSet()[0].getOldValue();
            String oldDeptOrgId = "";
            if(oldDeptOrgDyn != null){
                oldDeptOrgId = oldDeptOrgDyn.getString("id");
            }
            getPageCache().put(NEW_DEPT_ORG_ID, newDeptOrgId);
            getPageCache().put(OLD_DEPT_ORG_ID, oldDeptOrgId);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deptorg", this);
            String confirmTip = ResManager.loadKDString("商品存在组织隔离，切换申请组织，将删除不可见的商品，确认要切换吗？",
                    "MalPlaceOrderPlugin_63", "scm-mal-formplugin");
            this.getView().showConfirm(confirmTip,  MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
        }else{
            updateByDeptOrgChange(StringUtils.isBlank(newDeptOrgId) ? 0L : Long.parseLong(newDeptOrgId));
        }
    }

    /**
     * Rebuilds the page for the new department. Compare ids are cleared when it differs from the
     * first cached department, and restored from compareprice when it matches. The orgs are
     * replaced from the department's relation. The receipt is swapped for one the department
     * shares, unless the receipt type is A. Cost projects are cleared.
     */
    private void updateByDeptOrgChange(Long newDeptOrgId){
        MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(newDeptOrgId);
        // 与首次申请组织不一致时清空比价编号，一致时沿用传入的比价编号
        String firstDeporg = getPageCache().get(FIRST_DEPORG);
        Object compareStr = this.getView().getFormShowParameter().getCustomParam(COMPAREPRICE);
        if (!ObjectUtils.isEmpty(compareStr)) {
            Map<String, String> compareMap = (Map<String, String>) SerializationUtils.fromJsonString(
                    String.valueOf(compareStr), Map.class);
            for (MalToPlaceOrderItem malToPlaceOrderItem : malToPlaceOrderParam.getMalToPlaceOrderItemList()) {
                if (!StringUtils.equals(String.valueOf(newDeptOrgId), firstDeporg)) {
                    malToPlaceOrderItem.setCompareId(0L);
                } else {
                    String compareId = compareMap.get(String.valueOf(malToPlaceOrderItem.getGoodsId()));
                    malToPlaceOrderItem.setCompareId(StringUtils.isBlank(compareId) ? 0L : Long.parseLong(compareId));
                }
            }
        }

        updatePage(malToPlaceOrderParam);
        MalOrgRelation malOrgRelation =
                MalBusinessFactory.serviceOf(MalOrgRelationService.class).getOrgRelationByDptOrgId(newDeptOrgId);
        this.fillOrg(malOrgRelation);
        if (!"A".equals(getModel().getValue("receipttype"))) {
            // 切换申请组织，将收货人信息更换成当前组织可用的收货人信息
            List<MalReceipt> userAllReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getAllSharingReceiptByOrg(newDeptOrgId);
            Set<Long> receiptIds = userAllReceipt.stream().map(MalReceipt::getReceiptId).collect(Collectors.toSet());
            // An unset or unavailable receipt is replaced by the first shared one. With no shared
            // receipt, the address is emptied.
            if(StringUtils.isBlank((Object)getModel().getValue("receipt")) || !receiptIds.contains(Long.valueOf((String)getModel().getValue("receipt")))){
                if(userAllReceipt.isEmpty()){
                    fillReceipt(new MalReceipt());
                }else{
                    fillReceipt(userAllReceipt.get(0));
                }
            }
        }
        cleanCostProject();
        this.getView().updateView();
    }

    /**
     * Writes all orgs between beginInit and endInit, so the org cascades in propertyChanged do not
     * run for these values.
     */
    private void fillOrg(MalOrgRelation malOrgRelation) {
        this.getModel().beginInit();
        this.getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        this.getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        this.getModel().setValue("org", malOrgRelation.getPurOrgId());
        this.getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        this.getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        this.getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        this.getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        this.getModel().endInit();
    }

    /**
     * Reads the cached maximum for the row's ERP source entry; rows without one get an empty hint.
     */
    private void updateQtyDesc(BigDecimal newQty, String index, int rowIndex) {
        String erpSourceEntryId = (String) getModel().getValue("erpsourceentryid" + index, rowIndex);
        String maxPurchaseQtyStr = getPageCache().get(getMaxPurchaseKey(erpSourceEntryId));
        getModel().setValue(DESC_QTY + index, getQtyDesc(newQty, maxPurchaseQtyStr), rowIndex);
    }

    /**
     * Loads the purchase type's line type through the cache and returns its service attribute id.
     * It returns 0 when the purchase type, line type id or loaded line type is missing.
     */
    private Long getServiceAttrByPurType(DynamicObject purTypeDyn) {
        if (purTypeDyn != null) {
            Object lineTypeId = purTypeDyn.get("linetype.id");
            if (lineTypeId != null) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                if (lineType != null) {
                    return lineType.getLong("serviceattribute.id");
                }
            }
        }
        return 0L;
    }

    /**
     * Counts selected rows over all groups. Stops with a message when nothing is selected, when
     * every row is selected, or when there are fewer than two rows, so at least one row remains.
     * Otherwise the goods_remove confirmation performs the deletion.
     */
    private void deleteSelectedEntry() {
        int supplierSize = this.getSupplierGroupSize();
        int selectedSum = 0;
        int totalGoods = 0;
        for (int i = 1; i <= supplierSize; i++) {
            EntryGrid entryGrid = this.getControl(PRODLIST_ETNRY + i);
            DynamicObjectCollection dyoCol = this.getModel().getEntryEntity(PRODLIST_ETNRY + i);
            totalGoods += dyoCol.size();
            if (entryGrid != null) {
                int[] selectIndexArr = entryGrid.getEntryState().getSelectedRows();
                selectedSum += selectIndexArr.length;
            }
        }
        if (selectedSum == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择一条商品记录。",
                    "MalPlaceOrderPlugin_13", "scm-mal-formplugin"));
            return;
        }
        if (totalGoods == selectedSum || totalGoods < 2) {
            this.getView().showMessage(ResManager.loadKDString("至少需要一条商品记录才能进行结算，不能全部删除。",
                    "MalPlaceOrderPlugin_14", "scm-mal-formplugin"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("goods_remove", this);
        String confirmTip = ResManager.loadKDString("是否删除当前商品？", "MalPlaceOrderPlugin_15",
                "scm-mal-formplugin");
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks);
    }

    /**
     * Resumes actions paused by confirmations. make_order (freight) runs the monitor check again
     * before ordering, notifymsg orders directly, deptorg applies or reverts the department, and
     * goods_remove deletes rows. change_biztype applies or reverts the business type, and
     * reset_qty either cuts quantities or only flags them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("make_order", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                if (validateMalGoodsMonitorRule()) {
                    makeOrder();
                }
            }
        }
        if (StringUtils.equals("notifymsg", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                makeOrder();
            }
        }

        if (StringUtils.equals("deptorg", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String newDeptOrgId = getPageCache().get(NEW_DEPT_ORG_ID);
                updateByDeptOrgChange(StringUtils.isBlank(newDeptOrgId) ? 0L : Long.parseLong(newDeptOrgId));
            } else {
                // Reverting inside beginInit and endInit keeps the deporg handler from asking
                // again.
                getModel().beginInit();
                getModel().setValue("deporg",getPageCache().get(OLD_DEPT_ORG_ID));
                getModel().endInit();
                getView().updateView("deporg");
            }
        }
        if (StringUtils.equals("goods_remove", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                final int supplierSize = getSupplierGroupSize();
                final MalToPlaceOrderParam malToPlaceOrderParam = getMalToPlaceOrderParam();
                for (int i = 1; i <= supplierSize; i++) {
                    EntryGrid entryGrid = this.getControl(PRODLIST_ETNRY + i);
                    if (entryGrid != null) {
                        int[] selectIndexArr = entryGrid.getEntryState().getSelectedRows();
                        List<String> goodsIdList = new ArrayList<>(selectIndexArr.length);
                        // Goods ids are read before the rows are deleted, because the selected
                        // indexes no longer point at them afterwards. Matching items then leave
                        // the request, and the page is rebuilt.
                        for (int k : selectIndexArr) {
                            Object goodsId = getModel().getValue("goods" + i, k);
                            if (!ObjectUtils.isEmpty(goodsId)) {
                                goodsIdList.add(String.valueOf(goodsId));
                            }
                        }
                        getModel().deleteEntryRows(PRODLIST_ETNRY + i, selectIndexArr);
                        malToPlaceOrderParam.getMalToPlaceOrderItemList().removeIf(
                                (malToPlaceOrderItem) -> goodsIdList.contains(String.valueOf(
                                        malToPlaceOrderItem.getGoodsId())));
                    }
                }
                updatePage(malToPlaceOrderParam);
            }
        }

        if (StringUtils.equals("change_biztype", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int supplierSize = this.getSupplierGroupSize();
                DynamicObject biztype = (DynamicObject) this.getModel().getValue("businesstype");
                Map<String, Long> purTypeMap = getDefaultPurType(biztype);
                // Every row gets the business type's default purchase type and line type, or null
                // when there is none, and loses its material.
                for (int i = 1; i <= supplierSize; i++) {
                    int totalRows = this.getModel().getEntryEntity("entryentity" + i).size();
                    for (int index = 0; index < totalRows; index++) {
                        getModel().setValue("purtype" + i, purTypeMap.get("purtype"), index);
                        getModel().setValue("linetype" + i, purTypeMap.get("linetype"), index);
                        getModel().setValue("material" + i, null, index);
                    }
                }
                boolean isGoodsBiztype = Parser.toBoolean(getPageCache().get(ISGOODSBIZTYPE));
                setGoodsBiztypeMustInput(isGoodsBiztype);
            } else {
                // Restores the cached old business type without firing its change handler, then
                // computes the goods-type flag again from it.
                this.getModel().beginInit();
                this.getModel().setValue("businesstype", getPageCache().get(OLDBIZTYPE));
                this.getView().updateView("businesstype");
                this.getModel().endInit();
                this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(MalNewOrderUtils.checkIsGoodsBizType(
                        (DynamicObject) this.getModel().getValue("businesstype"))));
            }

        }
        if (StringUtils.equals(REPAIRE_QTY, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                repaireQty();
            } else {
                showExceededQty();
            }
        }
    }

    /**
     * Leaves the quantities as they are and writes an over-maximum hint on each row from the
     * cached maxima.
     */
    private void showExceededQty() {
        int supplierSize = getSupplierGroupSize();
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, String> tempCacheMap = getPageCache().getAll();
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection(PRODLIST_ETNRY + supplierIndex);
            for (int i = 0; i < dyoCol.size(); i++) {
                String erpSourceEntryId = dyoCol.get(i).getString("erpsourceentryid" + supplierIndex);
                String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
                BigDecimal qty = (BigDecimal) getModel().getValue("qty" + supplierIndex, i);
                getModel().setValue(DESC_QTY + supplierIndex, getQtyDesc(qty, maxPurchaseQtyStr), i);
            }
        }
    }

    /**
     * 最大可申请数量不为数字的情况默认不超量
     */
    private String getQtyDesc(BigDecimal orderQty, String maxPurchaseQtyStr) {
        // E.g. quantity 8 with maximum "5" gives the localized prefix followed by 3. A quantity of
        // 5 or less, or a missing maximum, gives empty text.
        if (StringUtils.isEmpty(maxPurchaseQtyStr) || !StringUtils.isNumeric(maxPurchaseQtyStr)) {
            return "";
        }
        if (orderQty.compareTo(new BigDecimal(maxPurchaseQtyStr)) > 0) {
            String msg = ResManager.loadKDString("下单量超", "MalPlaceOrderPlugin_69", "scm-mal-formplugin");
            return msg + orderQty.subtract(new BigDecimal(maxPurchaseQtyStr)).stripTrailingZeros().toPlainString();
        } else {
            return "";
        }
    }

    /**
     * Sets each row that has a cached numeric maximum to that maximum. Each setValue goes through
     * the qty branch of propertyChanged, which rebuilds the page and refreshes the hint.
     */
    private void repaireQty() {
        int supplierSize = getSupplierGroupSize();
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        Map<String, String> tempCacheMap = getPageCache().getAll();
        for (int supplierIndex = 1; supplierIndex <= supplierSize; supplierIndex++) {
            DynamicObjectCollection dyoCol = sourceDyo.getDynamicObjectCollection(PRODLIST_ETNRY + supplierIndex);
            for (int i = 0; i < dyoCol.size(); i++) {
                String erpSourceEntryId = dyoCol.get(i).getString("erpsourceentryid" + supplierIndex);
                String maxPurchaseQtyStr = tempCacheMap.get(getMaxPurchaseKey(erpSourceEntryId));
                if (!StringUtils.isEmpty(maxPurchaseQtyStr) && StringUtils.isNumeric(maxPurchaseQtyStr)) {
                    getModel().setValue("qty" + supplierIndex, new BigDecimal(maxPurchaseQtyStr), i);
                }
            }
        }
    }

    /**
     * Kept as an overridable hook; the two-argument form is empty here.
     */
    @Deprecated
    protected void bindEntryData(List<Map<String, Object>> entryArray) {
        bindEntryData(entryArray, null);
    }

    @Deprecated
    protected void bindEntryData(List<Map<String, Object>> entryArray, DynamicObject bizType) {
    }

    /**
     * Uploaded files are not saved yet. Their descriptors are appended to a JSON array under
     * tempuploadurl in page cache, which makeOrder hands to createAttachment once the orders
     * exist. An event without urls just rewrites the current array.
     */
    @Override
    public void upload(UploadEvent evt) {
        JSONArray urls = new JSONArray();
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs == null || urlMsgs.length <= 0) {
            getPageCache().put("tempuploadurl", urls.toString());
            return;
        }
        for (int i = 0; i < urlMsgs.length; i++) {
            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[i];
            JSONObject map = new JSONObject();
            for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            urls.add(map);
        }
        getPageCache().put("tempuploadurl", urls.toString());

    }

    /**
     * Removes every cached descriptor whose uid equals the uid of the event's first url.
     * Descriptors without a uid stay.
     */
    public void remove(UploadEvent evt) {
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs == null || urlMsgs.length <= 0) {
            return;
        }

        JSONArray urls = new JSONArray();
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }
        Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[0];
        Iterator<JSONObject> urlItr = urls.iterator();
        while (urlItr.hasNext()) {
            JSONObject jo = urlItr.next();
            if (!StringUtils.isNotBlank(jo.getString("uid"))) {
                continue;
            }
            if (StringUtils.equals(jo.getString("uid"), String.valueOf(urlMsg.get("uid")))) {
                urlItr.remove();
            }
        }

        getPageCache().put("tempuploadurl", urls.toString());
    }

    /**
     * Rebuilds the cached array and sets description on the descriptor whose uid matches the
     * marked one.
     */
    public void mark(AttachmentMarkEvent evt) {
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
        JSONArray urls = new JSONArray();
        for (int i = 0; i < urlMsgs.size(); i++) {
            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs.get(i);
            JSONObject map = new JSONObject();
            for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            String id = (String) map.get("uid");
            String uid = evt.getUid();
            String description = evt.getDescription();
            if (id.equals(uid)) {
                map.put("description", description);
            }
            urls.add(map);
        }
        getPageCache().put("tempuploadurl", urls.toString());
    }

    @Deprecated
    public void createAttachment(Long billPkId) {
        String tempUploadUrl = getPageCache().get("tempuploadurl");
        this.createAttachment(billPkId, tempUploadUrl);

    }

    /**
     * Does nothing when no descriptors were cached; otherwise it saves them as attachments of the
     * given mal_order.
     */
    private void createAttachment(Long billPkId, String tempUploadUrl) {
        Map<String, Object> attachmentMap = this.getAttachmentMap(tempUploadUrl);
        if (attachmentMap.isEmpty()) {
            return;
        }
        AttachmentServiceHelper.saveTempAttachments("mal_order", billPkId, "mal", attachmentMap);
    }

    /**
     * Maps each cached descriptor to the fields the attachment service takes and files the list
     * under the attachmentpanel key. A blank or empty cache gives an empty map.
     */
    private Map<String, Object> getAttachmentMap(String tempUploadUrl) {
        Map<String, Object> res = new HashMap<>();
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
            if (urlMsgs != null && urlMsgs.size() > 0) {
                List<Map<String, Object>> attachList = new ArrayList<>(urlMsgs.size());
                for (int i = 0; i < urlMsgs.size(); i++) {
                    Map<String, Object> attachMap = new HashMap<>();
                    JSONObject urlMsg = urlMsgs.getJSONObject(i);
                    attachMap.put("lastModified", urlMsg.get("lastModified"));
                    attachMap.put("name", urlMsg.get("name"));
                    attachMap.put("size", urlMsg.get("size"));
                    attachMap.put("status", urlMsg.get("status"));
                    attachMap.put("type", urlMsg.get("type"));
                    attachMap.put("uid", urlMsg.get("uid"));
                    attachMap.put("url", urlMsg.get("url"));
                    attachMap.put("description", urlMsg.get("description"));
                    attachList.add(attachMap);
                }
                if (attachList.size() > 0) {
                    res.put("attachmentpanel", attachList);
                }
            }
        }
        return res;
    }

    /**
     * Blocks the make-order button while an attachment upload is still running.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), MAKE_ORDER) && MalOrderUtil.hasAttachmentUploading(getView())) {
            this.getView().showMessage(ResManager.loadKDString("附件上传中，请稍后再试。",
                    "MalPlaceOrderPlugin_40", "scm-mal-formplugin"));
            evt.setCancel(true);
        }
    }

    @Deprecated
    public String checkNotNull() {
        return "";
    }

    /**
     * Goods business types never require a material; otherwise the needmat field decides.
     */
    @Deprecated
    public boolean isMaterialMustInput() {
        if (MalNewOrderUtils.checkIsGoodsBizType((DynamicObject) this.getModel().getValue("businesstype"))) {
            return false;
        }
        return (Boolean) this.getModel().getValue("needmat");
    }

    @Deprecated
    public String fitNullValue(DynamicObjectCollection dynamicObjectsParam, int i, DynamicObject supplier) {
        return "";
    }

    /**
     * 填充选择的收货地址信息
     */
    private void fillReceipt(MalReceipt malReceipt) {
        // A receipt without a name is replaced by an empty one, which clears the receipt fields
        // and labels.
        if (StringUtils.isBlank(malReceipt.getReceiptName())) {
            malReceipt = new MalReceipt();
        }
        getModel().setValue("receipt", malReceipt.getReceiptId());
        getModel().setValue("addressid", malReceipt.getAdmindivisionId());
        getModel().setValue("receipttype", malReceipt.getType());
        ((Label) this.getControl("receiptname")).setText(malReceipt.getReceiptName());
        ((Label) this.getControl("receiptaddress")).setText(malReceipt.toString());
        ((Label) this.getControl("receiptphone")).setText(malReceipt.getPhone());
        ((Label) this.getControl("receiptemail")).setText(malReceipt.getEmail());
        getModel().setValue("addrdetail", malReceipt.toString());
    }

    /**
     * 初始化组织相关单位
     */
    private void initDefualOrgUnit(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        // Fills only the organisations that are still empty, inside beginInit and endInit so no
        // org change handlers fire. Values set earlier, e.g. from a purchase plan, are kept.
        getModel().beginInit();
        MalOrgRelation malOrgRelation = firstMalPlaceOrderEntity.getMalOrgRelation();
        DynamicObject depOrgDyn = (DynamicObject) getModel().getValue("deporg");
        if (depOrgDyn == null) {
            getModel().setValue("deporg", malOrgRelation.getDepOrgId());
        }
        DynamicObject costOrgDyn = (DynamicObject) getModel().getValue("costorg");
        if (costOrgDyn == null) {
            getModel().setValue("costorg", malOrgRelation.getCostOrgId());
        }
        DynamicObject orgDyn = (DynamicObject) getModel().getValue("org");

        if (orgDyn == null) {
            getModel().setValue("org", malOrgRelation.getPurOrgId());
        }
        DynamicObject rcvOrgDyn = (DynamicObject) getModel().getValue("rcvorg");
        if (rcvOrgDyn == null) {
            getModel().setValue("rcvorg", malOrgRelation.getRcvOrgId());
        }
        DynamicObject settleOrgDyn = (DynamicObject) getModel().getValue("settleorg");
        if (settleOrgDyn == null) {
            getModel().setValue("settleorg", malOrgRelation.getSettleOrgId());
        }
        DynamicObject invoiceOrgDyn = (DynamicObject) getModel().getValue("invoiceorg");
        if (invoiceOrgDyn == null) {
            getModel().setValue("invoiceorg", malOrgRelation.getInvoiceOrgId());
        }
        DynamicObject expenseOrgDyn = (DynamicObject) getModel().getValue("expenseorg");
        if (expenseOrgDyn == null) {
            getModel().setValue("expenseorg", malOrgRelation.getExpenseOrgId());
        }
        getModel().endInit();

    }

    /**
     * 初始化到货时间
     */
    private void initDeliDate(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        // A date already set, e.g. from a plan, is kept.
        if (this.getModel().getValue("delidate") == null) {
            this.getModel().setValue("delidate", firstMalPlaceOrderEntity.getDeliDate());
        }
    }

    /**
     * Defaults the requester to the current user id.
     */
    private void initReqPerson() {
        DynamicObject person = (DynamicObject) getModel().getValue("reqperson");
        if (person == null) {
            this.getModel().setValue("reqperson", Long.valueOf(RequestContext.get().getCurrUserId()));
        }
    }

    private void initDefualtBizflow() {
        if (StringUtils.equals(BIZFLOW_PARAM, BIZFLOW_PARAM)) {
            this.getModel().setValue("bizflow", BIZFLOW_PARAM);
        }
    }

    /**
     * Fills the business type when it is empty, then caches the goods-type flag and applies its
     * must-input rules, also when the type was already set.
     */
    protected void initBizType(MalPlaceOrderEntity firstMalPlaceOrderEntity) {
        Object businessTypeDyn = this.getModel().getValue("businesstype");
        if (businessTypeDyn == null) {
            this.getModel().setValue("businesstype", firstMalPlaceOrderEntity.getBusinessTypeId());
        }
        boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(
                ((DynamicObject) this.getModel().getValue("businesstype")));
        this.getPageCache().put(ISGOODSBIZTYPE, String.valueOf(isGoodsBizType));
        this.setGoodsBiztypeMustInput(isGoodsBizType);
    }

    /**
     * The receiving org is required, and the material flag labels are shown, only for non-goods
     * business types.
     */
    protected void setGoodsBiztypeMustInput(boolean isGoodsBizType) {
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.setMustInput(!isGoodsBizType);
        int supplierSize = this.getSupplierGroupSize();
        for (int i = 1; i <= supplierSize; i++) {
            this.getView().setVisible(!isGoodsBizType, new String[]{"materialflaglabelap" + i});
        }
    }

    /**
     * 获取供应商数量
     *
     */
    private int getSupplierGroupSize() {
        // Number of supplier groups in the cached model; every per-group loop depends on it.
        MalPlaceOrderVo malPlaceOrderVo = getMalPlaceOrderVo();
        if (malPlaceOrderVo != null) {
            return malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap().size();
        }
        return 0;

    }

    /**
     * 设置组织
     *
     * @param orgKey 控件的key
     * @param orgId  要设置的组织id
     */
    private void setOrg(String orgKey, Long orgId) {
        // 0 means none and is written as null, which clears the field.
        orgId = orgId != 0L ? orgId : null;
        this.getModel().setValue(orgKey, orgId);
    }

    /**
     * 清空所有组织
     */
    private void  clearOrg() {
        // Clears the organisations without firing their change handlers.
        getModel().beginInit();
        this.getModel().setValue("deporg", null);
        this.getModel().setValue("org", null);
        this.getModel().setValue("rcvorg", null);
        this.getModel().setValue("settleorg", null);
        this.getModel().setValue("invoiceorg", null);
        this.getModel().setValue("costorg", null);
        getModel().endInit();
    }

    /**
     * Opens the address form modally. Its close callback, mal_address, refreshes the receipt and
     * rebuilds the page in closedCallBack.
     */
    private void addReceipt() {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("mal_address");
        param.setCaption(ResManager.loadKDString("添加收货人信息", "MalPlaceOrderPlugin_38",
                "scm-mal-formplugin"));
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("isCallByMakeOrder", Boolean.TRUE);
        param.setCustomParams(customFilter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_address"));
        this.openPage(param);
    }

    private void openPage(final FormShowParameter param) {
        this.getView().showForm(param);
    }

    private void modifyReceipt() {
        // The receipt list is limited to the department when one is set.
        Long depOrg = (Long) getModel().getValue("deporg_id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(ResManager.loadKDString("收货人信息列表", "MalPlaceOrderPlugin_39",
                "scm-mal-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (depOrg != null && depOrg != 0L) {
            param.setCustomParam("query_org", String.valueOf(depOrg));
        }
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        this.openPage(param);
    }

    /**
     * Hides the supplier panels past the group count, up to MAX_ENTRYENTITY_COUNT, e.g. with 3
     * groups panels 4 to 10 are hidden.
     */
    private void hiddenInvalidSupplier(Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap) {
        int supplierSize = malPlaceOrderEntityMap.size();
        for (int i = 1; i <= MAX_ENTRYENTITY_COUNT; i++) {
            if (i > supplierSize) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"goodspanelap" + i});
            }
        }
    }


    /**
     * Returns the business type's default line type and, when any purchase types exist for it, the
     * pbd_mallextdata id with the highest number. An empty map means no default.
     */
    private Map<String, Long> getDefaultPurType(DynamicObject bizType) {
        Map<String, Long> resMap = new HashMap<>(4);
        if (Objects.isNull(bizType)) {
            return resMap;
        }
        Long lineType = BizTypeHelper.getDefaultLineType(bizType.getLong("id"));
        if (Objects.isNull(lineType)) {
            return resMap;
        }
        resMap.put("linetype", lineType);

        DynamicObjectCollection purTypeCol = QueryServiceHelper.query("pbd_mallextdata", "id", new QFilter[]{new QFilter("linetype", "=", lineType)}, "number desc");
        if (!Objects.isNull(purTypeCol) && purTypeCol.size() > 0) {
            resMap.put("purtype", ((DynamicObject) purTypeCol.get(0)).getLong("id"));
        }

        return resMap;
    }

}
