/*
 * Static helpers behind a mall shopping cart form: they read the selected rows of the cart grid,
 * keep the selected quantity and amount totals, persist quantity changes, delete cart bills and
 * purchase scheme entries, look up prices and sale states, and open the dialogs and confirmations
 * the form needs. Quantity changes flow from updateQty into saveChangedQty, which sends
 * self-operated goods through the cart service as a quantity delta and saves the other bills
 * directly. updateAcountValue is the single writer of the page cache keys SELECTPKS, CACHE_GOODSID
 * and CART_SELECT_AMOUNT, so every selection change must end with a call to it. Dialogs are opened
 * with a caller's callback, and their results come back through showScheme and confirmScheme.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.addcart.MalAddToCartService;
import kd.scm.mal.common.addcart.impl.MalSelfAddToCart;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * Helpers for the mall shopping cart page.
 */
public class MalShopCartUtil {

	/**
	 * Key of the cart entry grid; every grid lookup and row read in this class goes through it.
	 */
	public static final String CART_ENTRYENTITY = "cart_entryentity";
	/**
	 * Label control that shows the summed quantity of the selected rows as text.
	 */
	public static final String CART_SELECT_QTY = "cart_select_qty";
	/**
	 * Used both as a model field for the selected amount and as a page cache key holding the same
	 * amount as a string.
	 */
	public static final String CART_SELECT_AMOUNT = "cart_select_amount";
	public static final String CART_QTY = "cart_qty";
	public static final String CART_AMOUNT = "cart_amount";
	/**
	 * Page cache key for the comma-joined cart_pk values of the selected rows; the empty string
	 * means nothing is selected.
	 */
	public static final String SELECTPKS = "slectPks";
	/**
	 * Text shown in the selected quantity label when nothing is selected.
	 */
	public static final String defualQtyValue = "0";
	/**
	 * Amount cached under CART_SELECT_AMOUNT when nothing is selected.
	 */
	public static final String defualAmtValue = "0.00";
	/**
	 * Page cache key for the comma-joined cart_goods values of the selected rows.
	 */
	public static final String CACHE_GOODSID = "cache_goodsid";
	public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";
	public static final String SEARCHAP = "searchap";
	public static final String CART_PRICE = "cart_price";
	public static final String CART_OPERATION = "cart_operation";
	public static final String DELETEKEY = "delete_key";
	public static final String CURRENTPK = "currentPk";
	public static final String SCHEMENUMBER = "number";
	public static final String SCHEMENAME = "name";
	/**
	 * Callback id that confirmScheme answers by opening the purchase scheme lookup.
	 */
	public static final String KEY_PURSCHEME = "key_purscheme";
	/**
	 * Callback id that confirmScheme answers by removing the selected grid rows.
	 */
	public static final String KEY_DELETESELECT = "key_deleteselect";
	public static final String KEY_DELETECURR = "key_deletecurr";
	public static final String MYORDER_FLEX = "myorderflex";
	public static final String CACHE_ISSCHEME = "cache_isscheme";
	public static final String CACHE_SCHEMEID = "cache_schemeid";
	public static final String CACHE_GOODID = "cache_goodid";
	public static final String FROM_CART = "fromCart";
	public static final String KEY_TREEVIEW = "treeviewap";
	public static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";

	/**
	 * Checks whether all selected rows have the same goods source.
	 *
	 * @param selectedRowsDyObject
	 * @return
	 */
	public static boolean isSameSource(DynamicObjectCollection selectedRowsDyObject) {
		// Zero or one row counts as one source, so the loop only runs for two or more rows.
		boolean flag = true;
		if (selectedRowsDyObject.size() > 1) {
			String firstSource = selectedRowsDyObject.get(0).getString("cart_goodsource");
			for (int i = 1; i < selectedRowsDyObject.size(); i++) {
				// Each row is compared with the first row, ignoring case, and the first mismatch
				// ends the scan. For example, sources "1", "1", "2" give false at the third row.
				if (!StringUtils.equalsIgnoreCase(firstSource,
						selectedRowsDyObject.get(i).getString("cart_goodsource"))) {
					flag = false;
					break;
				}

			}
			return flag;
		}
		return flag;
	}

	/**
	 * Turns each entry row into a map through DynamicObjectUtil, keeping the input order.
	 */
	public static List<Map<String, Object>> dyoColToMap(DynamicObjectCollection selectedRowsDyObject) {
		List<Map<String, Object>> resultList = new ArrayList();
		for (DynamicObject dyo : selectedRowsDyObject) {
			resultList.add(DynamicObjectUtil.object2MapByQuery(dyo));
		}
		return resultList;
	}

	/**
	 * Saves changed quantities; self-operated goods go through the cart service.
	 *
	 * @param pagePksList
	 * @param qtyMap
	 * @param taxAmountMap
	 */
	public static void saveChangedQty(List<String> pagePksList, Map<String, BigDecimal> qtyMap,
			Map<String, BigDecimal> taxAmountMap) {
		// Page keys arrive as strings; they are parsed to Long so the id filter matches the bill
		// keys, and a non-numeric key throws NumberFormatException.
		List<Long> pageIdsList = new ArrayList<>();
		pagePksList.forEach((id) -> {
			pageIdsList.add(Long.valueOf(id));
		});
		QFilter filter = new QFilter("id", "in", pageIdsList);
		// Loads every field of mal_shopcartbill, because the non-self-operated bills are saved
		// back whole.
		String selectors = DynamicObjectUtil.getSelectfields("mal_shopcartbill", false);
		DynamicObject[] realExDynamicObjects = BusinessDataServiceHelper.load("mal_shopcartbill", selectors,
				new QFilter[] { filter });
		MalSelfAddToCart cart = new MalSelfAddToCart();
		List<DynamicObject> malDyns = new ArrayList<>(1024);
		for (DynamicObject info : realExDynamicObjects) {
			DynamicObject goods = info.getDynamicObject("goods");
			String goodsource = info.getString("goodsource");
			String pkValue = info.getString("id");
			// Every loaded self-operated bill needs an entry in qtyMap, because its new quantity
			// is subtracted below.
			BigDecimal newQty = qtyMap.get(pkValue);
			BigDecimal oldqty = info.getBigDecimal("qty");
			// Self-operated bills are not written here: the cart service receives only the
			// difference, e.g. old 3 and new 5 add 2, and old 5 and new 3 add -2.
			if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsource)) {
				((MalAddToCartService) cart).addCart(goods.getLong("id"), newQty.subtract(oldqty));
			} else {
				// For other sources, qty and taxamount are overwritten from the maps, and all such
				// bills are saved in one batch after the loop.
				info.set("qty", qtyMap.get(pkValue));
				info.set("taxamount", taxAmountMap.get(pkValue));
				malDyns.add(info);
			}
		}
		// The save is skipped when every bill was self-operated.
		if (malDyns.size() > 0) {
			SaveServiceHelper.save(malDyns.toArray(new DynamicObject[] {}));
		}
	}

	/**
	 * Source "1" maps to goods.number and every other value maps to remark; a null source throws
	 * NullPointerException in the string switch.
	 */
	public static String getDiffFieldsBySource(String goodSource) {
		switch (goodSource) {
		case "1":
			return "goods.number";
		case "2":
			return "remark";
		default:
			return "remark";
		}
	}

	/**
	 * Returns the selected row indexes of the grid.
	 *
	 * @param control
	 * @return
	 */
	public static int[] getSelectIndex(Control control) {
		// The control must be an EntryGrid, or the cast fails; the indexes come from the grid's
		// client-side entry state.
		EntryGrid grid = (EntryGrid) control;
		return grid.getEntryState().getSelectedRows();
	}

	/**
	 * Returns the entry rows at the given indexes.
	 *
	 * @param selectedIndexs
	 * @param control
	 * @return
	 */
	public static DynamicObjectCollection getSelectedDyObject(int[] selectedIndexs, Control control) {
		// Resolves each index against the grid's own entry collection in the model, so the indexes
		// must be valid for that collection. Null rows are dropped, which can make the result
		// shorter than the index array.
		EntryGrid grid = (EntryGrid) control;
		IDataModel gridModel = grid.getModel();
		String entryKey = grid.getKey();
		DynamicObjectCollection selectedRowsDyObject = new DynamicObjectCollection();
		DynamicObjectCollection col = ((DynamicObjectCollection) gridModel.getEntryEntity(entryKey));
		for (int i = 0; i < selectedIndexs.length; i++) {
			DynamicObject entryObject = col.get(selectedIndexs[i]);
			if (null != entryObject) {
				selectedRowsDyObject.add(entryObject);
			}
		}
		return selectedRowsDyObject;
	}

	/**
	 * Updates the selected quantity and amount totals and caches the selection.
	 *
	 * @param view
	 * @param selectedIndexs
	 */
	public static void updateAcountValue(IFormView view, int[] selectedIndexs) {
		// Recomputes the selection totals and republishes them to the label, the model and the
		// page cache so that other handlers can read the selection without the grid.
		Label selectQty = (Label) view.getControl(CART_SELECT_QTY);
		// An empty array or a first index of -1 is treated as no selection and resets every value
		// to its default.
		if (selectedIndexs.length > 0 && selectedIndexs[0] != -1) {
			DynamicObjectCollection selectedRowsDyObject = getSelectedDyObject(selectedIndexs,
					view.getControl(CART_ENTRYENTITY));
			// The selected bill keys and goods ids are cached comma-joined, e.g. rows with pks 101
			// and 102 store "101,102".
			List<String> pks = kd.scm.mal.common.util.MalProductUtil.getListByProperty(selectedRowsDyObject,
					"cart_pk");
			List<String> goodsid = kd.scm.mal.common.util.MalProductUtil.getListByProperty(selectedRowsDyObject,
					"cart_goods");
			String qty = calTotalQty(selectedRowsDyObject);
			selectQty.setText(qty);
			BigDecimal amount = calTotalAmount(selectedRowsDyObject);
			view.getModel().setValue(CART_SELECT_AMOUNT, amount);
			view.getPageCache().put(SELECTPKS, String.join(",", pks));
			view.getPageCache().put(CACHE_GOODSID, String.join(",", goodsid));
			view.getPageCache().put(CART_SELECT_AMOUNT, String.valueOf(amount));
		} else {
			selectQty.setText(defualQtyValue);
			view.getModel().setValue(CART_SELECT_AMOUNT, BigDecimal.ZERO);
			view.getPageCache().put(SELECTPKS, "");
			view.getPageCache().put(CACHE_GOODSID, "");
			view.getPageCache().put(CART_SELECT_AMOUNT, defualAmtValue);
		}
		// The amount is set through the model, so only that field needs a view refresh; the label
		// text is set directly.
		view.updateView(CART_SELECT_AMOUNT);
	}

	/**
	 * Sums the quantity of the given rows.
	 *
	 * @param selectedRows
	 * @return
	 */
	public static String calTotalQty(DynamicObjectCollection selectedRows) {
		// Sums cart_qty through CommonUtil.getBigDecimalPro, which receives the string value of
		// each row.
		BigDecimal totalQty = BigDecimal.ZERO;
		for (DynamicObject entry : selectedRows) {
			String qty = entry.getString("cart_qty");
			totalQty = totalQty.add(CommonUtil.getBigDecimalPro(qty));
		}
		// stripTrailingZeros removes the scale, and toPlainString keeps the result out of exponent
		// form. For example, 2.50 + 1.50 gives "4", and 5 + 5 gives "10" instead of "1E+1".
		return totalQty.stripTrailingZeros().toPlainString();
	}

	/**
	 * Sums the amount of the given rows.
	 *
	 * @param selectedRows
	 * @return
	 */
	public static BigDecimal calTotalAmount(DynamicObjectCollection selectedRows) {
		// Sums cart_amount the same way as calTotalQty, but returns the BigDecimal without
		// stripping zeros, because the value goes into a model field.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (DynamicObject entry : selectedRows) {
			String amount = entry.getString("cart_amount");
			totalAmount = totalAmount.add(CommonUtil.getBigDecimalPro(amount));
		}
		return totalAmount;
	}

	/**
	 * Resets the selected quantity and amount totals.
	 *
	 * @param view
	 */
	public static void setDefualAcountValue(IFormView view) {
		// Unlike updateAcountValue, this leaves the page cache keys and the view refresh
		// untouched.
		Label totalQty = (Label) view.getControl(CART_SELECT_QTY);
		totalQty.setText(defualQtyValue);
		view.getModel().setValue(CART_SELECT_AMOUNT, BigDecimal.ZERO);
	}

	/**
	 * Collects the given property of each object.
	 *
	 * @param loadProd
	 * @param property
	 * @return
	 */
	public static List<String> getSkus(DynamicObject[] loadProd, String property) {
		// Keeps one entry per object in array order, so duplicates and nulls returned by getString
		// stay in place.
		List<String> pks = new ArrayList(loadProd.length);
		for (DynamicObject dyObj : loadProd) {
			pks.add(dyObj.getString(property));
		}
		return pks;
	}

	/**
	 * Saves the quantities of all rows in the grid.
	 *
	 * @param view
	 */
	public static void saveAllChangedQty(IFormView view) {
		// Collects the key, quantity and amount of every grid row, selected or not, and hands them
		// to saveChangedQty in one call.
		DynamicObjectCollection existDynamicObjects = (DynamicObjectCollection) view.getModel()
				.getEntryEntity(CART_ENTRYENTITY);
		List<String> pagePksList = kd.scm.mal.common.util.MalProductUtil.getListByProperty(existDynamicObjects,
				"cart_pk");
		Map<String, BigDecimal> qtyMap = new HashMap<>();
		Map<String, BigDecimal> taxAmountMap = new HashMap<>();
		for (DynamicObject dyo : existDynamicObjects) {
			String pk = dyo.getString("cart_pk");
			BigDecimal qty = dyo.getBigDecimal("cart_qty");
			BigDecimal taxAmount = dyo.getBigDecimal("cart_amount");
			// A duplicate cart_pk keeps the values of the last row that has it.
			qtyMap.put(pk, qty);
			taxAmountMap.put(pk, taxAmount);
		}
		saveChangedQty(pagePksList, qtyMap, taxAmountMap);
	}

	/**
	 * Splits the rows into self-operated goods ids and other goods numbers.
	 *
	 * @param selectedRowsDyObject
	 * @return
	 */
	public static Map<String, List<String>> getSkuMapBySource(DynamicObjectCollection selectedRowsDyObject) {
		// Both lists are always present in the result, even when empty, so callers can call get
		// without a null check.
		Map<String, List<String>> result = new HashMap<>();
		List<String> prodIdList = new ArrayList<>();
		List<String> skuList = new ArrayList<>();
		for (DynamicObject dyo : selectedRowsDyObject) {
			if (null == dyo) {
				continue;
			}
			// A row with a null cart_goodsource throws here. Self-operated rows contribute their
			// goods id, skipping empty ids; all other rows contribute cart_number.
			if (dyo.getString("cart_goodsource").equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
				String goods = dyo.getString("cart_goods");
				if (!goods.isEmpty()) {
					prodIdList.add(goods);
				}
			} else {
				skuList.add(dyo.getString("cart_number"));
			}
		}
		result.put("prodIdList", prodIdList);
		result.put("skuList", skuList);
		return result;
	}

	/**
	 * Returns the purchase scheme whose number is the current user id.
	 *
	 * @return
	 */
	public static DynamicObject getOftenBuy() {
		// Matches a scheme whose number equals the current user id string; queryOne returns a
		// single row or null.
		QFilter numberQFiter = new QFilter("number", "=", RequestContext.get().getUserId());
		DynamicObject oftenbuyDyn = QueryServiceHelper.queryOne("mal_purscheme", "id,number",
				new QFilter[] { numberQFiter });
		return oftenbuyDyn;
	}

	/**
	 * Returns the purchase schemes created by the current user.
	 *
	 * @return
	 */
	public static DynamicObjectCollection getPurSchemes() {
		// The user id is parsed from the request context string, so it must be numeric. Results
		// are ordered oldest first.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		QFilter qfilter = new QFilter("creator", "=", userId);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_purscheme", "id,number,name",
				new QFilter[] { qfilter }, "createtime asc");
		return dyoCol;
	}

	@Deprecated
	public static void updateControlMetadata(IFormView view, String key) {
		// Sends a client action named updateControlMetadata, carrying the control key as its only
		// argument.
		List<Object> list = new ArrayList<>();
		list.add(key);
		IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
		proxy.addAction("updateControlMetadata", list);

	}

	/**
	 * Greys out unavailable rows and preselects recently added goods.
	 *
	 * @param view
	 */
	public static void initEntryRow(IFormView view) {
		DynamicObjectCollection dyoCol = (DynamicObjectCollection) view.getModel().getEntryEntity(CART_ENTRYENTITY);
		EntryGrid grid = (EntryGrid) view.getControl(CART_ENTRYENTITY);
		// An empty cart skips all styling and preselection.
		if (dyoCol.size() > 0) {
			int[] allRowIndexs = new int[dyoCol.size()];
			for (int i = 0; i < dyoCol.size(); i++) {
				allRowIndexs[i] = i;
			}
			// Every row is first reset to the default colour and an editable quantity, so rows
			// that became available again do not keep an earlier grey state.
			grid.setRowBackcolor("", allRowIndexs);
			for (int i : allRowIndexs) {
				view.setEnable(Boolean.TRUE, i, CART_QTY);
			}
			// Only self-operated goods ids are checked. The returned entries are compared below as
			// cart_number + "+" + cart_goodsource, e.g. "G001+1".
			List<String> prodIdList = getSkuMapBySource(dyoCol).get("prodIdList");
			List<String> prodNumberList = kd.scm.mal.common.util.MalProductUtil
					.checkProdMalStatesWithSource(prodIdList);
			if (prodNumberList.size() > 0) {
				int[] rowIndexs = new int[prodNumberList.size()];
				int count = 0;
				for (DynamicObject dyo : dyoCol) {
					if (prodNumberList
							.contains(dyo.getString("cart_number") + "+" + dyo.getString("cart_goodsource"))) {
						// The seq field is 1-based, so subtracting 1 gives the grid row index; seq
						// 3 becomes row 2.
						rowIndexs[count++] = dyo.getInt("seq") - 1;
					}
				}
				// Matched rows are greyed and their quantity cell is locked.
				grid.setRowBackcolor("#D7D7D7", rowIndexs);
				for (int i : rowIndexs) {
					view.setEnable(Boolean.FALSE, i, CART_QTY);
				}
			}
			// goods added within the last ten minutes get preselected
			List<String> selectNums = new ArrayList<>();
			// Bill dates come from the stored cart bills of the current user, not from the grid,
			// so rows are matched back by goods number.
			DynamicObject[] dyos = getNewDynamicObjectCol();
			for (DynamicObject dyo : dyos) {
				Date billDate = dyo.getDate("billdate");
				String number = dyo.getString("goods.number");
				// A bill stamped 540000 ms before the server time passes the test; a greyed goods
				// entry is never preselected.
				if ((TimeServiceHelper.getTimeStamp() - billDate.getTime()) < 600000L
						&& !prodNumberList.contains(number + "+" + dyo.getString("goodsource"))) {
					selectNums.add(number);
				}

			}
			List<Integer> rowList = new ArrayList<>();
			// The selection is only touched when some recent goods exist; otherwise the current
			// grid selection and the cached totals are left as they are.
			if (selectNums.size() > 0) {
				for (DynamicObject dyo : dyoCol) {
					if (selectNums.contains(dyo.getString("cart_number"))) {
						rowList.add(dyo.getInt("seq") - 1);
					}
				}
				int[] selectIndex = new int[rowList.size()];
				for (int i = 0; i < rowList.size(); i++) {
					selectIndex[i] = rowList.get(i);
				}
				if (selectIndex.length > 0) {
					// Selecting the rows in the grid does not update the totals by itself, so
					// updateAcountValue is called with the same indexes.
					grid.selectRows(selectIndex, selectIndex[0]);
					updateAcountValue(view, selectIndex);
				} else {
					updateAcountValue(view, new int[] {});
				}
			}
		}
	}

	/**
	 * Loads the current user's shopping cart bills.
	 */
	public static DynamicObject[] getNewDynamicObjectCol() {
		// The alias "supplier.number supplier" exposes the supplier number under the name
		// supplier, and that name is also the sort key.
		String selectFields = "id,goodsimg,goods.number,remark,goodsname,goodsdesc,stockqty,taxprice,qty,unit,taxamount,goodsource,billdate,supplier.id,supplier.number supplier";
		// Filters on the person field with the current user id, which must parse as a long.
		QFilter qFilter = new QFilter("person", "=",
				Long.parseLong(RequestContext.get().getUserId()));
		DynamicObject[] load = BusinessDataServiceHelper.load("mal_shopcartbill", selectFields,
				new QFilter[] { qFilter }, "supplier asc");
		return load;
	}

	/**
	 * Returns the numbers of the given goods whose mall status is "0".
	 *
	 * @param skuList
	 * @return
	 */
	public static List<String> getMalStatus(List<String> skuList) {
		// Goods numbers are first resolved to ids, and id to number is kept in a map so that
		// status rows, which only know the id, can be turned back into numbers.
		DynamicObjectCollection goodsMal = QueryServiceHelper.query("pbd_goods", "id,number",
				new QFilter[] { new QFilter("number", "in", skuList) });
		Map<String, Object> map = new HashMap<>(goodsMal.size());
		List<Long> idList = new ArrayList<>(goodsMal.size());
		for (DynamicObject dyn : goodsMal) {
			map.put(dyn.getString("id"), dyn.getString("number"));
			idList.add(dyn.getLong("id"));
		}
		DynamicObjectCollection statusMal = QueryServiceHelper.query("pbd_mallgoods_status",
				"mallgoods,mallstatus", new QFilter[] {
						new QFilter("mallgoods", "in", idList) });
		List<String> statusList = new ArrayList<>(statusMal.size());
		for (DynamicObject dyn : statusMal) {
			// Only status rows whose mallstatus string is exactly "0" are kept; an id with several
			// such rows is listed once per row.
			if ("0".equals(dyn.getString("mallstatus"))) {
				statusList.add(dyn.getString("mallgoods"));
			}
		}
		List<String> list = new ArrayList<>(statusList.size());
		if (statusList.size() > 0) {
			for (String sku : statusList) {
				Object conSku = map.get(sku);
				// A status id that does not appear in the map is skipped.
				if (null != conSku) {
					list.add(String.valueOf(conSku));
				}
			}
		}
		return list;
	}

	/**
	 * Deletes the given cart bills together with the user's other cart bills of the same visible sold goods.
	 *
	 * @param pks
	 */
	public static void realDeleteData(Object[] pks) {
		// This new object is only used for its entity type, which DeleteServiceHelper needs.
		DynamicObject newDynamicObject = ORM.create().newDynamicObject("mal_shopcartbill");
		List<Long> shopcartIds = new ArrayList<>(1024);
		for (Object pk : pks) {
			shopcartIds.add(Long.parseLong(String.valueOf(pk)));
		}
		QFilter qFilter = new QFilter("id", "in", shopcartIds);
		// The given bill keys are resolved to their goods ids; keys must be numeric after
		// String.valueOf.
		DynamicObjectCollection shopcartCol = QueryServiceHelper.query("mal_shopcartbill", "id,goods.id",
				qFilter.toArray());
		List<Long> prodIds = new ArrayList<>(1024);
		for (DynamicObject shopcart : shopcartCol) {
			prodIds.add(shopcart.getLong("goods.id"));
		}
		qFilter = new QFilter("goods.id", "in", prodIds);
		// Only pool entries in SOLD status are fetched, and only the visible ones qualify below.
		qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));
		List<DynamicObject> prodPools = kd.scm.mal.common.util.MalProductUtil.getProdPools(qFilter.toArray(),
				"goods.id", false);
		List<Long> poolProdIds = new ArrayList<>(1024);
		for (DynamicObject pool : prodPools) {
			if (pool.getBoolean("isgoodvisible")) {
				poolProdIds.add(pool.getLong("goods.id"));
			}
		}
		List<Object> deleteIds = new ArrayList<>(1024);

		qFilter = new QFilter("goods.id", "in", prodIds);
		// This second query spans all cart bills of the current user for those goods, so copies of
		// the same goods in other bills are removed as well.
		qFilter.and(new QFilter("person", "=", RequestContext.get().getCurrUserId()));
		shopcartCol = QueryServiceHelper.query("mal_shopcartbill", "id,goods.id", qFilter.toArray());
		for (DynamicObject shopcart : shopcartCol) {
			long goodId = shopcart.getLong("goods.id");
			if (poolProdIds.contains(goodId)) {
				deleteIds.add(shopcart.get("id"));
			}
		}
		// The requested keys are always deleted, even when their goods were not visible and on
		// sale. A key already collected is not added twice.
		for (Object obj : pks) {
			if (!deleteIds.contains(obj)) {
				deleteIds.add(obj);
			}
		}
		DeleteServiceHelper.delete(newDynamicObject.getDataEntityType(), deleteIds.toArray());
	}

	/**
	 * Removes the given goods (matched by id or number) from a purchase scheme; deletes the scheme when it becomes empty.
	 */
	public static Boolean realDeleteSchemeData(IFormView view, String schemeId, String[] goodsId) {
		// Loads the scheme by id. A null result makes the next line throw, so schemeId must name
		// an existing mal_purscheme.
		DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(schemeId, "mal_purscheme");
		DynamicObjectCollection schemeEntryDynCol = schemeDyn.getDynamicObjectCollection("goodsentry");
		DynamicObjectCollection newSchemeEntryDynCol = new DynamicObjectCollection();
		// The given strings are matched against both goods ids and goods numbers, in two passes.
		Set<String> goodsIdSet = new HashSet<String>(Arrays.asList(goodsId));
		int index = 0;
		for (DynamicObject entryDyn : schemeEntryDynCol) {
			if (!goodsIdSet.contains(entryDyn.getString("goods.id"))) {
				newSchemeEntryDynCol.add(index++, entryDyn);
			}
		}
		// The number pass runs only when entries survive the id pass. For example, with three
		// entries, where two match by id and one by number, nothing survives and the scheme is
		// deleted.
		if (newSchemeEntryDynCol.size() > 0) {
			DynamicObjectCollection newSchemeEntry = newSchemeEntryDynCol;
			newSchemeEntryDynCol = new DynamicObjectCollection();
			index = 0;
			for (DynamicObject entryDyn : newSchemeEntry) {
				if (!goodsIdSet.contains(entryDyn.getString("goods.number"))) {
					newSchemeEntryDynCol.add(index++, entryDyn);
				}
			}
		}
		// An empty scheme is deleted instead of saved, and the method returns true only in this
		// branch.
		if (newSchemeEntryDynCol.size() == 0) {
			DynamicObject newDynamicObject = ORM.create().newDynamicObject("mal_purscheme");
			DeleteServiceHelper.delete(newDynamicObject.getDataEntityType(), new Object[] { Long.valueOf(schemeId) });
			view.showSuccessNotification(ResManager.loadKDString("\u5546\u54c1\u5df2\u4ece\u5217\u8868\u79fb\u9664\u3002", "MalShopCartUtil_0",
					"scm-mal-formplugin", new Object[] {}));
			return Boolean.valueOf(true);
		} else {
			schemeDyn.set("goodsentry", newSchemeEntryDynCol);
			OperateOption option = OperateOption.create();
			// The ishasright variable is passed to the save operation set to "true".
			option.setVariableValue("ishasright", String.valueOf(true));
			OperationResult saveResult = SaveServiceHelper.saveOperate("save", "mal_purscheme",
					new DynamicObject[] { schemeDyn }, option);
			if (saveResult.isSuccess()) {
				view.showSuccessNotification(ResManager.loadKDString("\u5546\u54c1\u5df2\u4ece\u5217\u8868\u79fb\u9664\u3002", "MalShopCartUtil_0",
						"scm-mal-formplugin", new Object[] {}));
			} else {
				view.showErrorNotification(ResManager.loadKDString("\u5546\u54c1\u4ece\u5217\u8868\u79fb\u9664\u5931\u8d25\u3002", "MalShopCartUtil_1",
						"scm-mal-formplugin", new Object[] {}));
			}
			// Returns false whether or not the save succeeded; the outcome reaches the user only
			// through the notification.
			return Boolean.valueOf(false);
		}
	}

	/**
	 * Returns the price per goods number; the pool price of sold goods wins over the goods price.
	 *
	 * @param skuList
	 * @return
	 */
	public static Map<String, BigDecimal> getMalProdPrice(List<String> skuList) {
		// Price per goods number is built from pool rows, so the same number can appear more than
		// once.
		Map<String, BigDecimal> price = new HashMap<>(1024);
		List<String> soldProdNumbers = new ArrayList<>(1024);
		QFilter qFilter = new QFilter("goods.number", "in", skuList);
		String selector = "goods.id id,goods.number number,taxprice,goods.taxprice shopprice,mallstatus";
		List<DynamicObject> prodPools = kd.scm.mal.common.util.MalProductUtil.getProdPools(qFilter.toArray(), selector);
		for (DynamicObject dyo : prodPools) {
			// A SOLD row always writes its taxprice, overwriting any shopprice written earlier for
			// that number.
			if (dyo.getString("mallstatus").equals(MallStatusEnum.SOLD.getVal())) {
				price.put(dyo.getString("number"), dyo.getBigDecimal("taxprice"));
				soldProdNumbers.add(dyo.getString("number"));
			} else {
				// A non-SOLD row writes the goods' own taxprice only if no SOLD row for that
				// number has been seen. A number with only non-SOLD rows keeps the price of the
				// last one. For example, shopprice 10 followed by a sold pool price of 9 gives 9,
				// whichever order they come in.
				if (!soldProdNumbers.contains(dyo.getString("number"))) {
					price.put(dyo.getString("number"), dyo.getBigDecimal("shopprice"));
				}
			}
		}
		return price;
	}

	/**
	 * Opens the purchase scheme lookup list.
	 */
	public static void openPurScheme(IFormView view, CloseCallBack closeCallBack) {
		// Opens mal_purscheme as a single-select lookup in the mal_listf7 list form, as a modal
		// 900 by 600 pixels. The choice comes back through closeCallBack, and showScheme handles
		// it when the action id is mal_purscheme.
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId("mal_purscheme");
		param.setFormId("mal_listf7");
		param.setLookUp(true);
		param.setShowTitle(false);
		param.setMultiSelect(false);
		StyleCss css = new StyleCss();
		css.setWidth("900px");
		css.setHeight("600px");
		param.getOpenStyle().setInlineStyleCss(css);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		view.showForm(param);
	}

	/**
	 * Asks for confirmation before deleting the selected rows.
	 *
	 * @param view
	 */
	public static void deleteSelectedEntry(IFormView view, ConfirmCallBackListener confirmCallBackListener) {
		// Nothing is deleted here; confirmScheme removes the rows after a Yes answer under the
		// KEY_DELETESELECT callback id.
		int[] selectIndex = getSelectIndex(view.getControl("cart_entryentity"));
		if (selectIndex.length > 0) {
			String confirmTip = ResManager.loadKDString("\u662f\u5426\u5220\u9664\u5f53\u524d\u9009\u62e9\u5546\u54c1\uff1f", "MalShopCartUtil_2",
					"scm-mal-formplugin", new Object[] {});
			view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		} else {
			view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u5546\u54c1\u8bb0\u5f55\u3002", "MalShopCartUtil_3",
					"scm-mal-formplugin", new Object[] {}));
		}
	}

	/**
	 * Asks for confirmation before deleting the current row.
	 */
	public static void deleteCurrentEntry(IFormView view, ConfirmCallBackListener confirmCallBackListener) {
		// Asks unconditionally, without checking for a current row; the deletion itself belongs to
		// the listener.
		String confirmTip = ResManager.loadKDString("\u662f\u5426\u5220\u9664\u5f53\u524d\u5546\u54c1\uff1f", "MalShopCartUtil_4",
				"scm-mal-formplugin", new Object[] {});
		view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
	}

	/**
	 * Returns the mall goods price per mall goods id.
	 *
	 * @param goodsIdList
	 * @return
	 */
	public static Map<String, BigDecimal> getMalPrice(List<String> goodsIdList) {
		// Empty ids are skipped; any other id must be numeric or parseLong throws.
		List<Long> mallGoodsIdList = new ArrayList();
		goodsIdList.forEach((id) -> {
			if (StringUtils.isNotEmpty(id)) {
				mallGoodsIdList.add(Long.parseLong(id));
			}
		});
		DynamicObjectCollection priceQuery = QueryServiceHelper.query("pbd_mallgoods_price",
				"mallgoods,price", new QFilter[] {
						new QFilter("mallgoods", "in", mallGoodsIdList) });
		Map<String, BigDecimal> priceMap = new HashMap(priceQuery.size());
		for (DynamicObject dyn : priceQuery) {
			// A mall goods id with several price rows keeps the last one returned.
			priceMap.put(dyn.getString("mallgoods"), dyn.getBigDecimal("price"));
		}
		return priceMap;
	}

	/**
	 * Opens the order page.
	 *
	 * @param view
	 */
	public static void openMalOrderPage(IFormView view) {
		// The order page opens with the same show type that MainPageUtils derives from this form's
		// show parameters.
		kd.scm.mal.common.util.MainPageUtils.jumpToOrder(view,
				kd.scm.mal.common.util.MainPageUtils.getShowType(view.getFormShowParameter()));
	}

	/**
	 * Handles a quantity change: recalculates price and amount and saves the row.
	 *
	 * @param e
	 * @param model
	 * @param fieldKey
	 * @param view
	 */
	public static void updateQty(PropertyChangedArgs e, IDataModel model, String fieldKey, IFormView view) {
		if (StringUtils.equals(CART_QTY, fieldKey)) {
			// Only the first change in the set is handled, so each event is treated as a
			// single-row edit.
			ChangeData[] changedData = e.getChangeSet();
			int rowIndex = changedData[0].getRowIndex();
			DynamicObject rowEntity = model.getEntryRowEntity(CART_ENTRYENTITY, rowIndex);
			BigDecimal price = rowEntity.getBigDecimal("cart_price");
			BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
			BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
			// An unchanged value returns early, which also stops the saves below from
			// re-triggering this handler.
			if (oldVal.compareTo(newVal) == 0) {
				return;
			}
			// zero or negative quantities are rejected
			if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
				// The old quantity is restored on the row object itself, not through
				// model.setValue.
				rowEntity.set(CART_QTY, oldVal);
				return;
			}
			try {
				// When the system parameter latestladderprice is true, the unit price is
				// recalculated for the new quantity through MalGoods, using the row's goods, its
				// source and the org in header_org.
				String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
				if (Boolean.parseBoolean(param)) {
					String source = rowEntity.getString("cart_goodsource");
					long goodsId;
					// cart_goods can hold either a loaded object or a raw id value, and both forms
					// give the goods id.
					if (model.getValue("cart_goods", rowIndex) instanceof DynamicObject) {
						goodsId = ((DynamicObject) model.getValue("cart_goods", rowIndex)).getLong("id");
					} else {
						goodsId = Long.parseLong(String.valueOf(model.getValue("cart_goods", rowIndex)));
					}
					long orgId = ((DynamicObject) model.getValue("header_org")).getLong("id");

					MalGoods mal = MalGoods.of(
							MalMatGoodsInitParam.buildGeneralParam(goodsId, source, newVal, null, orgId),
							false, false);
					price = mal.getTaxPrice();
					model.setValue(CART_PRICE, mal.getTaxPrice(), rowIndex);
				}
				// Amount is quantity times unit price, e.g. 3 × 12.50 = 37.50.
				BigDecimal amount = newVal.multiply(price);
				model.setValue(CART_AMOUNT, amount, rowIndex);
				model.setValue(CART_SELECT_AMOUNT, amount);
				Label totalQty = (Label) view.getControl(CART_SELECT_QTY);
				totalQty.setText(String.valueOf(newVal));
				// updateAcountValue then recomputes the label and selected amount from the real
				// grid selection, replacing the single-row values set just above.
				updateAcountValue(view, getSelectIndex(view.getControl(CART_ENTRYENTITY)));
				String pk = rowEntity.getString("cart_pk");
				List<String> pagePksList = new ArrayList(1);
				pagePksList.add(pk);
				Map<String, BigDecimal> qtyMap = new HashMap<>(1);
				qtyMap.put(pk, newVal);
				Map<String, BigDecimal> taxAmountMap = new HashMap<>(1);
				taxAmountMap.put(pk, amount);
				// Only this row is persisted, through the same self-operated and other-source
				// split that saveChangedQty applies.
				saveChangedQty(pagePksList, qtyMap, taxAmountMap);

			} catch (KDException e1) {
				view.showTipNotification(
						ResManager.loadKDString("\u586b\u5199\u6570\u91cf\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "MalShopCartUtil_5",
								"scm-mal-formplugin", new Object[] {}));
				// Any KDException from the pricing or the save resets the quantity to its old
				// value after the tip is shown.
				model.setValue(CART_QTY, oldVal, rowIndex);
			}
		}
	}

	/**
	 * Returns the selected rows if they may be saved as a purchase scheme, otherwise null.
	 *
	 * @param view
	 * @return
	 */
	public static DynamicObjectCollection saveScheme(IFormView view) {
		// A null result means a message was already shown and the caller should stop; otherwise
		// the selected rows are returned.
		int[] selectedIndexs = getSelectIndex(view.getControl(CART_ENTRYENTITY));
		DynamicObjectCollection selectedSaveDyObject = null;
		if (selectedIndexs.length > 0) {
			selectedSaveDyObject = getSelectedDyObject(selectedIndexs, view.getControl(CART_ENTRYENTITY));
			List<String> prodIdList = kd.scm.mal.common.util.MalProductUtil.getListByProperty(selectedSaveDyObject,
					"cart_goods");
			List<Long> prodLongIDs = new ArrayList<>(1024);
			for (String id : prodIdList) {
				// Every selected row must have a numeric cart_goods, or parseLong throws.
				prodLongIDs.add(Long.parseLong(id));
			}
			Boolean isView = kd.scm.mal.common.util.MalProductUtil.setMsgView(view, prodLongIDs, "addpurscheme");
			// When setMsgView returns true for the addpurscheme action, the method stops with
			// null.
			if (isView) {
				return null;
			}
			if (!isSameSource(selectedSaveDyObject)) {
				view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u540c\u4e00\u5546\u54c1\u6765\u6e90\u7684\u5546\u54c1\u4f5c\u4e3a\u91c7\u8d2d\u5957\u9910\u8fdb\u884c\u4fdd\u5b58\u3002", "MalShopCartUtil_9",
						"scm-mal-formplugin", new Object[] {}));
				return null;
			}
		} else {
			view.showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u5546\u54c1\u8bb0\u5f55\u3002", "MalShopCartUtil_8",
					"scm-mal-formplugin", new Object[] {}));
			return null;
		}
		return selectedSaveDyObject;
	}

	/**
	 * Opens the save scheme dialog.
	 *
	 * @param view
	 */
	public static void openSavePurScheme(IFormView view, CloseCallBack closeCallBack) {
		// Opens the mal_savescheme form modally; its result goes to the caller's callback.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("mal_savescheme");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		view.showForm(param);
	}

	/**
	 * Binds the label to the requested key if it is one of the user's scheme ids.
	 *
	 * @param e
	 * @param view
	 * @param label
	 */
	public static void saveSchemeId(OnGetControlArgs e, IFormView view, Label label) {
		// Queries the user's schemes on every call. The label is bound only when the requested
		// control key equals one of their ids.
		DynamicObjectCollection purSchemeDynCol = getPurSchemes();
		for (DynamicObject dyn : purSchemeDynCol) {
			if (StringUtils.equals(dyn.getString("id"), e.getKey())) {
				label.setKey(dyn.getString("id"));
				label.setView(view);
				e.setControl(label);
			}
		}
	}

	/**
	 * Replaces the cart content with the goods of the chosen purchase scheme.
	 *
	 * @param closedCallBackEvent
	 * @param view
	 */
	public static void showScheme(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
		// Two close actions are handled: a scheme chosen in the lookup, and the order dialog.
		if (StringUtils.isNotBlank(closedCallBackEvent.getActionId())
				&& closedCallBackEvent.getActionId().equals("mal_purscheme")) {
			if (null != closedCallBackEvent.getReturnData()
					&& ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).size() > 0) {
				Map<Long, BigDecimal> qtyMap = new HashMap<>();
				// Only the first selected row is used, and its primary key must be a Long.
				Long purSchemeId = (Long) ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0)
						.getPrimaryKeyValue();
				QFilter filter = new QFilter("id", "=", purSchemeId);

				DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_purscheme",
						"goodsentry.goods.id,goodsentry.qty", new QFilter[]{filter});
				List<Long> pksList = new ArrayList<>();
				for (DynamicObject dyo : dyoCol) {
					Long goodsId = dyo.getLong("goodsentry.goods.id");
					pksList.add(goodsId);
					// A goods that appears in several entries is listed several times, but its
					// quantity map keeps the last entry's quantity.
					qtyMap.put(goodsId, dyo.getBigDecimal("goodsentry.qty"));
				}
				// The cart is emptied through deleteCartProds with a null argument before the
				// scheme goods are added, so the scheme replaces the cart rather than merging into
				// it.
				kd.scm.mal.common.util.MalProductUtil.deleteCartProds(null);
				MalAddToCartHelper.batchAddMalProdToCart(pksList, qtyMap);

				// The refresh must run before initEntryRow so that row styling and preselection
				// see the newly added rows.
				view.invokeOperation("refreshcart");
				initEntryRow(view);
			}
		}
		if (StringUtils.isNotBlank(closedCallBackEvent.getActionId())
				&& closedCallBackEvent.getActionId().equals("mal_makeorder")
				&& null != closedCallBackEvent.getReturnData()) {
			Map<String,Object> returnData = (HashMap<String,Object>)closedCallBackEvent.getReturnData();
			// The grid is reloaded only when the returned map carries a sucessMakeOrder value of
			// true.
			if ((Boolean)returnData.get("sucessMakeOrder")) {
				view.invokeOperation("refreshcart");
			}
		}
	}

	/**
	 * Handles the confirmations for opening a scheme and deleting selected rows.
	 *
	 * @param messageBoxClosedEvent
	 * @param view
	 * @param closeCallBack
	 */
	public static void confirmScheme(MessageBoxClosedEvent messageBoxClosedEvent, IFormView view,
			CloseCallBack closeCallBack) {
		if (StringUtils.equals(KEY_PURSCHEME, messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			openPurScheme(view, closeCallBack);
		}
		if (StringUtils.equals(KEY_DELETESELECT, messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// The grid indexes are deduplicated through a set before deletion, so a repeated index
			// cannot remove two rows.
			int[] selectIndex = getSelectIndex(view.getControl(CART_ENTRYENTITY));
			Set<Integer> set = new HashSet<>(selectIndex.length);
			for (int i : selectIndex) {
				set.add(i);
			}
			Integer[] temp = (Integer[]) (set.toArray(new Integer[] {}));
			int[] intArray = new int[temp.length];
			for (int i = 0; i < temp.length; i++) {
				intArray[i] = temp[i];
			}
			view.getModel().deleteEntryRows(CART_ENTRYENTITY, intArray);
		}
	}

	/**
	 * Checks that the self-operated goods may be settled.
	 * 
	 * @param prodIdList
	 * @return
	 */
	public static boolean isSelfGoods(List<String> prodIdList, IFormView view) {
		// An empty list passes without checks.
		if (prodIdList.size() > 0) {
			List<Long> prodLongIDs = new ArrayList<>(1024);
			for (String id : prodIdList) {
				prodLongIDs.add(Long.parseLong(id));
			}
			// When setMsgView returns true for the settle action, the check fails immediately.
			Boolean isView = kd.scm.mal.common.util.MalProductUtil.setMsgView(view, prodLongIDs, "settle");
			if (isView) {
				return false;
			}
			// Any goods numbers returned by checkProdMalStates are listed comma-joined in the
			// message, and the check fails.
			List<String> prodNumberList = kd.scm.mal.common.util.MalProductUtil.checkProdMalStates(prodIdList);
			if (null != prodNumberList && prodNumberList.size() > 0) {
				view.showMessage(ResManager.loadKDString("\u9009\u62e9\u7684\u5546\u54c1\u90e8\u5206\u5df2\u4e0b\u67b6\u6216\u4f9b\u5e94\u5546\u5df2\u88ab\u51bb\u7ed3\uff0c\u8bf7\u8054\u7cfb\u5546\u5bb6\u6216\u7ba1\u7406\u5458\u3002", "MalShopCartUtil_6",
						"scm-mal-formplugin", new Object[] {}), ResManager.loadKDString("\u5546\u54c1\u7f16\u7801\uff1a",
								"MalShopCartUtil_7", "scm-mal-formplugin", new Object[] {})
						+ "\n" + String.join(",", prodNumberList), MessageTypes.Default);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the numbers of rows that cannot be bought: no price, sold out or short of stock.
	 *
	 * @param rowsDyObject
	 * @return
	 */
	public static List<String> isMalGoods(DynamicObjectCollection rowsDyObject) {
		// Returns the cart_number of each row that fails one check; each row is listed at most
		// once, because every failing branch ends the row.
		List<String> list = new ArrayList<>(rowsDyObject.size());
		for (DynamicObject dyo : rowsDyObject) {
			String source = dyo.getString("cart_goodsource");
			String stock = dyo.getString("cart_stock_qty");
			String number = dyo.getString("cart_number");
			// A price of zero or below fails for any source.
			if (dyo.getBigDecimal("cart_price").compareTo(BigDecimal.ZERO) <= 0) {
				list.add(number);
				continue;
			}
			// cart_stock_qty holds either a stock state name or a numeric stock. Sold-out rows
			// fail except for the self-operated and XY sources.
			if (stock.equals(StockEnum.SOLDOUT.getName())) {
				if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)
						&& !EcPlatformEnum.ECPLATFORM_XY.getVal().equals(source)) {
					list.add(number);
				}
				continue;
			}
			// Any other value that is not the on-sale name is read as a number. A missing field
			// counts as zero.
			if (!stock.equals(StockEnum.SALE.getName()) && !stock.equals(StockEnum.SOLDOUT.getName())) {
				BigDecimal cart_stock_qty = BigDecimal.ZERO;
				if (null != dyo.get("cart_stock_qty")) {
					cart_stock_qty = dyo.getBigDecimal("cart_stock_qty");
				}
				BigDecimal cart_qty = BigDecimal.ZERO;
				if (null != dyo.get("cart_qty")) {
					cart_qty = dyo.getBigDecimal("cart_qty");
				}
				// A stock below the cart quantity fails for sources other than self-operated and
				// XY, e.g. stock 5 against quantity 8.
				if (cart_stock_qty.compareTo(cart_qty) < 0) {
					if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)
							&& !EcPlatformEnum.ECPLATFORM_XY.getVal().equals(source)) {
						list.add(number);
					}
				}
			}
		}
		return list;
	}
}
