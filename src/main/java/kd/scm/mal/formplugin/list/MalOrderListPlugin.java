/*
 * Backs the mall order list: it narrows the rows by authority and by custom page parameters,
 * changes toolbar buttons and columns by mall version, and handles list buttons and operations.
 * These include reordering, logistics, cancel, submit checks, tracking up and down, after-sale
 * requests and receiving. Cancel and submit use two passes. The first pass asks the user to
 * confirm and cancels the operation, and the confirm callback sets the page-cache flag "cancel" or
 * "continue" and invokes the operation again, so the second pass skips the question. The page
 * cache also carries "lockId" for the after-sale mutex, plus "totalAmount" and "freight" for the
 * legacy reorder form.
 */
package kd.scm.mal.formplugin.list;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.service.MalNewShopCenterService;
import kd.scm.mal.common.aftersale.bean.AfterSaleValidateInfo;
import kd.scm.mal.common.ecmessage.msg.util.EcMessageUtil;
import kd.scm.mal.common.service.EcOrderAutoReceiveFactory;
import kd.scm.mal.common.service.impl.EcOrderAutoReceiceProxy;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalAuthorityUtils;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.formplugin.util.MalOrderEntityUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.enums.MallStatusEnum;

import net.sf.json.JSONArray;

/**
 * 商城订单列表
 */
public class MalOrderListPlugin extends AbstractListPlugin {

	private static final Log log = LogFactory.getLog(MalOrderListPlugin.class);

	/**
	 * Operation key handled in afterDoOperation to run MalOrderUtil.autoRrecive for the selection.
	 */
	private static final String KEY_RECEIVE = "receive";
	/**
	 * KEY_AFTERSALE and AFTERSALE hold the same value. It serves as the operation key in both
	 * operation hooks, and as the close-callback action id of the after-sale dialog.
	 */
	private static final String KEY_AFTERSALE = "aftersale";
	private static final String AFTERSALE = "aftersale";
	/**
	 * Key read from the after-sale dialog's return map to get the return-request bill to open in
	 * edit mode.
	 */
	public static final String BILLID = "billid";

	/**
	 * Operation key for confirming receipt with the e-commerce platforms through autoReceive.
	 */
	private static final String AUTO_RECEIVE = "autoreceive";
	private static final String ASYNCSTATUS = "asyncstatus";

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent runs first, then this method adjusts buttons and the caption from the custom
		// parameters the page was opened with.
		super.afterCreateNewData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The parameter is cast to String. When it is absent it is null, and "1".equals(null) is
		// false, so the page falls to the plain-list branch.
		String aftersaleReq = (String) fsp.getCustomParam("aftersaleReq");
		// In after-sale request mode every button that edits, submits, reorders or cancels is
		// hidden, so the page acts only as a picker of audited orders.
		if ("1".equals(aftersaleReq)) {
			// 隐藏申请售后时不需要的按钮
			this.getView().setVisible(Boolean.FALSE, "tbldel", "tblsubmit", "tblcheck", "tblorder", "baritemap1",
					"tblcancel", "tblatuoreceive");
			// The caption is set only when the page opens in a new window or a container and the
			// default mall version is on. Other show types keep the caption they already have.
			if ((ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType()
					|| ShowType.InContainer == this.getView().getFormShowParameter().getOpenStyle().getShowType())
					&& MalOrderUtil.getDefaultMalVersion()) {
				this.getView().executeClientCommand("setCaption",
						new Object[] { ResManager.loadKDString("申请售后", "MalOrderListPlugin_0",
								"scm-mal-formplugin", new Object[0]) });
			}
		} else if ((ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType()
				|| ShowType.InContainer == this.getView().getFormShowParameter().getOpenStyle().getShowType())
				&& MalOrderUtil.getDefaultMalVersion()) {
			this.getView().executeClientCommand("setCaption",
					new Object[] { ResManager.loadKDString("我的订单", "MalOrderListPlugin_1", "scm-mal-formplugin", new Object[0]) });
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Every filter below is added to the same list the framework queries with, so the
		// conditions combine with AND.
		super.setFilter(e);

		List<QFilter> qFilters = e.getQFilters();
		//增加按机构、物料权限分配进行配置过滤
		QFilter userQFilter = MalAuthorityUtils.getMalOrderViewAuthorityFilter(RequestContext.get().getUserId(),
				"deporg.id", "mal_order");
		// A null filter means no authority restriction applies, so nothing is added.
		if (null != userQFilter) {
			qFilters.add(userQFilter);
		}

		FormShowParameter fsp = this.getView().getFormShowParameter();
		String aftersaleReq = (String) fsp.getCustomParam("aftersaleReq");

		// After-sale mode shows only audited orders, which matches the check in beforeDoOperation
		// that rejects unaudited ones.
		if ("1".equals(aftersaleReq)) {
			// 待售后商城订单则过滤已审核状态
			qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
		}

		// There are two exclusive modes. Without "status" the optional "logStatus" parameter
		// filters by logistics status. With "status" the ids come from the shop-centre service.
		if (null == fsp.getCustomParam("status")) {
			Object logStatus = fsp.getCustomParam("logStatus");
			if (logStatus != null) {
				try {
					// The audit filter is added before decoding, so if decoding fails the list
					// still holds only audited orders.
					qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
					// logStatus is a URL-encoded JSON array. For example "%5B%221%22%2C%222%22%5D"
					// decodes to ["1","2"] and gives entryentity.erplogstatus in ("1","2").
					qFilters.add(new QFilter("entryentity.erplogstatus", "in",
							JSONArray.fromObject(URLDecoder.decode(logStatus.toString(), "UTF-8"))));
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
					// A decode failure is only logged, and the page opens with whatever filters
					// are already in place.
					log.error("@@open fail:" + logStatus + "\n"
							+ unsupportedEncodingException.getMessage(), unsupportedEncodingException);
				}
			}
		} else {

			// The status key names a counter category, and the service turns it into order ids.
			String malkey = (String) fsp.getCustomParam("status");

			MalNewShopCenterService service = new MalNewShopCenterService();
			String formId = "mal_order";
			// formId defaults to mal_order and can be overridden by the caller so the service
			// resolves ids against another entity.
			if (fsp.getCustomParam("formId") != null) {
				formId = (String) fsp.getCustomParam("formId");
			}

			// The filters built so far, including the authority filter, are passed in, so the
			// returned ids already respect them.
			Set<Long> ids = service.queryTarEntityID(qFilters.toArray(new QFilter[0]), malkey, formId);
			// The id list is added as one more condition and is combined with the existing
			// filters.
			qFilters.add(new QFilter("id", "in", ids));
		}

		// "ids" is an optional URL-encoded JSON array of order ids, used to open the list on a
		// fixed set of orders.
		String ids = (String) fsp.getCustomParam("ids");
		if (StringUtils.isNotEmpty(ids)) {
			log.info("setFilter.ids:" + ids);
			try {
				ids = URLDecoder.decode(ids, "UTF-8");
				// Only a value wrapped in square brackets is applied. Any other format is silently
				// ignored and adds no id filter.
				if (ids.startsWith("[") && ids.endsWith("]")) {
					// The value is decoded a second time here before parsing, so an id list
					// encoded twice still turns into a JSON array.
					JSONArray idsJa = JSONArray.fromObject(URLDecoder.decode(ids, "UTF-8"));
					qFilters.add(new QFilter("id", "in", idsJa));
				}
			} catch (UnsupportedEncodingException exception) {
				log.error(ExceptionUtil.getStackTrace(exception));
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// A click on the purchase order number cancels the default link and opens the matching
		// purchase order for the clicked row instead.
		if (StringUtils.equals("erpbillnumber", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			int selectRowIndex = args.getRowIndex();
			Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
					.getPrimaryKeyValue();
			// The business type is read from the database by the selected primary key, because the
			// list row may not carry it.
			DynamicObject data = QueryServiceHelper.queryOne("mal_order", "businesstype",
					new QFilter[] { new QFilter("id", "=", pk) });
			// When the CQScm configuration exists and the business type is not a goods type, the
			// target is pm_purorderbill. In every other case it is pur_order.
			if (ApiConfigUtil.hasCQScmConfig() && !MalNewOrderUtils.checkIsGoodsBizTypeId(data.getLong("businesstype"))) {
				HyperLinkClickUtil.MallPurOrderView(this.getView(), "mal_order", "entryentity.erpbillnumber",
						"entryentity.id", "pm_purorderbill", selectRowIndex);
			} else {
				HyperLinkClickUtil.MallPurOrderView(this.getView(), "mal_order", "entryentity.erpbillnumber",
						"entryentity.id", "pur_order", selectRowIndex);
			}
		}
		// A click on the async status field opens the newest async operation log for this order
		// number.
		if(StringUtils.equals("asyncstatus", args.getHyperLinkClickEvent().getFieldName())){
			Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
					.getPrimaryKeyValue();
			DynamicObject data = QueryServiceHelper.queryOne("mal_order", "billno",
					new QFilter[] { new QFilter("id", "=", pk) });

			// The query is ordered by exetime descending, so the first row is the latest log.
			DynamicObjectCollection logDyCol = QueryServiceHelper
					.query("bos_log_asyncop",
							"id,exetime,org,user,entity,billno,operatorname,oprulename,consume,log_tag,success",
							new QFilter[] { new QFilter("billno", "=", data.getString("billno")) },
							"exetime desc");

			// The default link is cancelled only when a log exists. With no log the framework's
			// own hyperlink handling goes on.
			if (!CollectionUtils.isEmpty(logDyCol)) {
				DynamicObject logDy = logDyCol.get(0);
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("id", logDy.getLong("id"));
				paramMap.put("exetime", logDy.getString("exetime"));
				paramMap.put("org", logDy.getString("org"));
				paramMap.put("user", logDy.getString("user"));
				paramMap.put("entity", logDy.getString("entity"));
				paramMap.put("operatorname", logDy.getString("operatorname"));
				paramMap.put("oprulename", logDy.getString("oprulename"));
				paramMap.put("consume", logDy.getString("consume"));
				paramMap.put("success", logDy.getString("success"));
				paramMap.put("billno", logDy.getString("billno"));
				paramMap.put("log", logDy.getString("log_tag"));

				// The close callback id "malLogAsyncop" has no case in closedCallBack, so the
				// default branch handles it.
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_log_asyncop", paramMap,
						new CloseCallBack(this.getPluginName(), "malLogAsyncop"), ShowType.MainNewTabPage));
				args.setCancel(true);

			}
		}
	}

	/**
	 * 工具栏按钮点击前校验，再来一单时执行快速下单
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Checks run before toolbar items fire, keyed by item key. Only the "tblorder" branch goes
		// further, into reordering. The others only guard the selection or open a form.
		String key = evt.getItemKey();
		// A click with no item key is cancelled so no operation runs.
		if (StringUtils.isEmpty(key)) {
			evt.setCancel(true);

			return;
		}
		if (StringUtils.equals(key, "tblorder")) {
			BillList list = (BillList) getView().getControl("billlistap");
			// 校验是否选择数据
			if (list.getSelectedRows().size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MalOrderListPlugin_2", "scm-mal-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			DynamicObject data = getSelectData();
			if (null != data) {
				// In the default mall version the goods are checked for place-order validity
				// before the order form opens.
				if (MalOrderUtil.getDefaultMalVersion()) {
					DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entryentity");
					List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(entryCol.size());
					Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
					for(DynamicObject entry : entryCol) {
						// One init parameter is built per entry, with the order's platform, the
						// entry quantity, the order's receipt address and the current
						// organization.
						MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam.buildGeneralParam(entry.getLong("goods.id"), data.getString("platform"), entry.getBigDecimal("qty"), data.getString("receipt.address"),RequestContext.get().getOrgId());
						malMatGoodsInitParams.add(malMatGoodsInitParam);
						// The validation map uses quantity ONE for each goods id, so two entries
						// with the same goods collapse into one key.
						goodsIdToQtyMap.put(entry.getLong("goods.id"), BigDecimal.ONE);
					}
					Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
					MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoodsForPlaceOrder(goodsIdToQtyMap,malGoodsMap,false, RequestContext.get().getOrgId());
					// If every goods fails, the errors are shown and nothing opens. For example, 3
					// of 3 invalid shows a message, while 1 of 3 invalid asks the user through the
					// "quickmake" confirm.
					if(malPlaceOrderValidateResult.getInvalidProdNumberList().size() == malGoodsMap.size()){
						this.getView().showMessage(String.join(";"+System.lineSeparator(),malPlaceOrderValidateResult.getErrorInfos()));
						return;
					} else if (malPlaceOrderValidateResult.getInvalidProdNumberList().size() > 0) {
						// A Yes on this confirm reaches confirmCallBack, which calls
						// doQuickMakeOrder, so the reorder goes on with only the errors shown to
						// the user.
						ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("quickmake", this);
						this.getView().showConfirm(String.join(";"+System.lineSeparator(),malPlaceOrderValidateResult.getErrorInfos()),
								MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
						return;
					}
				}
				// This is reached when all goods are valid, or right away in the legacy version,
				// which skips the validation.
				doQuickMakeOrder();
			}

		}

		if (StringUtils.equals(key, "tbllogistics")) {
			List<String> entryKey = new ArrayList<>(1);
			entryKey.add("entryentity");
			// The utility loads the single selected order together with its entries. A null
			// result, such as an invalid selection, opens nothing.
			DynamicObject data = BillFormUtil.getSelectData(this.getView(), "mal_order", entryKey);

			if (data != null) {
				showLogistics(data.getString("billno"), data.getString("platform"));
			}
		}

		// Cancel only checks the selection count here. The real checks and the confirm prompt are
		// in checkCancelMsg during beforeDoOperation.
		if (StringUtils.equals(key, "tblcancel")) {
			BillList list = (BillList) getView().getControl("billlistap");
			// 校验是否选择数据
			if (list.getSelectedRows().size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MalOrderListPlugin_2", "scm-mal-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// More than one primary key value is rejected, so cancel always works on one order.
			if (list.getSelectedRows().getPrimaryKeyValues().length > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("只能选择一张订单进行取消。",
								"MalOrderListPlugin_3", "scm-mal-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

		// The chat button only checks that exactly one order is selected. Opening the chat happens
		// later in itemClick.
		if(StringUtils.equals(key, "wechat")) {
			BillList list = (BillList) getView().getControl("billlistap");
			// 校验是否选择数据
			if (list.getSelectedRows().size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MalOrderListPlugin_2", "scm-mal-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			if (list.getSelectedRows().getPrimaryKeyValues().length > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("最多选择一条单据联系客服。",
								"MalOrderListPlugin_4", "scm-mal-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}

	}

	/**
	 * 执行快速下单
	 */
	private void doQuickMakeOrder() {
		// Picks the order form by mall version. It is called from beforeItemClick and again from
		// the "quickmake" confirm callback.
		if (MalOrderUtil.getDefaultMalVersion()) {
			openMalPlaceOrder();
		} else {
			toMakeOrder();
		}
	}

	/**
	 * 打开制单页面
	 */
	private void toMakeOrder() {
		// The selected order is loaded again here. Callers have already checked that it loads, so
		// it is read without a null check.
		DynamicObject data = getSelectData();
		// This call must come before the page-cache read below, because it writes "totalAmount"
		// (and "freight") to the page cache.
		List<Map<String, Object>> cusMapList = createRemakeOrderData(data);

		String source = data.getString("platform");
		Map<String, Object> customFilter = new HashMap<>();
		customFilter.put("slectProd", cusMapList);
		// The total is passed on as the string stored by createRemakeOrderData, for example
		// "26.00".
		customFilter.put("param_amount", getPageCache().get("totalAmount"));
		customFilter.put("person", data.get("person.id"));
		customFilter.put("receipt", data.get("receipt.id"));
		// The legacy forms get "fromCart" as the fixed string "false". The new form reads the
		// value from the page cache instead.
		customFilter.put("fromCart", "false");
		// Subclasses can add or change header values before the form opens.
		preHandleHeadData(customFilter);

		CloseCallBack callBack = new CloseCallBack();
		callBack.setClassName(getClass().getName());
		// Self-run goods open mal_makeorder and all other sources open mal_jdmakeorder. Each
		// form's action id lets closedCallBack refresh the list after a successful order.
		if (source.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
			callBack.setActionId("mal_makeorder");
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_makeorder", customFilter, callBack,
					ShowType.MainNewTabPage));
		} else {
			callBack.setActionId("mal_jdmakeorder");
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_jdmakeorder", customFilter, callBack,
					ShowType.MainNewTabPage));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Three confirm ids are handled: "quickmake" resumes reordering, and "cancel" and
		// "notifymsg" set a one-shot page-cache flag and invoke the operation again.
		super.confirmCallBack(messageBoxClosedEvent);

		if (StringUtils.equals("quickmake", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				doQuickMakeOrder();
			}
		}

		if (StringUtils.equals("cancel", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// The flag must be set before invoking the operation again. Otherwise
				// checkCancelMsg would ask once more and cancel the operation in a loop.
				getPageCache().put("cancel", "true");
				// 继续走取消流程
				getView().invokeOperation("cancelorder");
			}
		}

		if (StringUtils.equals("notifymsg", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// checkSubmit sees this flag, removes it and skips the monitor checks, so submit
				// runs after the user has agreed to continue.
				getPageCache().put("continue", "true");
				// 继续走提交流程
				getView().invokeOperation("submit");
			}
		}
	}

	private String setPageId(List<BFRowLinkDownNode> nodes) {
		// Builds a page id for the lookup-tracker form from this page's id, a fixed "lookDown" tag
		// and the node list's hash code.
		String pageId = this.getView().getPageId();
		String operation = "lookDown";
		// The hash times 31 can wrap in int arithmetic. For example, page "p1" with a hash of 10
		// gives "p1_lookDown_310".
		String hasCode = String.valueOf(nodes.hashCode() * 31);
		return String.format("%s_%s_%s", pageId, operation, hasCode);
	}

	private String setCaption(List<String> malNumberList) {
		// One order number shows that number alone. Several show the first number plus the total
		// count, for example ["MO1","MO2","MO3"] gives MO1 and 3.
		if (malNumberList.size() == 1) {
			return String.format(ResManager.loadKDString("商城订单(%1$s)-下查", "MalOrderListPlugin_21", "scm-mal-formplugin",
					new Object[0]), malNumberList.get(0));
		} else {
			return String.format(ResManager.loadKDString("商城订单(%1$s等%2$s单)-下查", "MalOrderListPlugin_22",
					"scm-mal-formplugin", new Object[0]), malNumberList.get(0), malNumberList.size());
		}
	}

	private void deleteUnRelativeEntity(BFRowLinkDownNode bfRowLinkDownNode, List<Long> mainIdList) {
		// Prunes a BOTP link tree in place, keeping only child nodes whose main table id is in
		// mainIdList. Kept nodes are pruned the same way, recursively.
		Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
		Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> iterator = tNodes.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<BFRowId, BFRowLinkDownNode> bfRowIdBFRowLinkDownNodeEntry = iterator.next();
			BFRowId bfRowId = bfRowIdBFRowLinkDownNodeEntry.getKey();
			Long mainTableId = bfRowId.getMainTableId();
			if (!mainIdList.contains(mainTableId)) {
				// Removal goes through the iterator. Removing from the map while looping over it
				// would throw ConcurrentModificationException. A removed node's whole subtree goes
				// with it.
				iterator.remove();
			} else {
				deleteUnRelativeEntity(bfRowIdBFRowLinkDownNodeEntry.getValue(), mainIdList);
			}
		}
	}

	/**
	 * 获取单选的数据
	 *
	 * @return 订单数据
	 */
	protected DynamicObject getSelectData() {
		List<String> entryKeyList = new ArrayList<>(1);
		entryKeyList.add("entryentity");
		BillList list = (BillList) getView().getControl("billlistap");
		// Primary key values identify orders, so the check below needs exactly one order to be
		// selected.
		Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
		// Zero or several orders show a tip and return null. Every caller must handle null.
		if (objects == null || objects.length != 1) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("只能选择一张商城订单再来一单，请重新选择。",
									"MalOrderListPlugin_16", "scm-mal-formplugin", new Object[0]));
			return null;
		}
		String selectFields = DynamicObjectUtil.getSelectfields("mal_order", false);
		for (String entryKey : entryKeyList) {
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "mal_order", entryKey, false);
		}
		// The whole mal_order object is loaded by its primary key, entries included, so callers
		// can read its entry rows.
		return BusinessDataServiceHelper.loadSingle(objects[0],"mal_order");
	}

	/**
	 * 打开新的下单窗口
	 */
	private void openMalPlaceOrder() {
		// Builds the goods rows for the new place-order form from the selected order. Prices are
		// zero here, and the form is left to price them.
		DynamicObject data = getSelectData();
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
		// Entries without goods are skipped when collecting ids for the goods-pool lookup.
		List<Long> prodIds = new ArrayList<>(1024);
		for (DynamicObject row : entrys) {
			DynamicObject goods = row.getDynamicObject("goods");
			if (null != goods) {
				prodIds.add(goods.getLong("id"));
			}
		}
		long orgId = RequestContext.get().getOrgId();
		QFilter qFilter = new QFilter("goods.id", "in", prodIds);
		// Only goods-pool rows whose mall status is SOLD count as available.
		qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));

		List<DynamicObject> infos = MalProductUtil.getProdPools(qFilter.toArray(), "goods.id", false);
		Set<Long> idSet = new HashSet<>(1024);
		// A goods becomes available when its pool row is visible to every organization, or when
		// the row is restricted and its organization matches the current one. For example, a
		// restricted pool for org 7 counts only when the user's org is 7.
		for (DynamicObject info : infos) {
			long org = info.getLong("entryentity.orgname");
			boolean isgoodvisible = info.getBoolean("isgoodvisible");
			if (!isgoodvisible) {
				if (org == orgId) {
					idSet.add(info.getLong("goods.id"));
				}
			} else {
				idSet.add(info.getLong("goods.id"));
			}
		}

		Map<String, Object> customFilter = new HashMap<>();
		List<Map<String, Object>> resultList = new ArrayList<>();

		String source = data.getString("platform");

		DynamicObjectCollection dyoCol = data.getDynamicObjectCollection("entryentity");
		BigDecimal totalAmount = BigDecimal.ZERO;
		int count = 1;
		for (DynamicObject dyo : dyoCol) {

			// A new map is made for each entry. Its initial capacity is the entry count, which
			// only sizes the map.
			Map<String, Object> dataMap = new HashMap<>(dyoCol.size());
			String goodsId = dyo.getString("goods.id");
			String goods = dyo.getString("goods.number");
			Long supplierId = dyo.getLong("supplier.id");
			BigDecimal qty = (BigDecimal) (CommonUtil.getBigDecimalPro(dyo.get("qty")));
			// 价格为0
			BigDecimal price = BigDecimal.ZERO;

			BigDecimal amount = qty.multiply(price);
			// Goods that are not available are dropped only for the self-run platform. Entries
			// from other platforms are kept even when not available.
			if (!idSet.contains(Long.parseLong(goodsId))) {
				if (source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
					continue;
				}
			}
			dataMap.put("cart_pricedesc", null);
			// Self-run rows keep the entry supplier. Other platforms use that platform's supplier
			// id from MalOrderUtil.
			if (source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
				dataMap.put("cart_supplier_id", supplierId);
			} else {
				dataMap.put("cart_supplier_id", MalOrderUtil.getEcSupplierId(source));
			}
			dataMap.put("cart_goodsource", source);
			dataMap.put("cart_pic", ((DynamicObject) dyo.get("goods")).getString("thumbnail"));
			dataMap.put("cart_price", BigDecimal.ZERO);
			dataMap.put("cart_name", dyo.get("goods.name.zh_CN"));
			dataMap.put("cart_amount", amount);
			dataMap.put("cart_number", goods);
			dataMap.put("cart_stock_qty", BigDecimal.ZERO);
			dataMap.put("cart_unit", dyo.get("unit.id"));
			dataMap.put("cart_supplier", supplierId);
			dataMap.put("cart_pk", goodsId);
			dataMap.put("id", 0);
			dataMap.put("cart_desc", dyo.get("goods.model.zh_CN"));
			// seq numbers only the rows that are kept, starting at 1, so dropped entries leave no
			// gaps.
			dataMap.put("seq", count);
			dataMap.put("cart_goods", goodsId);
			dataMap.put("cart_qty", qty);
			dataMap.put("cart_purtype", dyo.get("purtype.id"));
			dataMap.put("cart_linetype", dyo.get("linetype.id"));
			dataMap.put("cart_goodsuse", dyo.get("goodsuse.id"));
			dataMap.put("cart_entrycostproject", dyo.get("entrycostproject.id"));

			count++;
			totalAmount = totalAmount.add(amount);

			resultList.add(dataMap);
		}

		// 提供扩展
		preHandleEntryData(resultList);

		// The place-order form reads "slectProd" as its row list, "param_amount" as the header
		// total and "fromCart" from the page cache.
		customFilter.put("slectProd", resultList);
		customFilter.put("param_amount", totalAmount);
		customFilter.put("businesstype", data.get("businesstype.id"));
		ShowType showType = MainPageUtils.getShowType(this.getView().getFormShowParameter());
		customFilter.put("opentype", showType);
		customFilter.put("fromCart", this.getPageCache().get("fromCart"));

		// 提供扩展
		preHandleHeadData(customFilter);

		CloseCallBack callBack = new CloseCallBack();
		callBack.setClassName(getClass().getName());
		callBack.setActionId("mal_placeorder");
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_placeorder", customFilter, callBack,
				ShowType.MainNewTabPage));
	}

	/**
	 * 物流下查
	 *
	 * @param billno
	 * @param platform
	 */
	public void showLogistics(String billno, String platform) {
		FormShowParameter showParameter = new FormShowParameter();

		// The default version shows its own logistics form for non-self platforms. Self-run orders
		// and the legacy version use pbd_logistics.
		if (MalOrderUtil.getDefaultMalVersion()
				&& !EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(platform)) {
			showParameter.setFormId("pbd_mal_orderlogistics");
		} else {
			showParameter.setFormId("pbd_logistics");
		}

		// The form opens modal and receives the order number and platform as custom parameters.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("billno", billno);
		paramMap.put("platform", platform);
		showParameter.setCustomParams(paramMap);

		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Callbacks without an action id are ignored before the string comparisons below, which
		// would otherwise fail on null.
		if (!StringUtils.isNotBlank(closedCallBackEvent.getActionId())) {
			return;
		}
		// The legacy order forms return a map, and the list refreshes only when "sucessMakeOrder"
		// is true.
		if ((closedCallBackEvent.getActionId().equals("mal_makeorder")
				|| closedCallBackEvent.getActionId().equals("mal_jdmakeorder"))
				&& null != closedCallBackEvent.getReturnData()) {
			Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			if ((Boolean) returnData.get("sucessMakeOrder")) {
				this.getView().invokeOperation("refresh");
			}
		}

		switch (closedCallBackEvent.getActionId()) {

		case AFTERSALE:
			Object condition = closedCallBackEvent.getReturnData();
			// The after-sale lock is released before the return data is checked, so closing the
			// dialog without a result still frees it.
			MutexHelper.release("mal_order", "aftersale", this.getPageCache().get("lockId"));
			if (condition == null) {
				return;
			}
			// Return data that is not a map is treated as an empty map, which gives a null bill
			// id.
			Map<String, Object> map = (condition instanceof Map) ? (Map) condition : new HashMap<>();
			Long billId = (Long) map.get(BILLID);
			// The return request named by the dialog opens in edit mode in a new tab.
			this.getView().showForm(BillFormUtil.assembleShowBillFormParam("mal_returnreq", ShowType.MainNewTabPage,
					OperationStatus.EDIT, billId, null, null));
			break;
		case "jumpToBarReceive":
			// The list refreshes after the batch receive form closes, so its status columns
			// change.
			this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}

	/**
	 * 构建再来一单分录数据
	 *
	 * @param data
	 * @return
	 */
	private List<Map<String, Object>> createRemakeOrderData(DynamicObject data) {
		// Builds cart rows for the legacy reorder form with current prices, and stores the total
		// and the order's freight in the page cache.
		List<Map<String, Object>> resultList = new ArrayList<>();
		BigDecimal totalAmount = BigDecimal.ZERO;

		BigDecimal freight = data.getBigDecimal("freight");
		DynamicObjectCollection dyoCol = data.getDynamicObjectCollection("entryentity");

		String source = data.getString("platform");
		List<String> goodsList = MalProductUtil.getListByProperty(dyoCol, "goods.number");
		List<String> goodsIdList = MalProductUtil.getListByProperty(dyoCol, "goods.id");
		// 自营商品价格与库存数量
		Map<String, BigDecimal> priceMap = new HashMap<>();
		Map<String, BigDecimal> stockQtyMap = new HashMap<>();
		Map<String, PriceInfo> jdPriceMap = new HashMap<>();
		// Self-run goods get prices by goods number and available stock by goods id. Other sources
		// get a batch of prices from JdApiUtil.
		if (source.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
			priceMap = MalProductUtil.getMalProdPrice(goodsList);
			stockQtyMap = MalProductUtil.getAvailableqty(goodsIdList);
		} else {
			// 批量获取京东价格
			try {
				jdPriceMap = JdApiUtil.batchGetJdPriceMap(goodsList);
			} catch (KDBizException e) {
				log.error("@@@kd.scm.mal.formplugin.list.MalOrderListPlugin.createRemakeOrderData,更新价格异常"
						+ e.getMessage());
			}
		}

		for (DynamicObject dyo : dyoCol) {
			Map<String, Object> dataMap = new HashMap<>();
			String goodsId = dyo.getString("goods.id");
			String goods = dyo.getString("goods.number");
			Long supplierId = dyo.getLong("supplier.id");
			BigDecimal qty = (BigDecimal) (CommonUtil.getBigDecimalPro(dyo.get("qty")));
			BigDecimal price;
			// 自营
			if (source.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
				// Self-run rows use the goods id as cart_goods and add the stock quantity, which
				// defaults to zero when unknown.
				price = priceMap.get(goods);
				dataMap.put("cart_goods", goodsId);
				dataMap.put("cart_stock_qty", stockQtyMap.getOrDefault(goodsId, BigDecimal.ZERO));
				// 京东
			} else {
				// Rows from other sources use the goods number as cart_goods. The price is the
				// showprice of the price info, or zero when none came back.
				dataMap.put("cart_goods", goods);
				price = (jdPriceMap.get(goods) != null
						? (BigDecimal) (CommonUtil.getBigDecimalPro(jdPriceMap.get(goods).getShowprice()))
						: BigDecimal.ZERO);
			}
			// For example, quantity 2 at price 10.50 gives 21.00, and with a second line of 5.00
			// the total is 26.00.
			BigDecimal amount = qty.multiply(price);

			dataMap.put("cart_goodsource", source);
			dataMap.put("cart_pic", ((DynamicObject) dyo.get("goods")).getString("thumbnail"));
			dataMap.put("cart_number", goods);
			dataMap.put("cart_name", dyo.get("goods.name.zh_CN"));
			dataMap.put("cart_desc", dyo.get("goods.model.zh_CN"));
			dataMap.put("cart_supplier", supplierId);
			dataMap.put("cart_price", price);
			dataMap.put("cart_qty", qty);
			dataMap.put("cart_unit", dyo.get("unit.id"));
			dataMap.put("cart_amount", amount);
			dataMap.put("cart_purtype", dyo.get("purtype.id"));

			totalAmount = totalAmount.add(amount);
			resultList.add(dataMap);
		}

		// 提供扩展
		preHandleEntryData(resultList);

		// Both values are stored as strings. toMakeOrder reads "totalAmount" right after this
		// method returns.
		getPageCache().put("totalAmount", String.valueOf(totalAmount));
		getPageCache().put("freight", String.valueOf(freight));
		return resultList;
	}

	/**
	 * 处理分录数据
	 *
	 * @param resultList
	 */
	public void preHandleEntryData(List<Map<String, Object>> resultList) {
	}

	/**
	 * 处理单头数据
	 *
	 * @param dataMap
	 */
	public void preHandleHeadData(Map<String, Object> dataMap) {
		// 子类按需实现
	}

	@SuppressWarnings("unchecked")
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the "wechat" item does work here, after beforeItemClick has checked that exactly
		// one order is selected.
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "wechat":

			// 获取选中行的供应商
			IListView listView = (IListView) this.getView();
			ListSelectedRowCollection rowCollection = listView.getSelectedRows();
			DynamicObject dynamicObject = null;
			Long id = 0L;
			int index = 0;
			// Each selected row is queried by order id and entry id, with the entry supplier read
			// under the alias "id".
			for (ListSelectedRow listSelectedRow : rowCollection) {
				QFilter q1 = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
				QFilter q2 = new QFilter("entryentity.id", "=",
						listSelectedRow.getEntryPrimaryKeyValue());
				dynamicObject = QueryServiceHelper.queryOne("mal_order",
						"entryentity.supplier as id,entryentity.supplier.bizpartner",
						new QFilter[] { q1, q2 });
				// The first row's supplier is the reference, and any later row with another
				// supplier stops the chat with a message.
				if (index == 0) {
					id = dynamicObject.getLong("id");
				}
				if (!id.equals(dynamicObject.getLong("id"))) {
					this.getView().showMessage(ResManager.loadKDString("你选择的订单所属商家不同，请重新选择。",
							"MalOrderListPlugin_5", "scm-mal-formplugin", new Object[0]));
					return;
				}
				index++;
			}
			// The last queried row goes to SupplierChatEngineUtil. The result's "succed" value is
			// the string "true" or "false".
			Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(dynamicObject);
			if("false".equals(resultMap.get("succed"))) {
				this.getView().showMessage(resultMap.get("message").toString());
			}

			if("true".equals(resultMap.get("succed"))) {
				// On success a YzjContextMenuClickPlugin is bound to this view and asked to run
				// "createAndChat" with the returned open id.
				YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
				yzj.setView(getView());
				Map<String, Object> mData = new HashMap<>();
				mData.put("openId", resultMap.get("data"));
				mData.put("userName", "");
				mData.put("chattype", "chat_pc");
				yzj.yzjInterface("createAndChat", mData);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 前置操作校验，校验不通过，取消操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// The parent's checks run first, then the switch on the operate key adds the checks for
		// each operation.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {

		case AFTERSALE:
			// Every selected order must be audited. The billno of each unaudited order is
			// collected once, and the operation is cancelled.
			ListSelectedRowCollection selectedRows = args.getListSelectedData();
			List<String> orderNoList = new ArrayList<>();
			BillList billList = (BillList) getControl("billlistap");
			QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
			DynamicObject row;
			DynamicObjectCollection queryResultCollection = queryResult.getCollection();
			// The query can return one row per entry, which is why billno values are checked with
			// contains before being added.
			for (Iterator iterator = queryResultCollection.iterator(); iterator.hasNext();) {
				row = (DynamicObject) iterator.next();
				if (!BillStatusEnum.AUDIT.getVal().equals(row.getString("billstatus"))) {
					if (!orderNoList.contains(row.getString("billno"))) {
						orderNoList.add(row.getString("billno"));
						args.setCancel(true);
					}
				}
			}
			// One message lists every unaudited order number, joined by commas.
			if (orderNoList.size() > 0) {
				this.getView().showMessage(ResManager.loadKDString("所选单据中包含未审核的单据，申请售后失败。",
						"MalOrderListPlugin_23", "scm-mal-formplugin", new Object[0]),
						ResManager.loadKDString("订单编号：", "MalOrderListPlugin_37", "scm-mal-formplugin", new Object[0])
								+ "\n" + String.join(",", orderNoList),
						MessageTypes.Default);
			}
			break;
		case "trackup":
			// Up and down tracking replace the standard operation, except when trackUp finds BOTP
			// source rows.
			trackUp(args);
			break;
		case "trackdown":
			trackDownOp(args);
			break;
		case "cancelorder":
			checkCancelMsg(args);
			break;
		case "submit":
			checkSubmit(args);
			break;
		default:
			break;
		}
	}

	private void checkSubmit(BeforeDoOperationEventArgs args) {
		// On the second pass, started by the "notifymsg" confirm, the flag is used once and
		// removed, and all checks are skipped.
		if (null != this.getPageCache().get("continue")) {
			this.getPageCache().remove("continue");
			return;
		}
		ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();

		// With nothing selected, no checks run and submit goes on.
		if (selCollection.size() > 0) {
			List<Long> orderIds = new ArrayList<>(16);
			for (ListSelectedRow listSelectedRow : selCollection) {
				orderIds.add(Long.parseLong(String.valueOf(listSelectedRow.getPrimaryKeyValue())));
			}
			QFilter qFilter = new QFilter("id", "in", orderIds);
			//只校验已保存状态的订单
			qFilter.and(new QFilter("billstatus", "=", "A"));
			DynamicObjectCollection orders = QueryServiceHelper.query("mal_order",
					"billno,platform,deporg,entryentity.goods goods", qFilter.toArray());
			List<String> goodsIds = new ArrayList<>(16);
			//商品ID与企业的主键映射，一个商品可能属于多个企业
			Map<Long, List<Long>> goodsIds_OrgIdsMap = new HashMap<>(16);
			Map<String, String> billno_goodsOrgMap = new HashMap<>(16);
			for (DynamicObject row : orders) {
				if (null != row.get("goods")) {
					Long orgId = row.getLong("deporg");

					goodsIds.add(row.getString("goods"));
					// Self-run goods use the goods id joined to the org id as a string key, for
					// example goods "123" with org 45 gives "12345". Other goods use the goods id
					// alone.
					if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString("platform"))) {
						//自营：以商品ID拼接企业ID作为键
						List<Long> orgIds = new ArrayList<>(16);
						if (null != goodsIds_OrgIdsMap.get(row.getLong("goods"))) {
							orgIds = goodsIds_OrgIdsMap.get(row.getLong("goods"));
						}
						orgIds.add(orgId);
						goodsIds_OrgIdsMap.put(row.getLong("goods"), orgIds);
						// Only one key is kept per billno, so for an order with several entries
						// the last row read overwrites the earlier ones.
						billno_goodsOrgMap.put(row.getString("billno"), row.getString("goods") + orgId);
					} else {
						//电商商品以商品ID作为键
						billno_goodsOrgMap.put(row.getString("billno"), row.getString("goods"));
					}
				}
			}

			//商品池ID与商品企业的映射
			Map<String, String> goodsOrg_PoolIdMap = new HashMap<>(16);
			Map<String, String> goodsId_PoolIdMap = new HashMap<>(16);
			// Goods pools are looked up only for self-run goods, the keys of goodsIds_OrgIdsMap.
			QFilter goodsQf = new QFilter("goods.id", "in",
					goodsIds_OrgIdsMap.keySet());
			DynamicObjectCollection pmmProdPools = QueryServiceHelper.query("pmm_prodpool",
					"goods.id,id,entryentity.orgname,isgoodvisible", goodsQf.toArray());
			Set<Long> prodPoolIds = new HashSet<>(16);
			for (DynamicObject row : pmmProdPools) {
				String orgId = row.getString("entryentity.orgname");
				long goodsId = row.getLong("goods.id");
				List<Long> orgIds = goodsIds_OrgIdsMap.get(goodsId);
				// A pool visible to every organization is mapped by goods id alone. A restricted
				// pool is mapped by goods id plus org only when one of the orders for that goods
				// is in the pool's organization.
				if (row.getBoolean("isgoodvisible")) {
					prodPoolIds.add(row.getLong("id"));
					goodsId_PoolIdMap.put(String.valueOf(goodsId), row.getString("id"));
				} else {
					//判断是否存在当前企业
					if (orgIds.contains(row.getLong("entryentity.orgname"))) {
						prodPoolIds.add(row.getLong("id"));
						goodsOrg_PoolIdMap.put(goodsId + orgId, row.getString("id"));
					}
				}
			}
			//商城订单与商品池ID映射
			Map<String, String> billno_GoodsIdMap = new HashMap<>(16);
			// Each order's key is resolved to a pool id. First the exact goods-plus-org key is
			// tried, then any visible pool whose goods id string occurs inside the key, and
			// otherwise the raw key itself is used.
			for (Map.Entry<String, String> map : billno_goodsOrgMap.entrySet()) {
				String billno = map.getKey();
				//跟指定企业进行匹配
				if (null != goodsOrg_PoolIdMap.get(map.getValue())) {
					billno_GoodsIdMap.put(billno, goodsOrg_PoolIdMap.get(map.getValue()));
					//对于允许所有企业进行匹配
				} else {
					boolean isExistAllOrg = false;
					for (Map.Entry<String, String> goodIdMap : goodsId_PoolIdMap.entrySet()) {
						String goodIds = goodIdMap.getKey();
						// The match uses substring containment. For example, key "12345" matches a
						// visible pool mapped under goods id "123".
						if (map.getValue().contains(goodIds)) {
							billno_GoodsIdMap.put(billno, goodIdMap.getValue());
							isExistAllOrg = true;
							break;
						}
					}
					if (!isExistAllOrg){
						billno_GoodsIdMap.put(billno, map.getValue());
					}
				}

			}
			// Monitor logs are read for every goods id gathered, self-run and e-commerce, with the
			// set of pool ids found above.
			if (goodsIds.size() > 0) {
				MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
				Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodsIds, new ArrayList<>(prodPoolIds));
				if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
					// Goods whose monitor logs block ordering stop the submit at once, and a
					// detail message is shown.
					String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailOrderMsg(goodsMonitorLogs, billno_GoodsIdMap);
					if (!StringUtils.isEmpty(disableDeatialMsg)) {
						String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志", "MalOrderListPlugin_47", "scm-mal-formplugin", new Object[0]);
						this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
						args.setCancel(true);
						return;
					}
					// Goods that only trigger a warning get a confirm dialog. The Yes button is
					// renamed, and confirmCallBack sets the "continue" flag and submits again.
					String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailOrderMsg(goodsMonitorLogs, billno_GoodsIdMap);
					if (!StringUtils.isEmpty(notifyDeatialMsg)) {
						String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志", "MalOrderListPlugin_48", "scm-mal-formplugin", new Object[0]);
						Map<Integer, String> btnNameMaps = new HashMap<>(16);
						btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalOrderListPlugin_49", "scm-mal-formplugin", new Object[0]));

						this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel,
								ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this),
								btnNameMaps);
						// The current submit is always cancelled here, and the confirm path sends
						// a new one.
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}

	/**
	 * Picks the cancel prompt and, when entry-level cancel applies, passes the chosen entry ids to
	 * the operation. The first pass only asks the user to confirm.
	 */
	private void checkCancelMsg(BeforeDoOperationEventArgs args) {
		//校验分录状态是否已经存在已作废的状态
		ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();

		if (selCollection.size() > 0) {
			// Only the first selected row's order is checked. beforeItemClick has already limited
			// cancel to one order.
			Object primaryKeyValue = selCollection.get(0).getPrimaryKeyValue();
			QFilter qFilter = new QFilter("id", "=",
					Long.parseLong(String.valueOf(primaryKeyValue)));
			DynamicObjectCollection orders = QueryServiceHelper.query("mal_order",
					"billstatus,platform,entryentity.erpbillnumber,entryentity.entrystatus,entryentity.id,entryentity.erpbillstatus,entryentity.erplogstatus",
					qFilter.toArray());
			//是否存在采购系统单据全部取消标识
			boolean isallcancelFlag = QueryServiceHelper.exists("pur_updateparamconfig",
					new QFilter[] {
							new QFilter("paramkey", "=", "ispartcancel").and(new QFilter("paramvalue", "=", "N")) });

			String msg = ResManager.loadKDString("订单取消后将无法恢复，请确认是否要取消？", "MalOrderListPlugin_41",
							"scm-mal-formplugin", new Object[0]);
			DynamicObject order = orders.get(0);
			String platform = order.getString("platform");
			//CQSCM接入的，一定允许部分取消
			if (ApiConfigUtil.hasCQScmConfig()
					|| !(isallcancelFlag || !(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)))) {
				msg = ResManager.loadKDString("仅自建、京东、京东工业品支持按分录取消订单，其他电商将取消整个订单，是否继续？",
						"MalOrderListPlugin_42",
						"scm-mal-formplugin", new Object[0]);
				// The list's user option "ismergerows" tells the page whether rows are shown per
				// entry. When it is not "true", the whole-order prompt is kept and no entry ids
				// are passed on.
				Map<String, Object> listUserOptions = ((ListShowParameter) this.getView().getFormShowParameter())
						.getListUserOption().getListUserOptions();
				Object ismergerows = listUserOptions.get("ismergerows");
				//不按分录显示时，取消需要按整单
				if (!Boolean.parseBoolean(String.valueOf(ismergerows))) {
					msg = ResManager.loadKDString("订单取消后将无法恢复，请确认是否要取消？",
							"MalOrderListPlugin_41", "scm-mal-formplugin", new Object[0]);
				} else {
					FormOperate source = (FormOperate) args.getSource();
					OperateOption option = source.getOption();
					//MAL分录ID
					ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();
					List<String> entryIdList = new ArrayList<>(16);
					// Selected entry ids are collected as strings and turned into Longs. The list
					// is cleared so it can be reused for the entries that pass.
					for (int i = 0; i < slCollection.size(); i++) {
						Object entryId = slCollection.get(i).getEntryPrimaryKeyValue();
						if (null != entryId) {
							entryIdList.add(String.valueOf(entryId));
						}
					}
					List<Long> entryIds = new ArrayList<>(16);
					for (String entryId : entryIdList) {
						entryIds.add(Long.parseLong(entryId));
					}
					entryIdList.clear();

					if (orders.size() > 0) {
						for (DynamicObject row : orders) {
							String entrystatus = row.getString("entryentity.entrystatus");
							long entryId = row.getLong("entryentity.id");
							// 只保留选中且未作废的分录
							if (entryIds.contains(entryId) && !"F".equals(entrystatus)) {
								entryIdList.add(row.getString("entryentity.id"));
							}
						}

						if (entryIdList.size() == 0) {
							this.getView().showTipNotification(ResManager.loadKDString("已作废状态的订单分录不允许取消。",
									"MalOrderListPlugin_40", "scm-mal-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}

						//校验单据状态
						String billsatus = ((DynamicObject) orders.get(0)).getString("billstatus");
						// Order status "A" or "B" changes the prompt to the whole-order wording.
						// Later checks can still replace it.
						if ("A".equals(billsatus)) {
							msg = ResManager.loadKDString("已保存的订单只能整单取消，是否继续？",
									"MalOrderListPlugin_50", "scm-mal-formplugin", new Object[0]);
						}
						if ("B".equals(billsatus)) {
							msg = ResManager.loadKDString("已提交的订单只能整单取消，是否继续？",
									"MalOrderListPlugin_45", "scm-mal-formplugin", new Object[0]);
						}
						Set<String> submitOrderNos = new HashSet<>(16);
						Set<String> confirmOrderNos = new HashSet<>(16);
						for (DynamicObject row : orders) {
							if (entryIdList.contains(row.getString("entryentity.id"))) {
								if (!StringUtils.isEmpty(row.getString("entryentity.erpbillnumber"))) {
									String erplogstatus = row.getString("entryentity.erplogstatus");
									String erpbillstatus = row.getString("entryentity.erpbillstatus");
									//按采购订单状态区分已提交和已确认的单号
									if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
										submitOrderNos.add(row.getString("entryentity.erpbillnumber"));
									} else {
										if ("H".equals(erplogstatus)) {
											confirmOrderNos.add(row.getString("entryentity.erpbillnumber"));
										}
									}
								}
							}
						}
						//不支持同时选择已提交和已确认的单
						if (confirmOrderNos.size() > 0 && submitOrderNos.size() > 0) {
							this.getView()
									.showTipNotification(ResManager.loadKDString("不支持多张不同状态的采购订单同时取消。",
											"MalOrderListPlugin_46", "scm-mal-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
						// The first kept entry with purchase status "A"/"B" or logistics status
						// "H" sets the final prompt and ends the loop. This overrides the
						// order-status prompts above.
						for (DynamicObject row : orders) {
							if (entryIdList.contains(row.getString("entryentity.id"))) {
								String erplogstatus = row.getString("entryentity.erplogstatus");
								String erpbillstatus = row.getString("entryentity.erpbillstatus");
								//存在已保存或已提交的采购订单时按整单取消提示
								if ("A".equals(erpbillstatus) || "B".equals(erpbillstatus)) {
									msg = ResManager.loadKDString(
											"存在采购订单状态是已提交的分录，该分录的订单将整单取消，是否继续？",
											"MalOrderListPlugin_44", "scm-mal-formplugin", new Object[0]);
									break;
								} else if ("H".equals(erplogstatus)) {
									msg = ResManager
											.loadKDString(
													"仅自建、京东、京东工业品支持按分录取消订单，其他电商将取消整个订单，是否继续？",
													"MalOrderListPlugin_42", "scm-mal-formplugin", new Object[0]);
									break;
								}
							}
						}
						// The kept entry ids go to the operation as a JSON string in the
						// "entryIds" option, and the option is set back on the operation.
						option.setVariableValue("entryIds", SerializationUtils.toJsonString(entryIdList));
						source.setOption(option);
					}
				}
			}
			// Without the "cancel" flag, the prompt is shown and the operation is cancelled. A Yes
			// sets the flag and invokes cancelorder again. afterDoOperation clears the flag after
			// that run.
			if (null == this.getPageCache().get("cancel")) {
				ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("cancel", this);
				this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
				args.setCancel(true);
			}
		}

	}

	private void trackUp(BeforeDoOperationEventArgs evt) {
		// Tracks upstream bills. If BOTP finds source rows, the standard trackup goes on.
		// Otherwise it falls back to the purchase request ids stored on the entries.
		ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();

		if (slCollection.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "MalOrderListPlugin_2", "scm-mal-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		Long[] idList = new Long[slCollection.size()];
		for (int i = 0; i < slCollection.size(); i++) {
			// Primary keys are cast straight to Long, so each selected row must carry a Long key.
			idList[i] = (Long) slCollection.get(i).getPrimaryKeyValue();
		}
		OperateOption operateOption = OperateOption.create();
		// The option "botp_track_only_dirt_link" is set to "true" for the source-row lookup.
		operateOption.setVariableValue("botp_track_only_dirt_link", "true");
		// 查询上游单据
		List<BFRow> bfRowList =
				BFTrackerServiceHelper.loadSourceRowIds("mal_order", "mal_order", idList, idList, operateOption);

		if (bfRowList.isEmpty()) {
			List<Long> erpSourceIdList = new ArrayList<>();
			QFilter idFilter = new QFilter("id", "in", idList);
			DynamicObjectCollection dyoCollection =
					QueryServiceHelper.query("mal_order",
							"id,entryentity.erpsourceid erpsourceid,entryentity.erpsourcebilltype erpsourcebilltype,deporg",
							new QFilter[] { idFilter });
			if (null != dyoCollection && !dyoCollection.isEmpty()) {
				for (DynamicObject dyo : dyoCollection) {
					// Only entries whose source bill type is pm_purapplybill and whose source id
					// is not zero count as upstream links.
					if ("pm_purapplybill".equals(dyo.getString("erpsourcebilltype"))
							&& 0 != dyo.getLong("erpsourceid")) {
						erpSourceIdList.add(dyo.getLong("erpsourceid"));
					}
				}
			}
			if (!erpSourceIdList.isEmpty()) {
				List<Long> purApplyBillIdSet = new ArrayList<>(erpSourceIdList.size());
				DynamicObjectCollection dyoCol = QueryServiceHelper.query("pm_purapplybill", "id,org",
						new QFilter[] { new QFilter("id", "in", erpSourceIdList) });
				List<Long> noPermissionList = new ArrayList<>();
				if (dyoCol != null && !dyoCol.isEmpty()) {
					for (DynamicObject dyo : dyoCol) {
						String appId = MalBizFowUtil.getPcAppId("pm_purapplybill");
						long deporg = dyo.getLong("org");
						// The view permission is checked against each request's organization. Any
						// result other than 1 puts the request in the no-permission list.
						int hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
								deporg, "15", appId, "pm_purapplybill", "47150e89000000ac");
						if (hasPermResult != 1) {
							noPermissionList.add(dyo.getLong("id"));
						} else {
							purApplyBillIdSet.add(dyo.getLong("id"));
						}
					}
				}
				// With no request the user may view, the tip says whether permission was missing
				// or no data was linked.
				if (purApplyBillIdSet.isEmpty()) {
					if (!noPermissionList.isEmpty()) {
						this.getView().showTipNotification(
								ResManager.loadKDString("无“采购申请单”申请组织的“查看”权限，请联系管理员。",
										"MalOrderListPlugin_20", "scm-mal-formplugin", new Object[0]));
					} else {
						this.getView().showTipNotification(
								ResManager.loadKDString("没有关联数据。", "MalOrderListPlugin_14", "scm-mal-formplugin", new Object[0]));

					}

					evt.setCancel(true);
					return;
				}
				// One permitted request opens as a bill in view mode. Several open as a list
				// filtered to their ids.
				if (purApplyBillIdSet.size() == 1) {
					OpenFormUtil.openBillPage(this.getView(), "pm_purapplybill", purApplyBillIdSet.get(0),
							BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,null);
				} else {
					OpenFormUtil.openListPage(this.getView(), "pm_purapplybill", ShowType.MainNewTabPage, null,
							new QFilter("id", "in", purApplyBillIdSet), new CloseCallBack());
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "MalOrderListPlugin_14",
						"scm-mal-formplugin", new Object[0]));

			}
			// The standard trackup is cancelled whenever BOTP found no source rows, whether or not
			// a fallback page opened.
			evt.setCancel(true);
		}
	}

	// 进度下查
	@SuppressWarnings("unchecked")
	private void trackDownOp(BeforeDoOperationEventArgs evt) {
		// Builds down-tracking nodes from three places, the purchase order numbers,
		// pm_purorderbill source links and BOTP, and shows them in the lookup-tracker form. The
		// standard operation is always cancelled.
		ListSelectedRowCollection slCollection = ((IListView) this.getView()).getSelectedRows();

		// With nothing selected it returns without cancelling, so the standard operation handles
		// that case.
		if (slCollection.isEmpty()) {
			return;
		}

		Long[] idList = new Long[slCollection.size()];
		for (int i = 0; i < slCollection.size(); i++) {
			idList[i] = (Long) slCollection.get(i).getPrimaryKeyValue();
		}
		Map<Long, BFRowLinkDownNode> map = BFTrackerServiceHelper.loadBillLinkDownNodes("mal_order", idList, false);

		DynamicObjectCollection order = QueryServiceHelper.query("mal_order",
				"id,billno,entryentity.erpbillnumber,entryentity.erpsourcebilltype erpsourcebilltype,entryentity.erpbillnumber erpbillnumber",
				new QFilter[] { new QFilter("id", "in", idList) });
		List<String> list = new ArrayList<>(order.size());
		List<String> malNumberList = new ArrayList<>();
		Map<String, Long> purOrderNumAndMalIdMap = new HashMap<>();
		List<Long> malBillIdList = new ArrayList<>();
		// Rows come one per entry. Each purchase order number is mapped to its mall order id, and
		// when two orders share a number the last one read wins.
		for (DynamicObject dyn : order) {
			String erpbillnumber = dyn.getString("entryentity.erpbillnumber");
			if (!StringUtils.isBlank(erpbillnumber)) {
				list.add(erpbillnumber);
				purOrderNumAndMalIdMap.put(erpbillnumber, dyn.getLong("id"));
			}
			// Entries sourced from pm_purapplybill with a purchase number add their order id, so
			// an id can appear more than once in malBillIdList.
			if ("pm_purapplybill".equals(dyn.getString("erpsourcebilltype"))
					&& !"".equals(dyn.getString("erpbillnumber"))) {
				malBillIdList.add(dyn.getLong("id"));
			}
			if (!malNumberList.contains(dyn.getString("billno"))) {
				malNumberList.add(dyn.getString("billno"));
			}
		}

		boolean open = false;
		List<BFRowLinkDownNode> nodes = new ArrayList<>();
		Long malOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_order");
		// 查询采购订单
		if (!list.isEmpty()) {
			DynamicObjectCollection query = QueryServiceHelper.query("pur_order", "id,billno",
					new QFilter[] { new QFilter("billno", "in", list) });
			// Purchase orders found by number are grouped under their mall order id, giving one
			// link node per mall order.
			HashMap<Long, List<Long>> malIdAndPurOrderIdMap = new HashMap<>();
			for (DynamicObject dyn : query) {
				Long malOrderId = purOrderNumAndMalIdMap.get(dyn.getString("billno"));
				List<Long> purOrderList = malIdAndPurOrderIdMap.get(malOrderId);
				if (purOrderList == null) {
					purOrderList = new ArrayList<>();
					malIdAndPurOrderIdMap.put(malOrderId, purOrderList);
				}
				purOrderList.add(dyn.getLong("id"));
			}
			// open is set as soon as purchase numbers exist, even if no pur_order row matched
			// them.
			open = true;
			Long purOrderMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pur_order");
			for (Map.Entry<Long, List<Long>> malIdAndPurOrderId : malIdAndPurOrderIdMap.entrySet()) {
				Long malId = malIdAndPurOrderId.getKey();
				List<Long> purOrderList = malIdAndPurOrderId.getValue();
				BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId,
						purOrderMainTableId, purOrderList);
				nodes.add(bfRowLinkDownNode);
			}
		}

		// 查询 pm_purorderbill 采购订单
		if (!malBillIdList.isEmpty()) {
			// pm_purorderbill rows are matched through billentry.soubillid, which holds the mall
			// order id, and are grouped the same way.
			DynamicObjectCollection pmOrder = QueryServiceHelper.query("pm_purorderbill",
					"id,billentry.soubillid soubillid", new QFilter[] { new QFilter("billentry.soubillid", "in", malBillIdList) });

			Map<Long, List<Long>> malIdAndPmOrderMap = new HashMap<>();
			for (DynamicObject dyn : pmOrder) {
				long malId = dyn.getLong("soubillid");
				List<Long> pmOrderList = malIdAndPmOrderMap.get(malId);
				if (pmOrderList == null) {
					pmOrderList = new ArrayList<>();
					malIdAndPmOrderMap.put(malId, pmOrderList);
				}
				pmOrderList.add(dyn.getLong("id"));
			}

			open = true;
			Long pmPurOrderBillMainTableId = MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill");
			for (Map.Entry<Long, List<Long>> malIdAndPmOrder : malIdAndPmOrderMap.entrySet()) {
				Long malId = malIdAndPmOrder.getKey();
				List<Long> pmOrderList = malIdAndPmOrder.getValue();
				BFRowLinkDownNode bfRowLinkDownNode = MalBizFowUtil.getBFRowLinkDownNode(malOrderMainTableId, malId,
						pmPurOrderBillMainTableId, pmOrderList);
				nodes.add(bfRowLinkDownNode);
			}
		}

		//BOTP
		if (map != null && map.size() > 0) {
			// 仅保留采购订单、售后申请单和商城订单的关联节点
			List<Long> mainIdList = new ArrayList<>();
			mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pur_order"));
			mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill"));
			mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_returnreq"));
			mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "pm_purorderbill"));
			mainIdList.add(MalBizFowUtil.getMainTableId(this.getClass().getName(), "mal_order"));
			open = true;
			for (BFRowLinkDownNode bfRowLinkDownNode : map.values()) {
				deleteUnRelativeEntity(bfRowLinkDownNode, mainIdList);
			}
			nodes.addAll(map.values());
		}

		if (!open) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有关联数据。", "MalOrderListPlugin_14", "scm-mal-formplugin", new Object[0]));
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("botp_lookuptracker");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			// The page id and caption come from the helpers above. The node list is handed over
			// serialized as Base64 under "linknodes".
			showParameter.setPageId(this.setPageId(nodes));
			showParameter.setCaption(this.setCaption(malNumberList));
			showParameter.getCustomParams().put("linknodes", SerializationUtils.serializeToBase64(nodes));
			showParameter.getCustomParams().put("lookuptype", "lookdown");
			showParameter.getCustomParams().put("track_checkrightappids", "");
			this.getView().showForm(showParameter);
		}
		evt.setCancel(true);

	}

	/**
	 * 处理操作结果
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		String itemKey = args.getOperateKey();
		// 操作成功
		if (null != result && result.isSuccess()) {
			BillList billlist = ((BillList) getView().getControl("billlistap"));
			ListSelectedRowCollection listcol = billlist.getSelectedRows();
			Object[] pks = listcol.getPrimaryKeyValues();

			switch (itemKey) {

			case AUTO_RECEIVE:

				log.info("新版电商生成收货\t");
				// Receipt confirmation uses the selected entry keys and returns, for each
				// platform, the set of platform parent order ids that were sent on.
				Map<String, Set<String>> sourceReceiveEcPOrderIdSetMap = autoReceive(listcol.getEntryPrimaryKeyValues());
				// An empty result means no selected order met its platform's state filter, so an
				// error is shown and the list is not refreshed.
				if (sourceReceiveEcPOrderIdSetMap.isEmpty()) {
					this.getView().showErrorNotification(ResManager.loadKDString(
							"所选订单不满足电商验收条件，请通过电商状态更新功能更新电商订单状态，再进行确认收货。若更新订单状态仍不满足收货条件，请联系管理员或电商客服人员协助处理。", "MalOrderListPlugin_6",
							"scm-mal-formplugin", new Object[0]));
					break;
				}
				int count = 0;
				for (Set<String> ecOrderIdSet : sourceReceiveEcPOrderIdSetMap.values()) {
					count += ecOrderIdSet.size();
				}
				// The ids sent on are compared with the number of selected primary keys. For
				// example, 3 selected with 2 ids gives the partial-success tip.
				if (count != pks.length) {
					getView().showTipNotification(ResManager.loadKDString("电商部分确认收货成功。",
							"MalOrderListPlugin_19", "scm-mal-formplugin", new Object[0]));
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("电商确认收货成功。",
							"MalOrderListPlugin_18", "scm-mal-formplugin", new Object[0]));
				}
				this.getView().invokeOperation("refresh");
				break;

			case KEY_RECEIVE:
				log.info("$$$$$订单收货开始");

				MalOrderUtil.autoRrecive();
				getView().showSuccessNotification(
						ResManager.loadKDString("已执行自动收货，请检查收货单据是否生成成功。", "MalOrderListPlugin_38", "scm-mal-formplugin", new Object[0]));
				break;
			case KEY_AFTERSALE:
				IListView view = (IListView) this.getView();
				ListSelectedRowCollection listSelectedRows = view.getSelectedRows();
				// Every selected entry key is validated for after-sale, and only the first error
				// is shown.
				Object[] entryIDsArr = listSelectedRows.getEntryPrimaryKeyValues();
				List<String> entryIDs = new ArrayList<>(entryIDsArr.length);
				for (Object entryID : entryIDsArr) {
					entryIDs.add(entryID.toString());
				}
				AfterSaleValidateInfo afterSaleValidateInfo = MalOrderEntityUtil.afterSaleCheck(entryIDs);
				Map<String, List<String>> afterSaleCheckMap = afterSaleValidateInfo.getMalOrderIdEntryIdsMap();
				if (!afterSaleValidateInfo.getErrorInfos().isEmpty()) {
					this.getView().showTipNotification((String) afterSaleValidateInfo.getErrorInfos().get(0));
					return;
				}
				if (afterSaleValidateInfo.getMalOrderIdEntryIdsMap().isEmpty()) {
					return;
				}
				// The after-sale mutex is taken on the first selected order, and its id is cached
				// so closedCallBack or pageRelease can release it.
				MutexHelper.require("mal_order", pks[0], "aftersale", new StringBuilder("lock"));
				this.getPageCache().put("lockId", pks[0].toString());
				//只取第一张订单的分录申请售后
				Map.Entry<String, List<String>> afterSaleCheckEntry = afterSaleCheckMap.entrySet().iterator().next();
				String malOrderEntryIds = String.join(",", afterSaleCheckEntry.getValue());
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("malOrderId", afterSaleCheckEntry.getKey());
				paramMap.put("malOrderEntry", malOrderEntryIds);
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_aftersale", paramMap,
						new CloseCallBack(this, AFTERSALE), ShowType.Modal));

				break;

			case "jdconfirmrecevie":
				String resultstr = jdconfirmrecevie();
				// A result string longer than two characters is treated as detail text and shown
				// under the success title.
				if (resultstr != null && resultstr.length() > 2) {
					this.getView().showMessage(
							ResManager.loadKDString("更新京东收货状态成功。", "MalOrderListPlugin_7", "scm-mal-formplugin", new Object[0]),
							resultstr, MessageTypes.Default);
				} else {
					this.getView().showMessage(ResManager.loadKDString("更新京东收货状态完成。",
							"MalOrderListPlugin_31", "scm-mal-formplugin", new Object[0]));
				}
				break;
			case "confirmandreceive":
				log.info("$$$$$更新京东确认收货状态开始");
				// The status update runs before receiving, and both results go into one message.
				String resultstr2 = jdconfirmrecevie();
				log.info("$$$$$订单收货开始");
				MalOrderUtil.autoRrecive();
				if (resultstr2 != null && resultstr2.length() > 2) {
					this.getView().showMessage(ResManager.loadKDString("更新状态&收货完成。",
							"MalOrderListPlugin_8", "scm-mal-formplugin", new Object[0]), resultstr2,
							MessageTypes.Default);
				} else {
					this.getView().showMessage(ResManager.loadKDString("更新状态&收货成功。",
							"MalOrderListPlugin_9", "scm-mal-formplugin", new Object[0]));
				}
				break;
			case "pushreceipt":
				log.info("$$$$实收处理跳转");
				this.jumpToBatReceive();
				break;
			case "cancelorder":
				//处理取消
				if (null != this.getPageCache().get("cancel")) {
					// After a confirmed cancel succeeds, the flag is cleared and the list
					// refreshes so the new states show.
					this.getPageCache().remove("cancel");
					this.getView().invokeOperation("refresh");
				}
				break;
			default:

			}
		} else {
			//处理取消
			if (itemKey.equals("cancelorder")) {
				// A failed cancel also clears the flag, so the next attempt asks the user again.
				this.getPageCache().remove("cancel");
			}
		}
	}

	private Map<String, Set<String>> autoReceive(Object[] entryIds) {
		// Orders are grouped by platform, and self-run and unaudited orders are left out by the
		// query.
		Map<String, DynamicObjectCollection> sourceMalOrderCol = querySelectedMalOrderByEntryPks(entryIds);
		Map<String, Set<String>> sourceReceiveEcPOrderIdSetMap = new HashMap<>();
		sourceMalOrderCol.forEach((source, malOrderCol) -> {
			String ecOrderEntity = MalNewOrderUtils.getPlatformId(source);
			// The sets are sized at twice the row count. Duplicate ids across entries collapse.
			Set<String> ecOrderSet = new HashSet<>(malOrderCol.size() * 2);
			Set<String> ecPOrderIdSet = new HashSet<>(malOrderCol.size() * 2);
			Set<Long> ecOrderPkSet = new HashSet<>();
			for (DynamicObject malOrder : malOrderCol) {
				// The entry "order" field holds the platform order's primary key in the platform's
				// order entity.
				ecOrderPkSet.add(malOrder.getLong("order"));
			}
			// The two JD-type platforms read number and jdorderid. The others read orderid and
			// porderid. Both add the platform's state filter from getStateFilter.
			if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
					|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
				DynamicObjectCollection ecOrderCol = QueryServiceHelper.query(ecOrderEntity, "id,number,jdorderid",
						new QFilter[]{new QFilter("id", "in", ecOrderPkSet).and(getStateFilter(source))});
				for (DynamicObject ecOrder : ecOrderCol) {
					ecOrderSet.add(ecOrder.getString("number"));
					ecPOrderIdSet.add(ecOrder.getString("jdorderid"));
				}
				if (!ecPOrderIdSet.isEmpty()) {
					pushRecieve(ecOrderSet, source,
							ecPOrderIdSet, MalNewOrderUtils.getPlatformId(source),
							"id,number", "number");
				}
			} else {
				DynamicObjectCollection ecOrderCol = QueryServiceHelper.query(ecOrderEntity, "id,orderid,porderid",
						new QFilter[]{new QFilter("id", "in", ecOrderPkSet).and(getStateFilter(source))});
				for (DynamicObject ecOrder : ecOrderCol) {
					ecOrderSet.add(ecOrder.getString("orderid"));
					ecPOrderIdSet.add(ecOrder.getString("porderid"));
				}
				if (!ecPOrderIdSet.isEmpty()) {
					pushRecieve(ecOrderSet, source,
							ecPOrderIdSet, MalNewOrderUtils.getPlatformId(source),
							"id,orderid", "orderid");
				}

			}
			// A platform appears in the result only if at least one platform order passed the
			// state filter.
			if (!ecOrderSet.isEmpty()) {
				sourceReceiveEcPOrderIdSetMap.put(source, ecPOrderIdSet);
			}
		});

		return sourceReceiveEcPOrderIdSetMap;
	}

	private QFilter getStateFilter(String source) {

		// Returns the state condition that makes a platform order receivable, or null when the
		// platform has none here.
		QFilter ecStateFilter = null;
		if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source)) {
			ecStateFilter = new QFilter("orderstate", "=", "4");
		}
		if (EcPlatformEnum.ECPLATFORM_XY.getVal().equals(source)
				|| EcPlatformEnum.ECPLATFORM_CG.getVal().equals(source)) {
			ecStateFilter = new QFilter("state", "=", "1");
		}
		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)
				|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
			// For the two JD-type sources, jdstate "1" or "3" qualifies.
			ecStateFilter = new QFilter("jdstate", "in", Stream.of("1", "3").toArray());
		}
		if (EcPlatformEnum.ECPLATFORM_DL.getVal().equals(source)) {
			ecStateFilter = new QFilter("state", "=", "4");
		}
		if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(source)) {
			// For ECPLATFORM_XFS, state "60", "70" or "80" qualifies.
			ecStateFilter = new QFilter("state", "in", Stream.of("60", "70", "80").toArray());
		}
		if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(source)) {
			ecStateFilter = new QFilter("state", "in", "1");

		}
		return ecStateFilter;
	}

	private Map<String, DynamicObjectCollection> querySelectMalOrderByFilter(QFilter filter) {
		Map<String, DynamicObjectCollection> res = new HashMap<>(16);
		QFilter[] filters = new QFilter[] { filter };
		// The query reads the parent order id as pOrder and the entry's platform order key as
		// order. Each entry gives its own row.
		String selectProperties = "id,billno,platform,ecorderid pOrder,entryentity.order order";
		DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order",
				selectProperties, filters);
		for (DynamicObject malOrder : malOrders) {
			String platform = malOrder.getString("platform");
			// Self-run orders are skipped. The rest are grouped into one collection per platform,
			// created the first time that platform is seen.
			if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malOrder.getString("platform"))) {
				DynamicObjectCollection col = res.get(platform);
				if (col == null) {
					col = new DynamicObjectCollection();
				}
				col.add(malOrder);
				res.put(platform, col);
			}
		}
		return res;
	}

	private Map<String, DynamicObjectCollection> querySelectedMalOrderByEntryPks(Object[] entryIds) {
		// The filter keeps selected entries of audited orders from platforms other than self-run.
		QFilter filter = new QFilter("entryentity.id", "in", entryIds)
				.and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
				.and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
		return querySelectMalOrderByFilter(filter);
	}

	public void pushRecieve(Set<String> orderSet, String source, Set<String> pOrderIdSet,
							String entity, String selectors, String filterKey) {
		// completeIds are the purchase entry ids linked to the platform orders, and they are
		// passed with the purchase orders to the auto-receive service.
		Set<String> completeIds = EcMessageUtil.getPurEntryIdsByEcOrderNo(orderSet, entity,
				selectors, filterKey);
		DynamicObject[] purOrders = EcMessageUtil.getPurOrderByEcOrder(source, pOrderIdSet);
		if (null != purOrders && purOrders.length != 0) {

			// The receive service is chosen by EcOrderAutoReceiveFactory from the connected ERP
			// and wrapped in EcOrderAutoReceiceProxy.
			new EcOrderAutoReceiceProxy(
					EcOrderAutoReceiveFactory.getEcOrderAutoReceiveServiceByConnectErp())
					.autoReceive(purOrders, completeIds);
		} else {
			// When no purchase order matches the platform parent ids, the user is told, and no
			// receipts are created.
			this.getView().showMessage(
					ResManager.loadKDString("所选单据对应的采购订单为空，请检查商城订单对应的采购订单。",
							"MalOrderListPlugin_26", "scm-mal-formplugin", new Object[0]));
		}
	}

	private String jdconfirmrecevie() {
		log.info("$$$$$单独更新京东确认收货状态开始");
		BillList billlist = ((BillList) getView().getControl("billlistap"));
		ListSelectedRowCollection listcol = billlist.getSelectedRows();
		// The selected order primary keys go to MalOrderUtil, which returns the result text shown
		// by afterDoOperation.
		return MalOrderUtil.jdconfirmrecevie(listcol.getPrimaryKeyValues());
	}

	/**
	 * 绑定数据后逻辑处理
	 *
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The default version shows "confirmreceived" and the compare columns. The legacy version
		// shows "jdconfirm" and hides the compare columns.
		boolean defaultMalVersion = MalOrderParamUtil.getDefaultMalVersion();
		this.getView().setVisible(defaultMalVersion? Boolean.FALSE : Boolean.TRUE, new String[] { "jdconfirm" });
		this.getView().setVisible(defaultMalVersion? Boolean.TRUE : Boolean.FALSE, new String[] { "confirmreceived" });

		if (defaultMalVersion) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "compareresult", "compareid", "compareremark" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "compareresult", "compareid", "compareremark" });
		}

		FormShowParameter fsp = this.getView().getFormShowParameter();
		// Without a "status" parameter the toolbar stays as it is. With one, tblclose and
		// pushreceipt are always hidden, and more buttons are hidden for each status.
		if (null == fsp.getCustomParam("status")) {
			return;
		}
		String malkey = (String) fsp.getCustomParam("status");
		this.getView().setVisible(Boolean.FALSE, new String[] { "tblclose", "pushreceipt" });
		switch (malkey) {
		// Each status hides the buttons that do not apply to that counter view. Unknown status
		// values hide nothing more.
		case "savesubmit":
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "tbllogistics", "confirmreceived", "jdconfirm", "tblaftersale", "tblclose", "bar_trackdown" });
			break;
		case "saloutcount":
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "tbldel", "tblsubmit", "tblcheck", "tbllogistics", "tblclose", "baritemap1",
							"confirmreceived", "jdconfirm", "tblaftersale", "malconfirm" });
			break;
		case "receivecount":
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "tbldel", "tblsubmit", "tblcheck", "baritemap1", "tblclose", "jdconfirm",
							"tblcancel", "malconfirm" });
			break;
		case "finishcount":
			this.getView().setVisible(Boolean.FALSE, new String[] { "tbldel", "tblsubmit", "tblcheck", "tblcancel",
					"baritemap1", "tbllogistics", "tblclose", "confirmreceived", "jdconfirm", "malconfirm" });
			break;
		case "cancelcount":
			this.getView()
					.setVisible(Boolean.FALSE,
							new String[]{"tbldel", "tblsubmit", "tblcheck", "baritemap1", "tblclose",
									"tblcancel", "tbllogistics", "confirmreceived", "jdconfirm",
									"tblaftersale", "bar_track", "wechat"});
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columnList = args.getListColumns();
		// Columns are changed before the list is built, so the change applies when the page opens.
		boolean newVersion = MalOrderUtil.getDefaultMalVersion();
		for (IListColumn item : columnList) {
			String fieldName = item.getListFieldKey();
			//新版隐藏京东订单的开票状态和开票结果列
			if ("jdorder.invoicestate".equals(fieldName) || "jdorder.invoiceresult".equals(fieldName)) {
				// The JD invoice columns get visibility 0 in the new version and 63 in the legacy
				// one.
				item.setVisible(newVersion ? 0 : 63);
			}
			//隐藏开票状态和开票信息列
			if ("invoicestate".equals(fieldName) || "invoiceresult".equals(fieldName)) {
				// The order's own invoice state and result columns are always set to 0.
				item.setVisible(0);
			}
		}
	}

	public void pageRelease(EventObject e) {
		// Releases the after-sale lock when the page closes. lockId is null if no after-sale
		// dialog was ever opened.
		MutexHelper.release("mal_order", AFTERSALE, this.getPageCache().get("lockId"));
	}

	private void jumpToBatReceive() {
		// When the "isautoreceive" parameter is on, the batch receive form never opens and the
		// condition tip is shown.
		Boolean isAutoReceive = ParamUtil.getBooleanParam("isautoreceive");
		// 开启自动生成收货时不允许实收处理
		if (isAutoReceive) {
			this.showErrorTip();
			return;
		}
		List<Long> entryIds = new ArrayList<>();
		IListView list = (IListView) this.getView();
		ListSelectedRowCollection rowCollection = list.getSelectedRows();
		for (ListSelectedRow listSelectedRow : rowCollection) {
			// Entry keys are cast to Long and used to read the platform and logistics status of
			// each selected entry.
			entryIds.add((Long) listSelectedRow.getEntryPrimaryKeyValue());
		}
		DynamicObjectCollection malOrderDynColl = QueryServiceHelper.query("mal_order", getSelectProperties(),
				new QFilter[]{new QFilter("entryentity.id", "in", entryIds)});
		List<String> enableEntryIds = new ArrayList<>();
		for (DynamicObject malOrder : malOrderDynColl) {
			String erplogstatus = malOrder.getString("erplogstatus");
			// An entry qualifies only when it is self-run and its logistics status is ALLOUTSTOCK,
			// PARTRECIPT, PARTINSTOCK or PARTOUTSTOCK.
			if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malOrder.getString("platform"))
					&& (LogisticsStatusEnum.ALLOUTSTOCK.getVal().equals(erplogstatus)
					|| LogisticsStatusEnum.PARTRECIPT.getVal().equals(erplogstatus)
					|| LogisticsStatusEnum.PARTINSTOCK.getVal().equals(erplogstatus)
					|| LogisticsStatusEnum.PARTOUTSTOCK.getVal().equals(erplogstatus))) {
				enableEntryIds.add(malOrder.getString("entryid"));
			}
		}
		if (enableEntryIds.isEmpty()) {
			this.showErrorTip();
			return;
		}
		// 查询对应的采购订单分录
		DynamicObjectCollection purOrderDynColl = QueryServiceHelper.query("pur_order",
				"id,materialentry.id entryid,materialentry.srcentryid srcentryid",
				new QFilter[] { new QFilter("materialentry.srcentryid", "in", enableEntryIds) });
		List<String> purOrderEntryIds = new ArrayList<>();
		for (DynamicObject purOrder : purOrderDynColl) {
			purOrderEntryIds.add(purOrder.getString("entryid"));
		}
		// 跳转新版收货
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pur_batreceive");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sourceBill", "mal_order");
		formShowParameter.setCustomParam("purOrderEntryIds", purOrderEntryIds);
		// The callback id "jumpToBarReceive" makes closedCallBack refresh the list once the
		// receive form closes.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "jumpToBarReceive"));
		this.getView().showForm(formShowParameter);
	}

	private String getSelectProperties() {
		// The aliases entryid, erplogstatus and erpbillnumber match the names jumpToBatReceive
		// reads from each row.
		return "id,platform,entryentity.id entryid,entryentity.erplogstatus erplogstatus,entryentity.erpbillnumber erpbillnumber";
	}

	private void showErrorTip() {
		// Lists the three conditions checked by jumpToBatReceive: auto receive off, a self-run
		// order, and a qualifying logistics status.
		this.getView().showTipNotification(ResManager.loadKDString("当前选中的行不满足实收处理条件，请按以下条件检查：",
				"MalOrderListPlugin_25", "scm-mal-formplugin", new Object[0]) + "\n"
				+ ResManager.loadKDString("1、参数自动生成收货 设置为否。", "MalOrderListPlugin_39", "scm-mal-formplugin",
				new Object[0]) + "\n"
				+ ResManager.loadKDString("2、商城订单类型为自建商城。", "MalOrderListPlugin_28", "scm-mal-formplugin",
				new Object[0]) + "\n"
				+ ResManager.loadKDString("3、选中的行物流状态为已发货或为部分收货或为部分入库。", "MalOrderListPlugin_29",
				"scm-mal-formplugin", new Object[0]));
	}
}
