/*
 * Drives the mall after-sale request form: it registers listeners for the main toolbar and the
 * after-sale entry grid, and reacts to data binding, toolbar clicks, row clicks and operations.
 * After binding, a bill whose platform is not self-sourced has its e-commerce order number
 * resolved and checked with the platform's after-sale service. That check decides whether the
 * cancel button is shown or the after-sale track is refreshed. Before cancel and refresh it pulls
 * the latest service schedule, and it blocks return and schedule operations by platform. After a
 * successful operation it routes return work to an ERP flow or to the return-match modal, whose
 * close triggers a refresh.
 */
package kd.scm.mal.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;

/**
 * @description :商城售后申请单插件
 */
public class MalReturnReqEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Used only to record the stack trace of a KDBizException swallowed in afterBindData.
     */
    private final Log log = LogFactory.getLog(this.getClass().getName());

    // 取消操作
    private static final String OP_CANCEL = "cancel";

    //退货操作
    private static final String OP_RETURN = "return";

    /**
     * Invoked after most successful operations and after the return-match modal closes;
     * beforeDoOperation also treats it as a trigger for updating the service schedule.
     */
    private static final String OP_REFRESH = "refresh";

    /**
     * 更新进展
     */
    private static final String UPDATESRVSCHEDULE = "updatesrvschedule";

    /**
     * 退货收货入库方式
     */
    private static final String RECEIVE_RETURN_TYPE = "2";

    /**
     * 直接退货入库方式
     */
    private static final String INSTOCK_RETURN_TYPE = "1";


    /**
     * Operation key that afterDoOperation maps to returnType "2" when opening the return-match
     * form.
     */
    private static final String RECEIVE_RETURN = "receivereturn";

    /**
     * Operation key that afterDoOperation maps to returnType "1" when opening the return-match
     * form.
     */
    private static final String INSTOCK_RETURN = "instockreturn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the tbmain toolbar reach itemClick below.
        this.addItemClickListeners("tbmain");

        // Row clicks on the after-sale entry reach entryRowClick, which refreshes that row's
        // track.
        EntryGrid trackentryentity = this.getControl("aftersaleentry");
        trackentryentity.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断是否允许取消售后订单
        String source = String.valueOf(this.getModel().getValue("platform"));
        // Self-sourced bills skip both the cancel check and the track refresh, so tblcancel keeps
        // its form-defined visibility.
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)) {
            return;
        }

        try {
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection asEntryCol = this.getModel().getEntryEntity("aftersaleentry");

            // With no after-sale rows there is nothing to cancel or track.
            if (asEntryCol.isEmpty()) {
                return;
            }

            //查询电商订单
            String ecPorderPk = entryCol.get(0).getString("ecorder.id");
            DynamicObject ecOrderDyn = null;
            String ecsource = (String) this.getModel().getValue("ecsource");//电商来源，用于定位电商数据
            if (StringUtils.isNotEmpty(ecPorderPk) && StringUtils.isNotEmpty(ecsource)) {
                // The pbd_jdorder entity keeps these values in number and jdorderid, so the
                // aliases rename them to orderid and porderid and the read below works for every
                // source entity.
                if ("pbd_jdorder".equals(ecsource)) {
                    ecOrderDyn = QueryServiceHelper.queryOne(ecsource, "number orderid,jdorderid porderid", new QFilter[]{new QFilter("id", "=", Long.valueOf(ecPorderPk))});
                } else {
                    ecOrderDyn = QueryServiceHelper.queryOne(ecsource, "orderid,porderid", new QFilter[]{new QFilter("id", "=", Long.valueOf(ecPorderPk))});
                }
            }

            //订单编码，此处需兼容不同来源的订单编码
            String ecOrderId = ecOrderDyn == null ? "" : ecOrderDyn.getString("orderid");

            // Falls back to the jdchildorderid of the first row when no order was found or its
            // orderid is blank.
            if (StringUtils.isEmpty(ecOrderId)) {
                ecOrderId = String.valueOf(this.getModel().getValue("jdchildorderid", 0));
            }

            if (StringUtils.isEmpty(ecOrderId)) {
                return;
            }

            // The service implementation is chosen by the platform value read above.
            IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
            Map<String, Boolean> cancelResult = afterSaleService.canCancelAfterSale(ecOrderId);
            Iterator iterator = cancelResult.values().iterator();
            boolean canCancel;
            // Scans the map values until one is true, which exits the loop and shows tblcancel. If
            // every value is false, or the map is empty, the branch below runs instead, so the
            // track is refreshed only when cancelling is not possible. Example: values {false,
            // true} show the cancel button and skip the track update.
            do {
                if (!iterator.hasNext()) {
                    // 京东来源时实时获取售后进度
                    if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(source)) {
                        String afservicebillid = asEntryCol.get(0).getString("afservicebill.number");
                        afterSaleService.updateAfterSaleTrack((AbstractFormDataModel) this.getModel(), afservicebillid);
                    }
                    return;
                }
                canCancel = (Boolean) iterator.next();
            } while (!canCancel);

            this.getView().setVisible(true, "tblcancel");
        } catch (KDBizException kde) {
            log.error(ExceptionUtil.getStackTrace(kde));
            return;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_trackup".equals(itemKey)) {
            trackUp();
        }

    }

    private void trackUp() {
        // The mall order bill number; when it is null the button does nothing.
        Object number = this.getModel().getValue("malorderno");
        if (null != number) {
            Map<String, HashSet<Long>> result = getTrackUpBill(String.valueOf(number));
            // An empty map means no mall_order matched the number, so a tip is shown instead of
            // opening the tracker.
            if (result.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalReturnReqEditPlugin_0", "scm-mal-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("param", result);
            // The tracker form receives a map from entity key to a set of ids under the custom
            // parameter "param".
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
            getView().showForm(formParam);
        }

    }

    private Map<String, HashSet<Long>> getTrackUpBill(String billNo) {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        HashSet<Long> set = new HashSet<>(1);
        // Filters on the single bill number, so the map is either empty or holds mall_order with
        // one id.
        DynamicObject dyo = QueryServiceHelper.queryOne("mal_order", "id,billno", new QFilter[]{new QFilter("billno", "in", billNo)});
        if (dyo != null) {
            set.add(dyo.getLong("id"));
            resultMap.put("mal_order", set);
        }
        return resultMap;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Failed or missing results skip every follow-up action.
        if (null == result || !result.isSuccess()) {
            return;
        }

        String opKey = args.getOperateKey();
        switch (opKey) {
            case OP_RETURN:
                //调用EAS退货流程
                if (ApiConfigUtil.hasEASConfig()) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("billid", this.getModel().getDataEntity().getPkValue().toString());
                    param.put("source", "mall");
                    getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pur_batreturn", param, null, ShowType.MainNewTabPage));
                } else if (ApiConfigUtil.hasCQScmConfig()) {
                    getView().invokeOperation("push");
                } else {
                    //未配置ERP时隐藏退货按钮
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_return"});
                }
                break;
            case RECEIVE_RETURN:
                //退货收货入库
                toReturn(this.getModel().getDataEntity(), RECEIVE_RETURN_TYPE);
                break;
            case INSTOCK_RETURN:
                //直接退货入库
                toReturn(this.getModel().getDataEntity(), INSTOCK_RETURN_TYPE);
                break;
            // Any other successful operation key is followed by a refresh of the form.
            default:
                getView().invokeOperation(OP_REFRESH);
                break;
        }

    }

    protected void toReturn(DynamicObject returnReqDyn, String returnType) {
        String billId = returnReqDyn.getString("id");
        // A lock held on this bill for pur_return_match/baritemap1 means a quick return is already
        // running, so opening a second one is refused with an exception.
        Map<String, String> lockInfo = MutexUtil.getLockInfo(billId, "pur_return_match", "baritemap1");
        if (lockInfo != null) {
            throw new KDBizException(ResManager.loadKDString("单据已经在快速退货中，请稍后执行。", "MalReturnReqEditPlugin_1", "scm-mal-formplugin", new Object[0]));
        }

        List<String> pkIds = new ArrayList<>();
        pkIds.add(returnReqDyn.getString("id"));
        FormShowParameter fsp = new FormShowParameter();
        // The bill id is passed as a one-element list, with returnType "1" or "2" and the business
        // type id for the match form.
        fsp.setCustomParam("billid", pkIds);
        fsp.setCustomParam("returnType", returnType);
        fsp.setCustomParam("businesstype", returnReqDyn.getString("businesstype.id"));
        fsp.setFormId("pur_return_match");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "toReturn" is matched in closedCallBack to refresh the bill once the modal
        // closes.
        fsp.setCloseCallBack(new CloseCallBack(this, "toReturn"));
        this.getView().showForm(fsp);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes on every close of the return-match modal, whatever the user did in it.
        if (closedCallBackEvent.getActionId().equals("toReturn")) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        String source = String.valueOf(this.getModel().getValue("platform"));
        IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
        // The schedule is updated before cancel or refresh runs, so those operations see the
        // latest progress. It is skipped for any platform without a service and when cfmstatus
        // already equals FINISH.
        if (null != afterSaleService && (OP_CANCEL.equals(operateKey) || OP_REFRESH.equals(operateKey))) {
            // 售后进度返回已完结，不更新售后进度展示
            if (!ReturnStatusEnum.FINISH.getVal().equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
                afterSaleService.updateAfterServiceSchedule(this.getModel().getDataEntity(true));
            }
        }

        // Receive-return and instock-return go ahead when replenishtype is "3" or the platform is
        // ECPLATFORM_SELF. Example: replenishtype "1" on a non-self platform cancels the operation
        // and shows a tip.
        if ((RECEIVE_RETURN.equals(operateKey) || INSTOCK_RETURN.equals(operateKey)) &&
                !"3".equals(this.getModel().getValue("replenishtype"))) {
            if (!(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(this.getModel().getValue("platform")))) {//渠道为平台时，不允许
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前售后申请单不支持发起退补处理。", "MalReturnReqEditPlugin_2", "scm-mal-formplugin", new Object[0]));
            }
        }

        // Schedule updates are cancelled for the ECPLATFORM_XFS and ECPLATFORM_SELF platforms.
        // These checks call equals on the platform value, so they require it to be non-null.
        if (UPDATESRVSCHEDULE.equals(operateKey)) {
            if (this.getModel().getValue("platform").equals(EcPlatformEnum.ECPLATFORM_XFS.getVal())) {
                //鑫方盛平台不支持进度更新
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("鑫方盛不支持进度更新。", "MalReturnReqEditPlugin_3", "scm-mal-formplugin", new Object[0]));
            }
            if (this.getModel().getValue("platform").equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                //电商平台才支持进度更新
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅对电商支持进度更新。", "MalReturnReqEditPlugin_4", "scm-mal-formplugin", new Object[0]));
            }
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        // Refreshes the track only for PRODUCTSOURCE_JD bills, using the clicked row's service
        // bill number. Rows without that number are skipped.
        int rowIdx = evt.getRow();
        // 更新当前售后进度
        if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(this.getModel().getValue("platform"))) {
            DynamicObject aftersaleentryDyn = this.getModel().getEntryRowEntity("aftersaleentry", rowIdx);
            String afservicebillid = aftersaleentryDyn.getString("afservicebill.number");

            if (StringUtils.isNotEmpty(afservicebillid)) {
                IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
                afterSaleService.updateAfterSaleTrack((AbstractFormDataModel) this.getModel(), afservicebillid);
            }
        }

    }

}
