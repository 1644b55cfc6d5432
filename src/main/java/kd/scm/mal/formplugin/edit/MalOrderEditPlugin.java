/*
 * Drives the mall order bill form. It registers grid and F7 listeners, and checks submit against
 * the goods monitor logs. It runs the confirm-then-reinvoke flows for submit and cancel,
 * recalculates amounts when quantity or goods change, sets field visibility and fills platform
 * sub-order states after binding, and opens related forms from hyperlinks and toolbar items. The
 * page cache carries state between event rounds: "continue" and "cancel" let a confirmed operation
 * pass the check that first cancelled it, "qty" remembers a rejected quantity, and "lockId" holds
 * the order key for the after-sale mutex taken in afterDoOperation and released in closedCallBack
 * or pageRelease. Upstream and downstream tracking build link-node trees from BOTP data and direct
 * queries before showing them.
 */
package kd.scm.mal.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.common.aftersale.bean.AfterSaleValidateInfo;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.formplugin.util.MalOrderEntityUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 商城订单单据详情页
 * */
public class MalOrderEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Serves both as the mutex operation key in afterDoOperation and as the close-callback action
     * id of the after-sale form, so closedCallBack can match the callback and release the same
     * lock with one constant.
     */
    private static final String AFTERSALE = "aftersale";

    /**
     * Key read from the map that the after-sale form returns on close; its Long value is the
     * primary key of the mal_returnreq bill opened afterwards.
     */
    public static final String BILLID = "billid";
    /**
     * Entity number of the purchase application bill, used to recognise entry rows sourced from it
     * and to query, permission-check and open those bills during tracking; isFromScmcReq compares
     * against the same literal.
     */
    private static final String PM_PURAPPLYBILL = "pm_purapplybill";

    /**
     * Hooks packageData into the entryentity grid so each rendered row can drop the link on its
     * compareresult cell before the client receives it.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 包裹事件
        EntryGrid grid = this.getControl("entryentity");
        grid.addPackageDataListener(this::packageData);
    }

    /**
     * Adds nothing beyond the base behaviour; new bills get no extra defaults here.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
    }

    /**
     * All grid hyperlinks route to hyperLinkClick, and the purtype and material F7 pickers both
     * route to beforeF7Select, which branches on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加超链接监听
        EntryGrid grid = getView().getControl("entryentity");
        grid.addHyperClickListener(this);

        BasedataEdit purType = this.getView().getControl("purtype");
        purType.addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getView().getControl("material")).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the event source, so only the "cancelorder" and "submit"
        // keys get extra handling.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if("cancelorder".equals(operateKey)) {
            cancelOrder(args);
        }
        if("submit".equals(operateKey)){
            checkSubmit(args);
        }
    }

    /**
     * The first pass resolves the entry goods, looks up their monitor logs and cancels submit when
     * any goods are blocked, or when any need a warning, in which case it shows a confirm dialog.
     * Choosing the Yes button puts "continue" in the page cache and invokes submit again; the
     * second pass meets the flag here and removes it before returning, so the check is skipped
     * exactly once and the next submit is checked again.
     */
    private void checkSubmit(BeforeDoOperationEventArgs args) {
        // 继续下单标记
        if(null != getPageCache().get("continue")){
            getPageCache().remove("continue");
            return;
        }
        // Reads the full data entity including entry rows, so every row is seen, not only the
        // loaded ones.
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");
        // 获取企业
        long orgId = RequestContext.get().getOrgId();
        Object deporg = this.getModel().getValue("deporg");
        if (null != deporg) {
            orgId = ((DynamicObject) deporg).getLong("id");
        }

        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);

        // Rows without goods are skipped; quantity is fixed at one because only the goods identity
        // matters for the monitor lookup.
        for (final DynamicObject row : entryCols) {
            if (null != row.get("goods")) {
                MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(row.getLong("goods.id"),
                        dataEntity.getString("platform"), BigDecimal.ONE,
                        null, orgId);
                malMatGoodsInitParams.add(param);
            }
        }

        // Returns goods keyed by id; null values are tolerated below, so goods that cannot be
        // resolved do not reach the log query.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);

        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        // Product ids are collected for every resolved goods, while pool ids are collected only
        // for goods whose product source is the self-built platform value.
        for (Map.Entry<Long, MalGoods> map : malGoodsMap.entrySet()) {
            MalGoods malGoods = map.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(Long.valueOf(malGoods.getGoodsInfo().getProdPoolId()));
                }
            }
        }

        // When no goods resolved, no log query runs and submit proceeds unchecked.
        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                // A non-empty blocking detail message takes precedence: submit is cancelled with
                // an information box and no option to continue.
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 " +
                            "详情可联系企业商城运营人员或查询商品监控日志", "MalOrderEditPlugin_23", "scm-mal-formplugin");
                    getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }

                // Reached only when nothing is blocking; a non-empty warning detail leads to the
                // confirm dialog with callback id "notifymsg" instead of an outright refusal.
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志", "MalOrderEditPlugin_24", "scm-mal-formplugin");
                    // Renames the Yes button to "continue ordering"; confirmCallBack continues
                    // submit only when the closing result equals MessageBoxResult.Yes.
                    Map<Integer,String> btnNameMaps=new HashMap<Integer,String>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalOrderEditPlugin_25", "scm-mal-formplugin"));
                    getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    // Submit is cancelled even in the warning case; it resumes only through
                    // confirmCallBack re-invoking it.
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals("cancel", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("cancel", "true");
            getView().invokeOperation("cancelorder");
        }
        if(StringUtils.equals("notifymsg", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("continue", "true");
            getView().invokeOperation("submit");
        }
    }

    /**
     * Decides between entry-level and whole-order cancellation, chooses the confirmation text and
     * puts the selected entry ids into the operation option. The dialog appears only when the
     * "cancel" flag is absent; its Yes answer sets the flag and re-invokes cancelorder, and
     * afterDoOperation clears the flag on both success and failure.
     */
    private void cancelOrder(BeforeDoOperationEventArgs args) {
        // True when a pur_updateparamconfig row has paramkey "ispartcancel" with value "N"; this
        // flag turns off the entry-level path unless ApiConfigUtil.hasCQScmConfig() is true.
        boolean isallcancelFlag=QueryServiceHelper.exists("pur_updateparamconfig",
                new QFilter[] { new QFilter("paramkey", "=", "ispartcancel").and(new QFilter("paramvalue", "=", "N"))});

        final DynamicObject order = this.getModel().getDataEntity(true);
        String platform=order.getString("platform");
        String msg = ResManager.loadKDString("订单取消后将无法恢复，请确认是否要取消？", "MalOrderEditPlugin_16", "scm-mal-formplugin");

        // Example: with no such config row and platform equal to the self-built value, the
        // condition holds and selected entries are collected; with the config row present and no
        // CQ config, the else branch keeps the plain whole-order message.
        if(ApiConfigUtil.hasCQScmConfig() || (!isallcancelFlag &&(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)
                    || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                    || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)))){
            msg = ResManager.loadKDString("仅自建、京东、京东工业品支持按分录取消订单，其他电商将取消整个订单，是否继续？", "MalOrderEditPlugin_17", "scm-mal-formplugin");
            FormOperate source = (FormOperate) args.getSource();
            OperateOption option = source.getOption();
            EntryGrid grid = this.getView().getControl("entryentity");
            // Selected row indexes point into the entry collection; rows with an empty id or
            // entrystatus "F" are left out of the id list.
            int[] selectrows = grid.getEntryState().getSelectedRows();
            List<String> entryIdList = new ArrayList<>(16);
            DynamicObjectCollection entryCol = order.getDynamicObjectCollection("entryentity");
            for (int index: selectrows) {
                DynamicObject row = entryCol.get(index);
                String entryId = row.getString("id");
                String entrystatus = row.getString("entrystatus");
                if(!StringUtils.isEmpty(entryId) && !"F".equals(entrystatus)){
                    entryIdList.add(entryId);
                }
            }

            // When the user selected rows but none qualify, cancel stops with a tip; with no
            // selection at all the list stays empty and the flow goes on, which the operation
            // receives as an empty id list.
            if (selectrows.length > 0 && entryIdList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已作废状态的订单分录不允许取消。", "MalOrderEditPlugin_15", "scm-mal-formplugin"));
                args.setCancel(true);
                return;
            }

            // The bill status codes "A" and "B" swap in the whole-order message; the loops below
            // can still replace the text again.
            String billsatus = order.getString("billstatus");
            if("A".equals(billsatus)) {
                msg = ResManager.loadKDString("已保存的订单只能整单取消，是否继续？", "MalOrderEditPlugin_26", "scm-mal-formplugin");
            }

            if("B".equals(billsatus)) {
                msg = ResManager.loadKDString("已提交的订单只能整单取消，是否继续？", "MalOrderEditPlugin_20", "scm-mal-formplugin");
            }

            // Distinct purchase order numbers of the selected rows are split by state:
            // erpbillstatus "A" or "B" puts a number in submitOrderNos, otherwise erplogstatus "H"
            // puts it in confirmOrderNos; rows without an erpbillnumber are ignored.
            Set<String> submitOrderNos = new HashSet<>(16);
            Set<String> confirmOrderNos = new HashSet<>(16);

            // 根据分录id、采购订单状态、电商订单状态判断是否整单取消
            for (final DynamicObject row : entryCol) {
                if (!entryIdList.contains(row.getString("id"))) {
                    continue;
                }
                if (StringUtils.isEmpty(row.getString("erpbillnumber"))) {
                    continue;
                }
                String erplogstatus = row.getString("erplogstatus");
                String erpbillstatus = row.getString("erpbillstatus");
                if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                    submitOrderNos.add(row.getString("erpbillnumber"));
                } else if ("H".equals(erplogstatus)) {
                    confirmOrderNos.add(row.getString("erpbillnumber"));
                }
            }

            // Example: a selected row with erpbillstatus "B" on order P1 and another with
            // erplogstatus "H" on order P2 fill both sets, so cancelling is refused with a tip.
            if (confirmOrderNos.size() > 0 && submitOrderNos.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持多张不同状态的采购订单同时取消。", "MalOrderEditPlugin_21", "scm-mal-formplugin"));
                args.setCancel(true);
                return;
            }

            // The first selected row matching either state decides the final message and the loop
            // stops; unlike the loop above, rows without an erpbillnumber are not skipped here.
            for (final DynamicObject row : entryCol) {
                if (!entryIdList.contains(row.getString("id"))) {
                    continue;
                }
                String erplogstatus = row.getString("erplogstatus");
                String erpbillstatus = row.getString("erpbillstatus");
                if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
                    msg = ResManager.loadKDString("存在采购订单状态是已提交的分录，该分录的订单将整单取消，是否继续？", "MalOrderEditPlugin_19", "scm-mal-formplugin");
                    break;
                } else if ("H".equals(erplogstatus)) {
                    msg = ResManager.loadKDString("仅自建、京东、京东工业品支持按分录取消订单，其他电商将取消整个订单，是否继续？", "MalOrderEditPlugin_17", "scm-mal-formplugin");
                    break;
                }
            }
            // The id list is written as a JSON array even when empty, and the option is set back
            // on the operation so later stages of cancelorder can read "entryIds".
            option.setVariableValue("entryIds", SerializationUtils.toJsonString(entryIdList));
            source.setOption(option);
        }else{
            msg = ResManager.loadKDString("订单取消后将无法恢复，请确认是否要取消？", "MalOrderEditPlugin_16", "scm-mal-formplugin");
        }

        // 弹出确认框，选择是否继续
        if(null == getPageCache().get("cancel")) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("cancel", this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
            args.setCancel(true);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        IEntryOperate entryOperate  = this.getModel();
        int selectRowIndex = args.getRowIndex();
        if (StringUtils.equals("erpbillnumber", args.getFieldName())) {
            final String billNo = ((DynamicObject)entryOperate.getEntryRowEntity("entryentity", selectRowIndex)).getString("erpbillnumber");
            // Opens pm_purorderbill only with CQ config, a non-blank number and a non-goods
            // business type; every other case, including a blank number, goes to pur_order, where
            // showOrder reports a missing bill.
            if (ApiConfigUtil.hasCQScmConfig() && StringUtils.isNotBlank(billNo)
                    && !MalNewOrderUtils.checkIsGoodsBizType(this.getModel().getDataEntity().getDynamicObject("businesstype"))) {
                this.showOrder(billNo, "pm_purorderbill");
            } else {
                this.showOrder(billNo, "pur_order");
            }
        }

        //选中商品
        final DynamicObject row = entryOperate.getEntryRowEntity("entryentity", selectRowIndex);
        final DynamicObject goods = (DynamicObject)row.get("goods");
        final String source = goods == null ? null : goods.getString("source");
        if (StringUtils.equals("goods", args.getFieldName())) {
            String goodsId = null;
            // Self-built goods are opened by primary key, goods from other platforms by their
            // number.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                goodsId = goods.getString("id");
            } else {
                goodsId = goods.getString("number");
            }
            String caption = goods.getString("name");
            // With the default mall version the newer detail page opens in a new window; otherwise
            // the older page reuses a show type derived from this form's show parameter.
            boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
            if(defaultMalVersion){
                MainPageUtils.showNewDetailPage(this.getView(), goodsId, source, caption, ShowType.NewWindow);
            }else {
                MainPageUtils.showDetailPage(this.getView(), goodsId, source, caption,
                        MainPageUtils.getShowType(getView().getFormShowParameter()));
            }
        }

        //选中协议
        if(StringUtils.equals("protocolno", args.getFieldName())){
            final String billNo = ((DynamicObject)entryOperate.getEntryRowEntity("entryentity", selectRowIndex)).getString("protocolno");
            if (StringUtils.isNotBlank(billNo)) {
                this.showPortocol(billNo, "pmm_protocol");
            }
        }

        // The compare-result branch needs goods on the row; the organisation falls back to the
        // login organisation when deporg is empty.
        if (StringUtils.equals("compareresult", args.getFieldName()) && goods != null) {
            Long orgId = RequestContext.get().getOrgId();
            if (null != this.getModel().getValue("deporg")) {
                orgId = ((DynamicObject) this.getModel().getValue("deporg")).getLong("id");
            }
            Long goodsId = goods.getLong("id");

            // The stored field value is replaced below when the runtime metadata of mal_order
            // holds a MulComboField keyed "pricemonitortab", so the field's default value decides
            // which tabs are hidden.
            Object pricemonitortab = this.getModel().getValue("pricemonitortab");

            List<String> invisibletabs = new ArrayList<>(16);

            // 默认不展示
            final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta((String) MetadataDao.getIdByNumber("mal_order", MetaCategory.Entity), MetaCategory.Entity);
            final List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
            for (final Entity<?, ?> e : entitys) {
                if ("mal_order".equals(e.getKey())) {
                    final List<EntityItem<?>> items = e.getItems();
                    for (EntityItem<?> item : items) {
                        if (item instanceof MulComboField && "pricemonitortab".equals(item.getKey())) {
                            pricemonitortab = ((MulComboField) item).getDefValue();
                        }
                    }
                }
            }

            // Splits the comma-separated value and keeps non-empty pieces; for example "x,,y"
            // gives the list [x, y], and an empty value hides no tab.
            if(null != pricemonitortab && !StringUtils.isEmpty(String.valueOf(pricemonitortab))){
                String[] tabs = String.valueOf(pricemonitortab).split(",");
                for (String tab : tabs) {
                    if (!StringUtils.isEmpty(tab)) {
                        invisibletabs.add(tab);
                    }
                }
            }

            // 校验是否展示
            MalPriceMonitorService service = new MalPriceMonitorService();
            List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
            // Builds a single-goods parameter carrying the row's compareid so the loaded goods
            // include comparison data; the map is read back by the same goods id.
            MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(goodsId, source, BigDecimal.ONE, null, orgId);
            param.setCompareId(row.getLong("compareid"));
            malMatGoodsInitParams.add(param);
            Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
            // When the service finds nothing to show for the remaining tabs, a tip replaces the
            // detail form.
            if (!service.checkIsShowPriceMonitorForm(malGoodsMap.get(goodsId), invisibletabs)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。", "MalOrderEditPlugin_22", "scm-mal-formplugin"));
                return;
            }

            // Opens the price monitor detail modally; the hidden tabs travel as a JSON string and
            // purchase_org is passed through from this form's own custom parameters.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_pricemonitordetail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> detailParamMap = new HashMap<>();
            detailParamMap.put("goodsId", goodsId);
            detailParamMap.put("source", source);
            detailParamMap.put("org", orgId);
            detailParamMap.put("compareid", row.getLong("compareid"));
            detailParamMap.put("sourceForm", getModel().getDataEntity().getDataEntityType().getName());
            detailParamMap.put("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
            detailParamMap.put("purchase_org",  this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
            showParameter.setCustomParams(detailParamMap);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Removes the link from compareresult for rows whose value is "A", so clicks on those cells
     * never reach the compare-result branch of hyperLinkClick.
     */
    private void packageData(PackageDataEvent event) {
        final String compareresult = event.getRowData().getString("compareresult");
        if ("A".equals(compareresult)) {
            event.getNoLinkKey().add("compareresult");
        }
    }

    /**
     * 传递单据编码查看协议签订单据
     * @param billNo
     * @param entityKey
     */
    private void showPortocol(String billNo, String entityKey){
        // Looks up the protocol by bill number and takes the id of the first match; no match ends
        // with a tip instead of opening a form.
        DynamicObject purtocolId = QueryServiceHelper.queryOne(entityKey,"id",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        if(purtocolId == null){
            this.getView().showTipNotification(ResManager.loadKDString("未找到对应的协议签订。", "MalOrderEditPlugin_10", "scm-mal-formplugin"));
            return;
        }
        BillShowParameter showParameter=new BillShowParameter();
        showParameter.setFormId(entityKey);
        showParameter.setPkId(purtocolId.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 传递单据编码查看采购订单
     * @param billNo
     * @param entityKey
     */
    private void showOrder(String billNo, String entityKey){
        // Same lookup as showPortocol; entityKey decides whether pur_order or pm_purorderbill is
        // searched and opened, in a new main tab.
        DynamicObject purOrderId = QueryServiceHelper.queryOne(entityKey,"id",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        if(purOrderId == null){
            this.getView().showTipNotification(ResManager.loadKDString("未找到对应的采购订单。", "MalOrderEditPlugin_0", "scm-mal-formplugin"));
            return;
        }
        BillShowParameter showParameter=new BillShowParameter();
        showParameter.setFormId(entityKey);
        showParameter.setPkId(purOrderId.getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model=this.getModel();
        final String fieldKey = e.getProperty().getName();
        final ChangeData[] changedData = e.getChangeSet();
        final int rowIndex = changedData[0].getRowIndex();

        if (StringUtils.equals("qty", fieldKey)) {
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);

            // Both values go through CommonUtil.getBigDecimalPro before comparing; an unchanged
            // value ends the handling at once.
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            if (oldVal.compareTo(newVal) == 0) {
                return;
            }

            // Zero or negative quantities are undone by writing the old value back onto the row
            // entity, and nothing is recalculated.
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                rowEntity.set("qty",oldVal);
                return;
            }


            // Holds the quantity restored after a fee rejection. Example: qty 5 changed to 8 on a
            // row with fees caches "5" and resets the row to 5; a later change event whose new
            // value is 5 returns here instead of showing the error again.
            String qtyStr = getPageCache().get("qty");
            if (null != qtyStr) {
                BigDecimal cacheQty = CommonUtil.getBigDecimalPro(qtyStr);
                if (newVal.compareTo(cacheQty) == 0) {
                    return;
                }
            }

            boolean isExistFee = getIsExistFee(rowEntity);

            // Once fees are allocated the quantity cannot change: the old value is cached and
            // restored, and an error notification asks for a new order.
            if (isExistFee) {
                getPageCache().put("qty", String.valueOf(changedData[0].getOldValue()));
                rowEntity.set("qty",oldVal);

                String msg = ResManager.loadKDString("该商品附加费运费已分摊，你不支持重新修改数量，请重新下单。", "MalOrderEditPlugin_13", "scm-mal-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }

            // A valid change clears the cached value, then the tier price is refreshed before
            // totals so the recalculation uses the new price.
            getPageCache().remove("qty");

            // 设置阶梯价格
            setLadPrice(rowEntity, rowIndex);

            // 重新计算金额
            CalBill();

        }

        // A cleared goods field or re-selecting the same goods id does nothing; otherwise
        // description, image, supplier, unit, prices and tax rate are copied from the goods
        // record, with taxprice taken from its shopprice, and totals are recalculated.
        if (StringUtils.equals("goods", fieldKey)){
            final DynamicObject oldValue = (DynamicObject) changedData[0].getOldValue();
            final DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
            final DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            if (null == newValue
                    || (oldValue != null && StringUtils.equals(oldValue.getString("id"), newValue.getString("id")))) {
                return;
            }

            rowEntity.set("goodsdesc", newValue.get("description"));
            rowEntity.set("goodsimg", newValue.get("thumbnail"));
            rowEntity.set("supplier", newValue.get("supplier"));// 供应商
            rowEntity.set("unit", newValue.get("unit"));
            rowEntity.set("taxprice", newValue.get("shopprice"));
            rowEntity.set("price", newValue.get("price"));
            rowEntity.set("taxrate", newValue.get("taxrate"));
            CalBill();
        }

    }

    /**
     * 设置阶梯价格
     * @param rowEntity
     * @param rowIndex
     */
    private void setLadPrice(DynamicObject rowEntity, int rowIndex){
        // Reprices only rows with goods on the self-built platform; the goods are built with the
        // row quantity, so a quantity that falls into another price tier can yield another
        // taxprice.
        DynamicObject goods = rowEntity.getDynamicObject("goods");
        DynamicObject deporg = (DynamicObject) this.getModel().getValue("deporg");
        final Object platform = this.getModel().getValue("platform");
        if(null != goods && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            BigDecimal taxprice = rowEntity.getBigDecimal("taxprice");
            long orgId = null != deporg ? deporg.getLong("id") : RequestContext.get().getOrgId();
            MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(goods.getLong("id"), EcPlatformEnum.ECPLATFORM_SELF.getVal(), rowEntity.getBigDecimal("qty"), null, orgId), false, false);
            if (null != malGoods) {
                // An unchanged price leaves the row alone; a different one is written through the
                // model for this row index rather than onto the row entity.
                if (taxprice.compareTo(malGoods.getTaxPrice()) == 0) {
                    return;
                }
                this.getModel().setValue("taxprice", malGoods.getTaxPrice(), rowIndex);
            }
        }
    }

    /**
     * 判断运费是否分摊
     * @param rowEntity
     * @return
     */
    private boolean getIsExistFee(DynamicObject rowEntity){
        // Returns true only on the self-built platform when the goods' pmm_prodmanage record has a
        // non-empty surchargeid or the header freight is non-zero; other platforms and rows
        // without goods give false. Example: freight 0 and empty surchargeid give false, so the
        // quantity may change.
        DynamicObject goods = rowEntity.getDynamicObject("goods");
        BigDecimal freight = CommonUtil.getBigDecimalPro(this.getModel().getValue("freight"));
        final Object platform = this.getModel().getValue("platform");
        if (null != goods && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
            long goodsId = goods.getLong("id");
            QFilter qFilter = new QFilter("id", "=", goodsId);
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "surchargeid", qFilter.toArray());
            boolean issuccess = false;
            // Only the first matching product record is examined.
            if (prods.size() > 0) {
                DynamicObject prod = prods.get(0);
                if(!prod.getString("surchargeid").isEmpty()){
                    issuccess = true;
                }
            }
            if (freight.compareTo(BigDecimal.ZERO) != 0) {
                issuccess = true;
            }
            return issuccess;
        }
        return false;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 详情页处理
        final String status = (String)this.getModel().getValue("billstatus");
        final String platform = (String)this.getModel().getValue("platform");

        final String jdOrderId = (String) this.getModel().getValue("jdorderid");

        if(StringUtils.equals(status, BillStatusEnum.CANCELED.getVal())
                || (StringUtils.equals(status, BillStatusEnum.SAVE.getVal()) && StringUtils.equals(platform, ProductSourceEnum.PRODUCTSOURCE_JD.getVal())
                    && StringUtils.isNotBlank(jdOrderId))) {
            // The status is changed on the view's show parameter taken from the event source.
            final FormShowParameter param = ((BillView) e.getSource()).getFormShowParameter();
            param.setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblcancel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_print"});
        }

    }

    /**
     * 重新计算金额
     */
    public void CalBill() {
        // Recalculates entry amounts by quantity on the full data entity, then refreshes the whole
        // view so totals and entry rows show the new values.
        DynamicObject bill = getModel().getDataEntity(true);
        Cal4DynamicObj.calByQty(bill, "entryentity");
        this.getView().updateView();
    }

    // after 按钮操作
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // All branches below run only for successful results, except the failure path of
        // cancelorder at the end.
        super.afterDoOperation(afterDoOperationEventArgs);
        BillModel model = (BillModel)this.getModel();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (null != operationResult && operationResult.isSuccess()) {
            // After a successful audit the bill is reloaded by primary key and the entry grid
            // redrawn; the "audit" case of the switch then runs as well.
            if("audit".equals(operateKey)){
                model.load(model.getPKValue());
                this.getView().updateView("entryentity");
            }
            switch (operateKey) {
                // Collects the primary keys of the selected entry rows, validates them for
                // after-sale, and opens the after-sale form modally with a close callback.
                case "aftersale":// 新售后申请
                    //售后单和分录ID集合
                    Map<String,Object> paramMap = new HashMap<>();
                    EntryGrid grid = this.getView().getControl("entryentity");
                    int[] selectrows = grid.getEntryState().getSelectedRows();
                    if(null != selectrows&&selectrows.length>=1) {
                        int[] rowIndexs =selectrows;
                        List<String> entryIDs=new ArrayList<>(selectrows.length) ;
                        for(int index:rowIndexs){
                            DynamicObject entryprod =(DynamicObject) model.getEntryRowEntity("entryentity", index);
                            entryIDs.add(entryprod.getPkValue().toString());
                        }
                        AfterSaleValidateInfo afterSaleValidateInfo = MalOrderEntityUtil.afterSaleCheck(entryIDs);

                        // 获取订单对应的分录
                        Map<String, List<String>> afterSaleCheckMap = afterSaleValidateInfo.getMalOrderIdEntryIdsMap();
                        // Only the first validation error is shown, and no lock is taken in that
                        // case.
                        if (!afterSaleValidateInfo.getErrorInfos().isEmpty()) {
                            // 如果验证处理分录中有无法申请售后的，返回第一个
                            this.getView().showTipNotification(afterSaleValidateInfo.getErrorInfos().get(0));
                            return;
                        }

                        //加一个互斥锁
                        MutexHelper.require("mal_order", getModel().getDataEntity().getPkValue(),"aftersale",new StringBuilder("lock"));
                        getPageCache().put("lockId", getModel().getDataEntity().getPkValue().toString());


                        // Takes the first entry of the order-to-entries map; its key becomes
                        // malOrderId and its entry ids are joined with commas, e.g. ids 11 and 12
                        // give "11,12".
                        Map.Entry<String, List<String>> afterSaleCheckEntry = afterSaleCheckMap.entrySet().iterator().next();
                        String malOrderEntryIds = String.join(",", afterSaleCheckEntry.getValue());
                        paramMap.put("malOrderId", afterSaleCheckEntry.getKey());
                        paramMap.put("malOrderEntry", malOrderEntryIds);
                        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_aftersale", paramMap, new CloseCallBack(this, AFTERSALE), ShowType.Modal));
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条分录申请售后。", "MalOrderEditPlugin_1", "scm-mal-formplugin"));
                    }
                    break;
                case "audit":
                    // A modally shown order jumps to the order page in a new window after audit.
                    if (ShowType.Modal == this.getView().getFormShowParameter().getOpenStyle().getShowType()) {
                        MainPageUtils.jumpToOrder(this.getView(), ShowType.NewWindow);
                    }
                    break;
                // Every selected row must have the same supplier id as the first one; on a
                // mismatch a message is shown and no chat starts.
                case "wechat":
                    final EntryGrid grids = this.getView().getControl("entryentity");
                    final int[] rowCollection = grids.getSelectRows();
                    if (rowCollection.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MalOrderEditPlugin_2", "scm-mal-formplugin"));
                        return;
                    }
                    // Overwritten in the loop, since an empty selection returned earlier; after
                    // the loop it holds the last selected row, whose supplier opens the chat.
                    DynamicObject dynamicObject = new DynamicObject();
                    Long id = 0L;
                    int index = 0;
                    for (int row : rowCollection) {
                        dynamicObject = this.getView().getModel().getEntryRowEntity("entryentity", row);

                        if(index == 0){
                            id = dynamicObject.getLong("supplier.id");
                        }else{
                            if(!id.equals(dynamicObject.getLong("supplier.id"))) {
                                this.getView().showMessage(ResManager.loadKDString("你选择的订单所属商家不同，请重新选择。", "MalOrderEditPlugin_3", "scm-mal-formplugin"));
                                return;
                            }
                        }
                        index++;
                    }
                    DynamicObject supplier = (DynamicObject)dynamicObject.get("supplier");
                    final Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
                    // The "succed" entry is compared as a string, so only "true" or "false"
                    // trigger a branch.
                    if("false".equals(resultMap.get("succed"))) {
                        this.getView().showMessage(resultMap.get("message").toString());
                    }

                    if("true".equals(resultMap.get("succed"))) {
                        // A YzjContextMenuClickPlugin bound to this view performs "createAndChat"
                        // with the openId returned in the result data.
                        final YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
                        yzj.setView(this.getView());
                        final Map<String, Object> mData =new HashMap<>();
                        mData.put("openId", resultMap.get("data"));
                        mData.put("userName", "");
                        mData.put("chattype", "chat_pc");
                        yzj.yzjInterface("createAndChat", mData);
                    }
                    break;
                case "cancelorder": {
                    // The flag is cleared before the refresh, so the next cancel asks for
                    // confirmation again.
                    if(null != getPageCache().get("cancel")) {
                        getPageCache().remove("cancel");
                        this.getView().invokeOperation("refresh");
                    }
                    break;
                }
            }
        } else if(operateKey.equals("cancelorder")){
            // 一定要移除掉
            getPageCache().remove("cancel");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(!StringUtils.isNotBlank(closedCallBackEvent.getActionId())){
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case AFTERSALE : {
                //释放互斥锁
                MutexHelper.release("mal_order",AFTERSALE,getPageCache().get("lockId"));

                Object condition = closedCallBackEvent.getReturnData();
                if(condition == null){
                    return;
                }
                // Return data that is not a Map becomes an empty map, so billId is then null when
                // the return request bill is opened in edit mode.
                Map<String, Object> map  = condition instanceof Map ? (Map<String, Object>)condition : new HashMap<>();
                final Long billId = (Long) map.get(BILLID);
                this.getView().showForm(
                        BillFormUtil.assembleShowBillFormParam("mal_returnreq",
                                ShowType.MainNewTabPage, OperationStatus.EDIT, billId, null, null));
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The default mall version flag shows one of two field groups and hides the other; in that
        // version the invoice type is read-only and hidden on the self-built platform.
        super.afterBindData(e);

        getView().setVisible(MalOrderUtil.getDefaultMalVersion() ?  Boolean.FALSE : Boolean.TRUE, new String[]{"jdorderid", "jdorderstatus", "paytype", "jdorder", "jdchildorderid", "jdchildorderstatus", "jdstate", "jdinvoicestate", "jdinvoiceresult", "paycodeid"});
        getView().setVisible(MalOrderUtil.getDefaultMalVersion() ?  Boolean.TRUE : Boolean.FALSE, new String[]{"ecorderid", "orderstatus", "malpaytype", "order", "childorderid", "childorderstatus", "state", "invoicestate", "invoiceresult", "paycode", "note"});

        // 发票类型的可编辑性与可见性
        if (MalOrderUtil.getDefaultMalVersion()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"malinvtype"});
            final Object platform = this.getModel().getValue("platform");
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)){
                this.getView().setVisible(Boolean.FALSE, new String[]{"malinvtype"});
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[]{"malinvtype"});
            }

        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"malinvtype"});
        }

        // 处理电商订单状态
        if (MalOrderUtil.getDefaultMalVersion()){
            final DynamicObject malOrder = this.getModel().getDataEntity();

            // 若不为商品业务类型，则物料必填
            final DynamicObject bizTypeDyn = malOrder.getDynamicObject("businesstype");
            // Material becomes mandatory when the business type is not the goods type.
            if (!MalNewOrderUtils.checkIsGoodsBizType(bizTypeDyn)) {
                BasedataEdit matEdit = (BasedataEdit)this.getControl("material");
                matEdit.setMustInput(true);
            }

            DynamicObjectCollection entity = malOrder.getDynamicObjectCollection("entryentity");
            String source = malOrder.getString("platform");

            // Sub-order states are fetched only for non-empty platforms other than self-built;
            // "state" stays visible only on the ECPLATFORM_JD, ECPLATFORM_JDPRO and ECPLATFORM_XY
            // platforms.
            if (!StringUtils.isEmpty(source) && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {

                if (!source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JD.getVal())
                        && !source.equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_JDPRO.getVal())
                        && !EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"state"});
                }

                // 订单主键id集合
                List<Long> pkIds = new ArrayList<>(entity.size());
                for (DynamicObject dynamicObject : entity) {
                    pkIds.add(dynamicObject.getLong("order_id"));
                }

                // Every variant aliases the platform's own status field as "status"; the defaults
                // read suborderstate, and the later checks replace the field list per platform,
                // with the ECPLATFORM_JD, ECPLATFORM_JDPRO and ECPLATFORM_XY variants also
                // selecting a "state" column.
                String selectFields = "entryentity.goods.number sku,suborderstate status,invoicestate,invoiceresult";
                if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source)
                        || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,jdchildorderstatus status,invoicestate,jdstate state,invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,orderstate status,invoicestate,state,invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_CG.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,state status,invoicestate,invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_DL.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,state status,invoicestate,invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,state status,invoicestate,invoiceresult";
                }

                if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equalsIgnoreCase(source)) {
                    selectFields = "entryentity.goods.number sku,state status,invoicestate,invoiceresult";
                }

                QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkIds)};

                // 获取订单状态码
                DynamicObjectCollection orderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), selectFields, qFilters);
                // Keyed by goods number: when several rows share a sku, each later row overwrites
                // status, invoice state and result of the earlier one.
                Map<String, Map<String, String>> map = new HashMap<>(entity.size());
                for (DynamicObject order : orderCol) {
                    Map<String, String> detail = map.get(order.getString("sku"));
                    if(MapUtils.isEmpty(detail)){
                        detail = new HashMap<>(2);
                    }
                    detail.put("status", order.getString("status"));
                    detail.put("invoicestate", order.getString("invoicestate"));
                    detail.put("invoiceresult", order.getString("invoiceresult"));
                    if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(source)
                            || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equalsIgnoreCase(source)
                            || EcPlatformEnum.ECPLATFORM_XY.getVal().equalsIgnoreCase(source)) {
                        detail.put("state", order.getString("state"));
                    }
                    map.put(order.getString("sku"), detail);
                }

                // Entry rows are matched to the map by goods number; empty values leave the row's
                // fields untouched.
                for (final DynamicObject dynamicObject : entity) {
                    String sku = dynamicObject.getString("goods.number");
                    if (null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("status"))) {
                        // Status codes become display names through EmalStatusUtil with category
                        // "1" and the platform; invoice codes use category "3".
                        dynamicObject.set("childorderstatus", EmalStatusUtil.getEmalStatusName(map.get(sku).get("status"), "1", source));
                    }
                    if(null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("invoicestate"))){
                        String invoiceStateName  = EmalStatusUtil.getCqNameByCqNumber(map.get(sku).get("invoicestate"), "3", source);
                        dynamicObject.set("invoicestate", invoiceStateName);
                        dynamicObject.set("invoiceresult", map.get(sku).get("invoiceresult"));
                    }
                    if(null != map.get(sku) && !StringUtils.isEmpty(map.get(sku).get("state"))){
                        // Codes "0", "1" and "2" become the localized labels shown; any other code
                        // leaves the state field as it was.
                        switch (map.get(sku).get("state")){
                            case "0":
                                dynamicObject.set("state", ResManager.loadKDString("新建", "MalOrderEditPlugin_4", "scm-mal-formplugin"));
                                break;
                            case "1":
                                dynamicObject.set("state", ResManager.loadKDString("妥投", "MalOrderEditPlugin_5", "scm-mal-formplugin"));
                                break;
                            case "2":
                                dynamicObject.set("state", ResManager.loadKDString("拒收", "MalOrderEditPlugin_6", "scm-mal-formplugin"));
                                break;
                            default:
                        }
                    }
                }
            }
            // These writes only fill display fields, so the dirty flag is reset to keep the form
            // from counting as modified.
            this.getModel().setDataChanged(false);
            this.getView().updateView("entryentity");
        }
        // The compare columns follow MalOrderParamUtil's version flag rather than MalOrderUtil's.
        boolean defaultMalVersion = MalOrderParamUtil.getDefaultMalVersion();
        if (defaultMalVersion) {
            getView().setVisible(Boolean.TRUE, "compareresult", "compareremark");
        }else{
            getView().setVisible(Boolean.FALSE, "compareresult", "compareremark");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The logistics item does not cancel the click; the tracking items below cancel it only
        // where they show their own result.
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "tbllogistics")) {
            showLogistics((String)this.getModel().getValue("billno"),
                    (String)this.getModel().getValue("platform"));
        }

        //单据上查
        if (StringUtils.equals(key, "bar_trackup")) {
            final DynamicObject dataEntity = getModel().getDataEntity();
            final Long[] idList = new Long[1];
            idList[0] = dataEntity.getLong("id");
            final OperateOption operateOption = OperateOption.create();
            // Limits BOTP source tracking to direct links; when it finds source rows the standard
            // upstream tracking proceeds, because the event is not cancelled.
            operateOption.setVariableValue("botp_track_only_dirt_link", "true");
            final List<BFRow> bfRowList = BFTrackerServiceHelper.loadSourceRowIds("mal_order", "mal_order", idList, idList, operateOption);
            if(bfRowList.isEmpty()) {
                // 单据上查，找到对应的采购申请单
                List<Long> erpSourceIdList = new ArrayList<>();
                QFilter idFilter = new QFilter("id", "in", idList);
                // 获取订单分录中来源单据类型为采购申请PM和对应的ID
                DynamicObjectCollection dyoCollection = QueryServiceHelper.query("mal_order", "id,entryentity.erpsourceid erpsourceid," +
                        "entryentity.erpsourcebilltype erpsourcebilltype,"+ "deporg", new QFilter[]{idFilter});
                if (null != dyoCollection && !dyoCollection.isEmpty()) {
                    for (DynamicObject dyo : dyoCollection) {
                        // Only entries sourced from purchase applications with a non-zero source
                        // id are kept.
                        if (PM_PURAPPLYBILL.equals(dyo.getString("erpsourcebilltype")) && 0L != dyo.getLong("erpsourceid")) {
                            erpSourceIdList.add(dyo.getLong("erpsourceid"));
                        }
                    }
                }
                if(!erpSourceIdList.isEmpty()){
                    List<Long> noPermissionList = new ArrayList<>();
                    List<Long> purApplyBillIdSet = new ArrayList<>(erpSourceIdList.size()) ;
                    DynamicObjectCollection dyoCol = QueryServiceHelper.query(PM_PURAPPLYBILL, "id,org", new QFilter[]{
                            new QFilter("id", "in", erpSourceIdList)// 采购申请单id集合
                    });
                    if(dyoCol!=null && !dyoCol.isEmpty()){
                        // 逐条校验申请组织下“采购申请单”的“查看”权限
                        for (DynamicObject dyo : dyoCol) {
                            final String appId = MalBizFowUtil.getPcAppId(PM_PURAPPLYBILL);
                            long deporg = dyo.getLong("org");
                            // Each application is checked against the current user and the
                            // application's own organisation; a result of 1 counts as permitted
                            // and any other value as denied.
                            int hasPermResult = PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()),
                                    Long.valueOf(deporg), "15",
                                    appId, PM_PURAPPLYBILL, "47150e89000000ac");
                            if (hasPermResult != 1) {
                                noPermissionList.add(dyo.getLong("id"));
                            } else {
                                purApplyBillIdSet.add(dyo.getLong("id"));
                            }
                        }
                    }
                    // With nothing viewable the tip tells whether permissions were missing or no
                    // link existed; denied ids serve only to pick that message.
                    if (purApplyBillIdSet.isEmpty()) {
                        if (!noPermissionList.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("无“采购申请单”申请组织的“查看”权限，请联系管理员。", "MalOrderEditPlugin_11", "scm-mal-formplugin"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderEditPlugin_12", "scm-mal-formplugin"));
                        }
                        evt.setCancel(true);
                        return;
                    }
                    // One application opens as a bill in view mode; several open as a list
                    // filtered by their ids.
                    if(purApplyBillIdSet.size() == 1){
                        OpenFormUtil.openBillPage(getView(), PM_PURAPPLYBILL,
                                purApplyBillIdSet.get(0), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                    }else{
                        OpenFormUtil.openListPage(getView(), PM_PURAPPLYBILL,
                                ShowType.MainNewTabPage, null, new QFilter("id", "in", purApplyBillIdSet), new CloseCallBack());
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderEditPlugin_12", "scm-mal-formplugin"));
                }
                // The click is cancelled whenever BOTP found no source rows, so the standard
                // tracking does not run as well.
                evt.setCancel(true);
            }
        }

        //单据下查
        if (StringUtils.equals(key, "bar_trackdown")) {
            // Gathers downstream nodes from three sources: pur_order bills matched by entry
            // purchase order numbers, pm_purorderbill bills whose entries reference this order,
            // and pruned BOTP link-down nodes; any source that applies sets open.
            final DynamicObject dataEntity = getModel().getDataEntity();
            final Long[] idList = new Long[1];
            idList[0] = dataEntity.getLong("id");
            final Map<Long, BFRowLinkDownNode> map = BFTrackerServiceHelper.loadBillLinkDownNodes("mal_order", idList, false);
            final DynamicObjectCollection order = QueryServiceHelper.query("mal_order",
                    "id,billno,entryentity.erpbillnumber,entryentity.erpsourcebilltype erpsourcebilltype,entryentity.erpbillnumber erpbillnumber",
                    new QFilter[]{
                    new QFilter("id", "in", idList)// 订单id集合
            });
            final List<String> list = new ArrayList<>(order.size());
            final Map<String, Long> purOrderNumAndMalIdMap = new HashMap<>();
            final List<Long> malBillIdList = new ArrayList<>();
            // Each purchase order number maps to this order's id, and orders with entries sourced
            // from purchase applications are listed for the pm_purorderbill search.
            for (final DynamicObject dyn : order) {
                final String erpbillnumber = dyn.getString("entryentity.erpbillnumber");
                if (!StringUtils.isBlank(erpbillnumber)) {
                    list.add(erpbillnumber);
                    purOrderNumAndMalIdMap.put(erpbillnumber, dyn.getLong("id"));
                }
                if(PM_PURAPPLYBILL.equals(dyn.getString("erpsourcebilltype")) && !"".equals(dyn.getString("erpbillnumber")))
                    // 将商城单据中来源单据类型为采购申请单的单据id保存
                    malBillIdList.add(dyn.getLong("id"));
            }

            boolean open = false;
            final List<BFRowLinkDownNode> nodes = new ArrayList<>();
            final Long malOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_order");
            if (!list.isEmpty()){
                final DynamicObjectCollection  query= QueryServiceHelper.query("pur_order", "id,billno", new QFilter[]{
                        new QFilter("billno", "in", list)

                });

                // Groups the found pur_order ids under the mall order id to build one link node
                // per mall order.
                final Map<Long, List<Long>> malIdAndPurOrderIdMap = new HashMap<>();

                for (final DynamicObject dyn : query) {
                    final Long malOrderId = purOrderNumAndMalIdMap.get(dyn.getString("billno"));
                    List<Long> purOrderList = malIdAndPurOrderIdMap.get(malOrderId);
                    if (purOrderList == null){
                        purOrderList = new ArrayList<>();
                        malIdAndPurOrderIdMap.put(malOrderId, purOrderList);
                    }
                    purOrderList.add(dyn.getLong("id"));
                }

                //采购订单
                open = true;
                final Long purOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pur_order");
                for (final Map.Entry<Long, List<Long>> malIdAndPurOrderId : malIdAndPurOrderIdMap.entrySet()) {
                    final Long malId = malIdAndPurOrderId.getKey();
                    final List<Long> purOrderList = malIdAndPurOrderId.getValue();
                    final BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId, purOrderMainTableId, purOrderList);
                    nodes.add(bfRowLinkDownNode);
                }
            }

            // 查询由商城订单生成的采购订单
            if(!malBillIdList.isEmpty()){

                final DynamicObjectCollection  pmOrder = QueryServiceHelper.query("pm_purorderbill", "id,billentry.soubillid soubillid", new QFilter[]{
                        new QFilter("billentry.soubillid", "in", malBillIdList)
                });

                final Map<Long, List<Long>> malIdAndPmOrderMap = new HashMap<>();

                // Groups pm_purorderbill ids by the source bill id in their entries, one link node
                // per mall order.
                for (final DynamicObject dyn : pmOrder) {
                    final long malId = dyn.getLong("soubillid");
                    List<Long> pmOrderList = malIdAndPmOrderMap.get(malId);
                    if (pmOrderList == null){
                        pmOrderList = new ArrayList<>();
                        malIdAndPmOrderMap.put(malId, pmOrderList);
                    }
                    pmOrderList.add(dyn.getLong("id"));
                }

                //采购订单
                open = true;
                final Long pmPurOrderBillMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill");
                for (final Map.Entry<Long, List<Long>> malIdAndPmOrder : malIdAndPmOrderMap.entrySet()) {
                    final Long malId = malIdAndPmOrder.getKey();
                    final List<Long> pmOrderList = malIdAndPmOrder.getValue();
                    final BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId, pmPurOrderBillMainTableId, pmOrderList);
                    nodes.add(bfRowLinkDownNode);
                }
            }

            // BOTP下查结果，只保留指定单据类型的下游节点
            if(map!=null && map.size()>0){
                List<Long> mainIdList = new ArrayList<>() ;
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(),"pur_order"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(),"pm_purorderbill"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(),"mal_returnreq"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(),"pm_purorderbill"));
                mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(),"mal_order"));
                open = true;
                for (final BFRowLinkDownNode bfRowLinkDownNode : map.values()) {
                    deleteUnRelativeEntity(bfRowLinkDownNode,mainIdList);
                }
                nodes.addAll(map.values());
            }

            if (!open) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderEditPlugin_12", "scm-mal-formplugin"));
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_lookuptracker");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                // The page id and caption come from the node list and the first row of the order
                // query; nodes are sent Base64-serialized with lookup type "lookdown".
                showParameter.setPageId(setPageId(nodes));
                showParameter.setCaption(setCaption(order));
                showParameter.getCustomParams().put("linknodes", SerializationUtils.serializeToBase64(nodes));
                showParameter.getCustomParams().put("lookuptype", "lookdown");
                showParameter.getCustomParams().put("track_checkrightappids", "");
                this.getView().showForm(showParameter);
            }
            // Cancelling prevents the default downstream tracking from opening a second result.
            evt.setCancel(true);
        }
    }

    /**
     * Joins the view page id, "lookDown" and 31 times the node list's hash code, e.g. page "p1"
     * with hash 2 gives "p1_lookDown_62".
     */
    private String setPageId(List<BFRowLinkDownNode> nodes){
        String pageId = this.getView().getPageId();
        String operation = "lookDown";
        String hasCode = String.valueOf(31 * nodes.hashCode());
        return String.format("%s_%s_%s",pageId,operation,hasCode);
    }

    /**
     * Formats the localized caption with the bill number of the first query row.
     */
    private String setCaption(DynamicObjectCollection order){
        return String.format(ResManager.loadKDString("商城订单(%1$s)-下查", "MalOrderEditPlugin_9", "scm-mal-formplugin"),
                order.get(0).getString("billno"));
    }

    /**
     * Prunes the tree depth-first: a child whose main table id is not listed is removed with its
     * whole subtree through the iterator, so the map can change during iteration; kept children
     * are pruned recursively, and the root itself is never checked.
     */
    private void deleteUnRelativeEntity(final BFRowLinkDownNode bfRowLinkDownNode,final List<Long> mainIdList) {
        final Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
        final Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> iterator = tNodes.entrySet().iterator();
        while(iterator.hasNext()) {
            final Map.Entry<BFRowId, BFRowLinkDownNode> bfRowIdBFRowLinkDownNodeEntry = iterator.next();
            final BFRowId bfRowId = bfRowIdBFRowLinkDownNodeEntry.getKey();
            final Long mainTableId = bfRowId.getMainTableId();
            if(!mainIdList.contains(mainTableId)){
                iterator.remove();
            }else {
                deleteUnRelativeEntity(bfRowIdBFRowLinkDownNodeEntry.getValue(),mainIdList);
            }
        }
    }

    /**
     * Non-self-built platforms in the default mall version use the order logistics form; all other
     * cases use the generic form, both modal and given bill number and platform.
     */
    public void showLogistics(String billno, String platform){
        FormShowParameter showParameter=new FormShowParameter();
        if(MalOrderUtil.getDefaultMalVersion() && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(platform)){
            showParameter.setFormId("pbd_mal_orderlogistics");
        }else{
            showParameter.setFormId("pbd_logistics");
        }

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,Object> paramMap=new HashMap<>();
        paramMap.put("billno", billno);
        paramMap.put("platform", platform);
        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    //返回关闭时释放互斥锁
    public void pageRelease(EventObject e){
        MutexHelper.release("mal_order",AFTERSALE,getPageCache().get("lockId"));
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        final String fieldKey = event.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        final int rowIndex = event.getRow();
        if (StringUtils.equals(fieldKey, "purtype")) {
            final DynamicObject bizType = (DynamicObject)this.getModel().getValue("businesstype");
            if (bizType != null) {
                final List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                if (MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    // Goods business types restrict line type numbers to the "060" prefix; all
                    // business types then restrict to their own line type ids when any exist.
                    filters.add(new QFilter("linetype.number", "like", "060%"));
                }
                final Set<Long> lineTypeIds = BizTypeHelper.getAllLineTypeIds(Long.valueOf(bizType.getLong("id")));
                if (!CollectionUtils.isEmpty((Collection)lineTypeIds)) {
                    filters.add(new QFilter("linetype", "in", (Object)lineTypeIds));
                }

                // 如果单据来源于采购申请单，则“采购类型”需要符合服务属性的
                if(this.isFromScmcReq()){
                    final DynamicObject materialDyn =  (DynamicObject)this.getModel().getValue("material", rowIndex);
                    final Set<Long> serviceAttrIdSet = (Set<Long>)MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);

                    if (!serviceAttrIdSet.isEmpty()) {
                        filters.add(new QFilter("linetype.serviceattribute.id", "in", (Object)serviceAttrIdSet));
                    }else{
                        filters.add(new QFilter("linetype", "is null", (Object)null));
                    }
                }
            }
        }
        if (StringUtils.equals(fieldKey, "material")) {

            final DynamicObject purOrg = (DynamicObject)this.getModel().getValue("org");
            // Without a purchase organisation the base data filter is built for id 0.
            final Long purOrgId = (purOrg != null) ? Long.valueOf(purOrg.getLong("id")) : Long.valueOf(0L);

            final QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId).and(new QFilter("enablepur", "=", (Object)"1"));

            final DynamicObject bizType = (DynamicObject)this.getModel().getValue("businesstype");
            if (bizType != null) {
                final Object purTypeDyn = this.getModel().getValue("purtype", rowIndex);
                // The service-attribute filter applies only when the row has a purchase type and
                // the business type is not the goods type; a null filter falls back to materials
                // without a service attribute.
                if (purTypeDyn != null && !MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                    final QFilter serAttrfilter = MalPlaceOrderUtils.getMaterialFiltersByPurtype((DynamicObject)purTypeDyn);
                    if (serAttrfilter != null) {
                        filter.and(serAttrfilter);
                    }else{
                        filter.and("serviceattribute.fbasedataid_id", "is null", (Object)null);
                    }
                }
            }

            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    // 判断单据来源是否是采购申请单
    private boolean isFromScmcReq(){
        // Only the first entry row's source bill type is checked, so that row decides for the
        // whole bill.
        return "pm_purapplybill".equals(this.getModel().getEntryRowEntity("entryentity", 0).getString("erpsourcebilltype"));
    }
}
