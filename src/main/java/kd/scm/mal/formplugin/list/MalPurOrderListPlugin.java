/*
 * List plugin for mall purchase orders. It hides toolbar items according to the status tab the
 * list was opened with. It limits rows to orders created by the current user or by the bill
 * creators from PurBizPersonUtil, plus any custom-param filters, with a JD or self source type. A
 * click on a goods name opens the goods view. After a successful aftersale operation,
 * afterSalesCheck validates the selected entries, the entries are mapped through srcentryid to
 * mall order entries, and mal_aftersale opens modally. When it closes with a billid,
 * closedCallBack opens that return request for editing.
 */
package kd.scm.mal.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.PurBizPersonUtil;

public class MalPurOrderListPlugin extends AbstractListPlugin {
	
	private static final String CREATOR = "creator";
	/**
	 * Serves both as the operation key and as the close-callback action id, so the modal's close
	 * is matched again in closedCallBack.
	 */
	private static final String AFTERSALE = "aftersale";
	/**
	 * Key read from the after-sale form's return data to find the return request bill to open.
	 */
	public static final String BILLID = "billid";

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object status = customParams.get("status");
		IFormView view = this.getView();
		// With no status param, or a value not listed below, every toolbar item keeps its
		// visibility.
		if(null != status) {
			switch (String.valueOf(status)) {
			case "savesubmit":	//草稿
				view.setVisible(Boolean.FALSE, "tbllogistics","trackdown","tblaftersale","pushreceipt");
				break;
			case "saloutcount":	//待发货
				view.setVisible(Boolean.FALSE, "tbldel", "tblcheck", "tblsubmit", "tblsubmit", "baritemap1","tbllogistics","confirmreceived","jdconfirm","tblaftersale");
				break;
			case "receivecount":	//待收货
				view.setVisible(Boolean.FALSE, "tbldel", "tblsubmit", "tblcheck", "baritemap1","tblcancel","confirmreceived","jdconfirm");
				break;
			case "finishcount":		//已完成
				view.setVisible(Boolean.FALSE, "tbldel", "tblsubmit", "tblcheck", "baritemap1","tblcancel","tbllogistics","confirmreceived","jdconfirm","tblatuoreceive");
				break;
			case "cancelcount":		//已取消
				view.setVisible(Boolean.FALSE, "tbldel", "tblsubmit", "tblcheck", "baritemap1","tblcancel","tbllogistics","confirmreceived","jdconfirm","tblatuoreceive","tblaftersale","bar_track");
				break;
			}
		}
	}

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// 账号、子账号可授权数据
		DynamicObjectCollection bizpersons = PurBizPersonUtil.getBizPartners("billcreator");
		// Collects the distinct creator ids from the partner records, dropping null and zero ids.
		Set<Long> billcreatores =new HashSet<>();
		if(!CollectionUtils.isEmpty(bizpersons)) {
			for(DynamicObject bizperson:bizpersons) {
				Long id=bizperson.getLong("billcreator");
				if(null!=id && id!=0L) {
					billcreatores.add(id);
				}
			}
		}
		//创建人
		QFilter userQFilter = new QFilter(CREATOR, "=", Long.valueOf(RequestContext.get().getCurrUserId()));
		// The user's own orders or the collected creators' orders are joined by OR inside one
		// filter entry; when no creators were found, only own orders pass.
		if(billcreatores.size()>0) {
		 userQFilter.or(new QFilter(CREATOR,"in",billcreatores));
		}
		qFilters.add(userQFilter);
		Map<String, Map<String, Object>> filterMap = BillFormUtil.getCustomParamsForList(
				this.getView().getFormShowParameter().getCustomParams());
		// Extra filters come from the list's custom params; an empty map adds nothing.
		if (filterMap.size() > 0) {
			qFilters.addAll(CommonUtil.getQueryListFilter(filterMap));
		}
		QFilter srcTypeFilter = new QFilter("srctype", "=", PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal());
		srcTypeFilter.or(new QFilter("srctype", "=", PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal()));//京东或本地订单
		qFilters.add(srcTypeFilter);
		
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the goods_name column is handled here; links in other columns are not cancelled by
		// this method.
		if (StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())) {
			// 查看商品信息
			args.setCancel(true);
			HyperLinkClickUtil.MallGoodsView(this.getView(), "mal_purorder", "materialentry.goods", "materialentry.id",
					"pmm_prodmanage");
		}
	}
	
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// Only a successful operation goes on; a null result skips everything.
		if(null != result && result.isSuccess()) {
			String itemKey = args.getOperateKey();
			switch (itemKey) {
				case AFTERSALE:
					Map<String,Object> paramMap = new HashMap<String,Object>();
					//校验申请售后
					String billid = afterSalesCheck();
					if(null == billid) {
						return;
					}
					// 采购订单分录经来源分录（srcentryid）对应商城订单分录
					List<String> malOrderEntryIds = new ArrayList<>();
					String malOrderId = null;
					// The inner query turns the selected purchase entry ids, split back from the
					// comma string, into their srcentryid values. The outer query finds mall order
					// lines whose entry id is among them. For example, entries 11 and 12 with
					// srcentryid 501 and 502 collect mall entries 501 and 502. malOrderId keeps
					// the id from the last returned line.
					for (DynamicObject line : QueryServiceHelper.query("mal_order", "id,entryentity.id entryid", new QFilter("entryentity.id", "in",
							QueryServiceHelper.query("pur_order", "materialentry.srcentryid srcentryid", new QFilter("materialentry.id", "in",
									billid.split(",")).toArray()).stream().map(row -> row.getLong("srcentryid")).toArray()).toArray())) {
						malOrderId = line.getString("id");
						malOrderEntryIds.add(line.getString("entryid"));
					}
					paramMap.put("malOrderId", malOrderId);
					paramMap.put("malOrderEntry", String.join(",", malOrderEntryIds));
					BillList list = getView().getControl("billlistap");
					// The form is shown only while the list still has a current row with a primary
					// key.
					if (null != list.getCurrentSelectedRowInfo() && null != list.getCurrentSelectedRowInfo()
							.getPrimaryKeyValue()){
						getView().showForm(BillFormUtil.
								assembleShowDynamicFormParam("mal_aftersale", paramMap,new CloseCallBack(this, AFTERSALE), ShowType.Modal));
					}else {
						return;
					}
					break;
	
				default:
					break;
			}
		}
	}
	/**
	 * 分录发起售后，校验
	 */
	private String afterSalesCheck() {
		String entryid = null;
		// Returns the selected entry ids joined with commas when every check passes; otherwise it
		// shows a message and returns null.
		IListView listview = (IListView)this.getView();
		ListSelectedRowCollection selectRows = listview.getSelectedRows();
		//获取选中分录
		ArrayList<String> entryIDs = new ArrayList<String>();
		Set<String> idSet = new HashSet<String>();
		Set<String> jdIdSet = new HashSet<String>();
		// Each selected row adds its bill id and its entry id; idSet counts the distinct orders.
		for (ListSelectedRow row : selectRows) {
			idSet.add(row.getPrimaryKeyValue().toString());
			entryIDs.add(row.getEntryPrimaryKeyValue().toString());
		}
		QFilter poIdfilter = new QFilter("materialentry.id", "in", entryIDs);
		// Loads the orders containing any selected entry, with the status and entry fields the
		// checks below need.
		DynamicObject[] objs = BusinessDataServiceHelper.load("pur_order", "id,billno,cfmstatus,logstatus,materialentry.id,materialentry.goods,materialentry.jdorder", new QFilter[]{poIdfilter});
		// JD order numbers are gathered only when exactly one order was loaded.
		if(null != objs && objs.length==1) {
			for(DynamicObject obj:objs) {
				DynamicObjectCollection entries = obj.getDynamicObjectCollection("materialentry");
				for(int i=0;i<entries.size();i++) {
					DynamicObject entry = entries.get(i);
					if(entryIDs.contains(entry.getPkValue().toString())){
						// Only entries that are among the selected ones add their JD order number.
						jdIdSet.add(entry.getString("jdorder.number"));
					}
				}
			}
		}
		// Passes only for one order whose selected entries share one JD order number. For example,
		// two entries from sub-orders A and B give a jdIdSet size of 2 and are rejected.
		if(idSet.size() >1 || objs.length!=1 ||jdIdSet.size() !=1) {
			getView().showMessage(ResManager.loadKDString("请选择相同订单号的分录发起售后申请，电商订单只能选择相同子订单的分录发起售后。", "MalPurOrderListPlugin_0", "scm-mal-formplugin", new Object[0]));
			return null;
		}
		DynamicObject bill = objs[0];
		if(null == bill) {
			return null;
		}

		// Any cfmstatus other than B, in any case, is reported as an unconfirmed order.
		if(!"B".equalsIgnoreCase(bill.getString("cfmstatus"))) {
			getView().showMessage(ResManager.loadKDString("订单未确认不能申请售后。", "MalPurOrderListPlugin_1", "scm-mal-formplugin", new Object[0]));
			return null;
		}
		// Only logstatus D, E, F or G lets the request go on; any other value is reported as not
		// yet received.
		if(!"D".equalsIgnoreCase(bill.getString("logstatus"))
				&& !"E".equalsIgnoreCase(bill.getString("logstatus"))
				&& !"F".equalsIgnoreCase(bill.getString("logstatus"))
				&& !"G".equalsIgnoreCase(bill.getString("logstatus"))
				) {
			getView().showMessage(ResManager.loadKDString("订单未收货不能申请售后。", "MalPurOrderListPlugin_2", "scm-mal-formplugin", new Object[0]));
			return null;
		}
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("materialentry");
		for(int i=0;i<entries.size();i++) {
			DynamicObject entry = entries.get(i);
			// Every selected entry must reference goods; the first one without goods stops the
			// request.
			if(entryIDs.contains(entry.getPkValue().toString()) && null == entry.getString("goods")) {
				getView().showMessage(ResManager.loadKDString("没有商品信息，请联系管理员。", "MalPurOrderListPlugin_3", "scm-mal-formplugin", new Object[0]));
				return null;
			}
		}
		entryid = String.join(",", entryIDs);
		return entryid;
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case AFTERSALE:
				Object condition = closedCallBackEvent.getReturnData();
				// A modal closed without return data does nothing.
				if (condition == null) {
					return;
				}
				// Return data that is not a map is treated as an empty map.
				Map<String, Object> map = condition instanceof Map ? (Map<String, Object>) condition : new HashMap<>();
				// The cast requires billid to be stored as a Long in the returned map.
				Long billId = (Long) map.get(BILLID);
				getView().showForm(BillFormUtil.assembleShowBillFormParam("mal_returnreq", ShowType.MainNewTabPage,
						OperationStatus.EDIT, billId, null, null));
				break;
			default:
				break;
		}
	}

}
