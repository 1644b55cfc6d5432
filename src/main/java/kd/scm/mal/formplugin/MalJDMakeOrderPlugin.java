/*
 * Drives the JD variant of the mall order-confirmation form. Freight is recalculated whenever the
 * payment type, the account total or a child form's returned data changes; the total is written
 * and the data entity is handed to the fee helper. On submit, the license feature and the shelf
 * state of every SKU are checked before the order is built through MalMakeOrderHelper. Freight
 * comes from the JD API using the receipt's JD area code, the payment type and each entry row's
 * goods and qty, so those fields must be set before freight can be non-zero. Validation hooks
 * report missing JD fields and mixed purchase types as message text.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.jd.util.JDHttpsUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalJdProductUtil;
import kd.scm.mal.formplugin.util.MalMakeOrderHelper;
import kd.scm.mal.common.util.MalProductUtil;

public class MalJDMakeOrderPlugin extends MalMakeOrderCorePlugin {

	private static Log log = LogFactory.getLog(MalJDMakeOrderPlugin.class);
	// 付款类型
	protected static final String PAYTYPE = "paytype";

	@Override
	protected Map<String, Map<Long, Long>> getProdMatMappingMap(List<Long> skuList) {
		Map<String, Map<Long, Long>> resultMap = new HashMap<String, Map<Long, Long>>();
		List<Long> prodIdList = new ArrayList<Long>();// 商品ID-转换为数字型id

		Map<Long, Long> prodMatIdMap = new HashMap<Long, Long>(); // 根据商品id获取商家物料id
		Map<Long, Long> purTypeMatIdMap = new HashMap<Long, Long>(); // 根据采购目录id获取商家物料id
		Map<Long, Long> catMatIdMap = new HashMap<Long, Long>(); // 根据分类id获取商家物料id
		Map<Long, Long> prodCatIdMap = new HashMap<Long, Long>(); // 根据商品id获取采购目录id

		List<String> skuIdList = new ArrayList<String>(); // 商品ID-转换为字符串
														// -避坑：传递给in参数
		skuList.forEach(id -> skuIdList.add(String.valueOf(id)));

		// 通过商品id在pbd_goods中进行查询,目的是为了获取商品numer在pbd_goods中对应的id
		QFilter filters = new QFilter("number", "in", skuIdList);
		DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("pbd_goods", "id", new QFilter[] { filters });
		for (DynamicObject goodsdyo : goodsDyoCol) {
			prodIdList.add(goodsdyo.getLong("id"));
		}
		// 组合数据时、根据goodsId + categoryId + purchasetypeId取得materialId

		// 取得已经设置过的记录
		String selectedFields = "goods.id,goods.number,material.id,category.id,purchasetype.id";
		QFilter mappingfilters = new QFilter("goods", "in", prodIdList);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodmatmapping", selectedFields,
				new QFilter[] { mappingfilters });
		if (null != dyoCol && dyoCol.size() > 0) {

			for (DynamicObject dyo : dyoCol) {
				// goods.number is read as a Long, so the prodMat map is keyed by the SKU number
				// itself rather than by the goods primary key.
				Long goodsId = dyo.getLong("goods.number");
				Long categoryId = dyo.getLong("category.id");
				Long purchaseTypeId = dyo.getLong("purchasetype.id");
				Long materialId = dyo.getLong("material.id");

				prodMatIdMap.put(goodsId, materialId);
				catMatIdMap.put(categoryId, materialId);
				purTypeMatIdMap.put(purchaseTypeId, materialId);
			}
		}
		resultMap.put("prodMat", prodMatIdMap);
		resultMap.put("prodCat", purTypeMatIdMap);
		resultMap.put("catMat", catMatIdMap);
		resultMap.put("prodPurType", prodCatIdMap);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		Map<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
		if (returnData != null) {
			// 重新计算运费
			getModel().setValue("freight", this.getFreight());
			this.handleFee();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		IDataModel model = this.getModel();
		String fieldKey = e.getProperty().getName();
		ChangeData[] changedData = e.getChangeSet();

		if (StringUtils.equals(PAYTYPE, fieldKey)) {
			// Both values pass through String.valueOf, so freight is recomputed only when the new
			// payment type text is non-blank and differs, ignoring case, from the old one;
			// re-selecting the same type does nothing.
			String newPayType = String.valueOf(changedData[0].getNewValue());
			String oldPayType = String.valueOf(changedData[0].getOldValue());
			if (StringUtils.isNotBlank(newPayType) && !StringUtils.equalsIgnoreCase(newPayType, oldPayType)) {
				// 重新计算运费
				model.setValue("freight", this.getFreight());
				this.handleFee();
			}
		}
		// 发票类型发生变更时，根据所选发票的编号设置发票类型
		if (StringUtils.equals("invoiceid", fieldKey)) {
			DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
			if (null != newValue) {
				Object number = newValue.get("number");
				// Invoice number "1" sets invoicetype to "3" and any other number sets "2";
				// clearing the field leaves invoicetype unchanged and shows a warning instead.
				if ("1".equals(number))
					getModel().setValue("invoicetype", "3");
				else
					getModel().setValue("invoicetype", "2");
			} else {
				getView().showMessage(ResManager.loadKDString("请选择正确的发票类型。", "MalJDMakeOrderPlugin_0", "scm-mal-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 设置运费并重新计算累计总价
	 * 
	 * @param paramAmount
	 *            所有商品总价
	 */
	@Override
	protected void bindAccountData(BigDecimal paramAmount) {
		super.bindAccountData(paramAmount);

		getModel().setValue("freight", this.getFreight());
		// 累计总价 = 所有商品总价 + 运费
		log.info("@@@bindAccountData1:" + getModel().getValue("freight"));
		getModel().setValue("sumamount", paramAmount.add(CommonUtil.getBigDecimalPro(getModel().getValue("freight"))));
		this.handleFee();
		log.info("@@@bindAccountData2:" + getModel().getValue("freight"));
	}

	/**
	 * Hands the whole data entity to MalFeeHandleHelper.calAvgFreight4Jd, then refreshes the view
	 * so the values written to the model appear on screen. Every caller in this class sets freight
	 * immediately before calling it.
	 */
	protected void handleFee() {
		MalFeeHandleHelper.calAvgFreight4Jd(this.getModel().getDataEntity(true));
		this.getView().updateView();
	}

	@Override
	public void makeOrder() {
		IFormView view = this.getView();

		// 特性控制
		Map<String, Object> featureMap = FeatureCheckUtil.checkMalJdFeature();
		// The license gate blocks only when the feature map holds both hasLicense and licenseMsg
		// and hasLicense is false; a null map or missing keys let the order proceed.
		if (null != featureMap && null != featureMap.get("hasLicense") && null != featureMap.get("licenseMsg")) {
			if (!(Boolean) featureMap.get("hasLicense")) {
				view.showMessage(String.valueOf(featureMap.get("licenseMsg")));
				return;
			}
		}

		// 订单提交时，校验所有商品是否都已上架
		List<String> skuList = Arrays.asList(getPageCache().get("prodId").split(","));
		List<String> offList = MalJdProductUtil.checkJdSkuStates(skuList);

		if (null != offList && offList.size() > 0) {
			this.getView().showMessage(ResManager.loadKDString("选择的商品部分已下架，请联系商家或管理员。", "MalJDMakeOrderPlugin_1",
					"scm-mal-formplugin", new Object[0]), ResManager.loadKDString("商品编码：", "MalJDMakeOrderPlugin_2",
							"scm-mal-formplugin", new Object[0]) + "\n" + MalProductUtil.formatProdNumber(offList),
					MessageTypes.Default);
			return;
		}

		DynamicObject sourceDyo = this.getModel().getDataEntity(true);
		MalMakeOrderHelper makeOrderHelper = new MalMakeOrderHelper();
		Map<String, Object> resultMsg = makeOrderHelper.makeOrder(ProductSourceEnum.PRODUCTSOURCE_JD.getVal(),
				sourceDyo);

		// The helper's result map must hold isSucess for the outcome, since the cast unboxes it,
		// and billid for the new mal_order primary key.
		boolean flag = (boolean) resultMsg.get("isSucess");
		if (flag) {
			Long malOrderBillPk = (Long) resultMsg.get("billid");
			if (null != malOrderBillPk) {
				createAttachment(malOrderBillPk);

				boolean isCloseMakeOrder = true;

				BillShowParameter billShowParameter = null;
				// When this form was opened in a new window, the order opens as a modal over it
				// with an afterSubmit callback and this form stays open. Otherwise the order
				// reuses this form's show type, and this form closes after notifying its parent.
				if (MainPageUtils.getShowType(this.getView().getFormShowParameter()) == ShowType.NewWindow) {
					/*订单跳转页面*/
					billShowParameter = BillFormUtil.assembleShowBillFormParam("mal_order",
							ShowType.Modal, OperationStatus.EDIT, malOrderBillPk, null, new CloseCallBack(this, "afterSubmit"));
					isCloseMakeOrder = false;
				} else {
					/*订单跳转页面*/
					billShowParameter = BillFormUtil.assembleShowBillFormParam("mal_order",
							MainPageUtils.getShowType(this.getView().getFormShowParameter()), OperationStatus.EDIT,
							malOrderBillPk, null, null);
				}
				
				getView().showForm(billShowParameter);
				
				// The parent receives sucessMakeOrder=true before any close, so the data is set by
				// the time this form closes.
				Map<String, Object> returnData = new HashMap<String, Object>();
				returnData.put("sucessMakeOrder", Boolean.TRUE);
				getView().returnDataToParent(returnData);
				// 副窗口active后不能关闭
				if (isCloseMakeOrder)
					getView().close();
			}
		} else {
			// A failure whose errMsg is not a non-blank string ends without any message.
			if (resultMsg.get("errMsg") instanceof String && StringUtils.isNotBlank(resultMsg.get("errMsg"))) {
				view.showMessage(ResManager.loadKDString("抱歉，下单失败。", "MalJDMakeOrderPlugin_3", "scm-mal-formplugin",
						new Object[0]), String.valueOf(resultMsg.get("errMsg")), MessageTypes.Default);
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mal_productdetail");
		// 打开方式设置
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		IEntryOperate entryOperate = this.getModel();
		int currentIndex = entryOperate.getEntryCurrentRowIndex("entryentity");
		String goodsId = entryOperate.getEntryRowEntity("entryentity", currentIndex).getString("goods");
		Map<String, Object> detailParamMap = new HashMap<String, Object>();
		String token = MalJdProductUtil.getAccessToken();
		String productDetail = JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/product/getDetail",
				"&token=" + token + "&sku=" + goodsId);
		detailParamMap.put("productJD", productDetail);
		showParameter.setCustomParams(detailParamMap);
		getView().showForm(showParameter);
	}

	/**
	 * 提交订单时校验京东订单必填字段
	 * 
	 * @return 未填写的字段名称
	 */
	@Override
	public String checkNotNull() {
		super.checkNotNull();
		StringBuilder sb = new StringBuilder();
		if (null == this.getModel().getValue("paytype"))
			sb.append(ResManager.loadKDString("支付方式,", "MalJDMakeOrderPlugin_4", "scm-mal-formplugin", new Object[0]));
		if (null == this.getModel().getValue("invoiceid"))
			sb.append(ResManager.loadKDString("发票类型,", "MalJDMakeOrderPlugin_5", "scm-mal-formplugin", new Object[0]));
		if (null == this.getModel().getValue("invoicecontent"))
			sb.append(ResManager.loadKDString("发票内容,", "MalJDMakeOrderPlugin_6", "scm-mal-formplugin", new Object[0]));
		return sb.toString();
	}

	@Override
	public String checkPurchaseType() {

		if (!ApiConfigUtil.hasCQScmConfig())
			return super.checkPurchaseType();

		StringBuilder sb = new StringBuilder();

		DynamicObjectCollection entryColl = ((AbstractFormDataModel) this.getModel()).getEntryEntity("entryentity");
		DynamicObjectType entryType = entryColl.getDynamicObjectType();
		DataEntityPropertyCollection properties = entryType.getProperties();

		DynamicObject purchaseType = null;
		DynamicObject oldpurchaseType = null;
		for (DynamicObject entry : entryColl) {
			DynamicProperty purchaseTypePro = (DynamicProperty) properties.get("purtype");
			purchaseType = (DynamicObject) purchaseTypePro.getValue(entry);

			if (purchaseType != null && oldpurchaseType != null) {
				if (!StringUtils
						.equals(purchaseType.getString("id"), oldpurchaseType.getString("id"))) {
					sb.append(ResManager.loadKDString("同一次下单只能选择一种采购类型。", "MalJDMakeOrderPlugin_7", "scm-mal-formplugin", new Object[0]));
					break;
				}
			}

			oldpurchaseType = purchaseType;
		}
		return sb.toString();
	}

	/**
	 * 根据收货地址、支付类型和商品数量计算运费
	 * 
	 * @return 运费
	 */
	private BigDecimal getFreight() {
		// Freight stays zero unless receipt and paytype are non-blank and the receipt has a JD
		// address code. If several rows share a goods value, only the later row's qty is kept in
		// the map.
		BigDecimal freight = BigDecimal.ZERO;
		String addressId = String.valueOf(this.getModel().getValue("receipt"));
		String paymentType = String.valueOf(this.getModel().getValue(PAYTYPE));
		if (StringUtils.isNotBlank(addressId) && StringUtils.isNotBlank(paymentType)) {
			Map<String, Integer> sku_qtyMap = new HashMap<String, Integer>();
			DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) this.getModel().getDataEntity(true)
					.get("entryentity");
			for (DynamicObject dyo : entryDyoCol) {
				String sku = dyo.getString("goods");
				sku_qtyMap.put(sku, dyo.getInt("qty"));
			}

			String[] area = "19_1607_3155_0".split("_");
			// The receipt's receiptjdadress is an underscore-separated area code, split into the
			// area array passed to JdApiUtil.getFreight. The preset area array is replaced before
			// use, so without a JD address no API call is made.
			String jdAddress = (String) MalJdProductUtil.getRecieptInfo(addressId).get("receiptjdadress");
			if (StringUtils.isNotBlank(jdAddress)) {
				area = jdAddress.split("_");
				freight = JdApiUtil.getFreight(sku_qtyMap, area, paymentType);
			}
		}
		return freight;
	}
}
