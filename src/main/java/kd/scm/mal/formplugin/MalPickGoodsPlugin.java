/*
 * Lets the user pick one goods row from a search grid and hands it back to the parent form as a
 * goods-to-material mapping. The add_purchase operation is gated in beforeDoOperation: it needs a
 * selected row and, when a purchase_org param is present, a product message check that must not
 * show a view. afterDoOperation then checks stock for that row. A shortfall blocks with a tip on
 * the self platform unless self inventory is unlimited, while on other platforms it asks for
 * confirmation and a Yes comes back through confirmCallBack. The accepting paths end in
 * addPurchase, which returns the mapping and closes the form, and closedCallBack handles data
 * returned from a child form.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsMapping;

public class MalPickGoodsPlugin extends AbstractFormPlugin {
	/**
	 * Used both as the operation key and as the confirm callback id, so the operation handlers and
	 * confirmCallBack match on the same string.
	 */
	private static final String ADD_PURCHASE = "add_purchase";
	private static final String SCMSEARCH = "scmsearch";

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		if (StringUtils.equals(ADD_PURCHASE,messageBoxClosedEvent.getCallBackId()) &&  
				messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// The pk is read again from the current grid selection instead of being carried from
			// checkStock, and it is held as a string in searchgoods_pk.
			Long pk = Long.valueOf((String) this.getModel().getValue("searchgoods_pk",this.getSelectIndex()[0]));
			addPurchase(pk);
		}
	}

	/**
	 * Stock is validated for a quantity of one. Enough stock adds directly. A short self-platform
	 * item with limited inventory only shows a tip. A short item on another platform defers to the
	 * confirm dialog. A short self-platform item with unlimited inventory falls through and is
	 * added.
	 */
	private void checkStock(long pk) {
		MalGoods malGoods = MalGoods.of(pk);
		
		//判断商品库存是否充足
		if(!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods,BigDecimal.ONE)){
			if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && !MalOrderParamUtil.isSelfInventoryUnlimited()){
				this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入选购。", 
						"MalPickGoodsPlugin_1", "scm-mal-formplugin",new Object[0]));
				return;
			}else if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())){
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ADD_PURCHASE, this);
				String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入选购吗？", 
						"MalPickGoodsPlugin_0", "scm-mal-formplugin",new Object[0]);
				// The return is needed here, because otherwise addPurchase would close the form
				// before the user answers the dialog.
				this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo , ConfirmTypes.Default, confirmCallBacks);
				return;
			}
		}
		addPurchase(pk);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (ADD_PURCHASE.equals(operateKey)) {
			// Cancelling with no selected row stops the operation before any code indexes the
			// selection.
			if (this.getSelectIndex().length == 0) {
				args.setCancel(true);
				return;
			}
			Long pk = Long.valueOf((String) this.getModel().getValue("searchgoods_pk",this.getSelectIndex()[0]));
			List<Long> prodIds = new ArrayList<>(1);
			prodIds.add(pk);
			// purchase_org arrives as a string custom param and is parsed to long. When it is
			// absent, the message check is skipped entirely.
			String purchaseOrg = (String)this.getView().getFormShowParameter().getCustomParam("purchase_org");
			if (purchaseOrg != null) {
				Boolean isView = MalProductUtil.setMsgView(this.getView(),prodIds,"addpurchase",Long.parseLong(purchaseOrg));
				// When setMsgView returns true, the operation is cancelled, so no stock check and
				// no return to the parent follow.
				if(isView) {
					args.setCancel(true);
				}
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (ADD_PURCHASE.equals(afterDoOperationEventArgs.getOperateKey())) {
			long pk = Long.parseLong((String) this.getModel().getValue("searchgoods_pk", this.getSelectIndex()[0]));
			checkStock(pk);
		}

	}

	private void addPurchase(Long pk) {
		// The material id comes from the caller's custom params. Without it nothing is returned
		// and the form stays open.
		Long materialId = (Long) this.getView().getFormShowParameter().getCustomParam("material");
		if (ObjectUtils.isEmpty(materialId)) {
			return;
		}

		Map<String, Object> retrunDateMap = new HashMap<>();

		// The parent receives a map with the single key goodsmapping.
		retrunDateMap.put("goodsmapping", MalGoodsMapping.mapping(pk, materialId));

		this.getView().returnDataToParent(retrunDateMap);
		this.getView().close();
	}

	private int[] getSelectIndex() {
		// Returns the selected row indexes of search_entryentity, and callers use only the first
		// one.
		EntryGrid grid = (EntryGrid) this.getView().getControl("search_entryentity");
		int[] rows = grid.getEntryState().getSelectedRows();

		return rows;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only child forms opened with this form's entity id as action id are handled. Non-empty
		// return data is taken as a goods pk and added. Otherwise the search panel is shown again
		// and the compare operations are rerun.
		if (this.getView().getEntityId().equals(closedCallBackEvent.getActionId())) {
			if (!ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
				addPurchase((Long) closedCallBackEvent.getReturnData());
				this.getView().close();
			} else {
				this.getView().setVisible(Boolean.TRUE, SCMSEARCH);
				this.getView().invokeOperation("refresh_compare");
				this.getView().invokeOperation("update_compare_checkstatus");
			}
		}
	}
}
