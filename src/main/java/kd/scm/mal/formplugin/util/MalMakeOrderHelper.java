/*
 * Turns a mall order-entry form object into a saved, submitted and, depending on the business-flow
 * parameter, audited mal_order bill, for either the self-run source or the Jd source. makeOrder
 * picks the path by source; each path copies shared head fields and entry rows onto a new bill,
 * lets Cal4DynamicObj fill amounts, saves, submits and may audit, then refreshes the
 * goods-to-material rows in pmm_prodmatmapping and clears cart rows when the form came from the
 * cart. The Jd path also saves the goods locally, places an external pre-occupation order under
 * the billno generated on save, and writes the returned prices back onto the saved bill before
 * submitting. On a KDBizException the bill is undone through rollBackMalOrder and a map with
 * isSucess false is returned; other exceptions also undo the bill but are rethrown as a generic
 * KDException.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 采商城下单helper<br>
 * 主要用于下单逻辑的统一
 */
public class MalMakeOrderHelper {

	private static Log log = LogFactory.getLog(MalMakeOrderHelper.class);
	
	/**
	 * 提交订单
	 * @param source 订单来源
	 * @param sourceDyo 采商城下单界面动态对象
	 * @return Map<String,Object> 下单结果
	 */
	public Map<String,Object> makeOrder(String source,DynamicObject sourceDyo){
		// Returns an empty map, with no isSucess key, when sourceDyo is null or when source
		// matches neither known source value. Once sourceDyo is present, source must be non-null,
		// because equals is called on it.
		Map<String,Object> resultMsg=new HashMap<String,Object>();
		if(null != sourceDyo){
			if(source.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())){
				resultMsg = this.makeOrder4Self(sourceDyo); //生成自营商城订单
			}else if(source.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())){
				resultMsg = this.makeOrder4Jd(sourceDyo); //生成京东商城订单
			}
		}
		return resultMsg;
	}
	
	/***
	 * 生成京东采商城单据
	 * @param sourceDyo 采商城下单界面动态对象
	 * @return Map<String,Object>
	 */
	public Map<String, Object> makeOrder4Jd(DynamicObject sourceDyo) {
	    // flag turns false only in the catch block, so the map built on the normal path records
	    // true.
	    boolean flag = true;
	    Map<String, Object> resultMap = new HashMap<>();
	    // Keyed by sku string, like the three maps below. If a sku repeats across form rows, the
	    // later row overwrites name, image, quantity and material, while skusList keeps both
	    // copies.
	    Map<String, Object> materialMappingMap = new LinkedHashMap<>();// 物料映射Map
	    DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
	    List<String> skusList = new ArrayList<>();
	    Map<String, String> nameMap = new HashMap<>();
	    Map<String, String> imgMap = new HashMap<>();
	    Map<String, Integer> qtyMap = new HashMap<>();
	    DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) sourceDyo.get("entryentity");
	    // Builds the sku data for the whole flow. qtyMap later becomes the sku array of the
	    // external order, so a sku on two rows is ordered once, with the last row's quantity.
	    for (DynamicObject dyo : entryDyoCol) {
	      String sku = dyo.getString("goods");
	      Object materialId = dyo.get("material");
	      skusList.add(sku);
	      nameMap.put(sku, dyo.getString("goodsname"));
	      imgMap.put(sku, dyo.getString("goodsimg"));
	      qtyMap.put(sku, dyo.getInt("qty"));
	      materialMappingMap.put(sku, materialId);
	    } 
	    // Declared outside the try so the catch block can tell whether a bill was saved and must
	    // be undone.
	    OperationResult saveResult = null;
	    OperationResult submitResult = null;
	    try {
	      log.info("@@@@@@@@开始保存京东商品@@@@@@@@");
	      // The returned map goes from sku to local goods id as strings. It converts skus on the
	      // entry rows, keys the mapping table, and matches returned prices back to bill rows.
	      Map<String, String> skuIdMap = kd.scm.mal.common.util.MalProductUtil.saveJdGoods(skusList, nameMap, imgMap);
	      log.info("@@@@@@@@保存京东商品成功@@@@@@@@");
	      log.info("@@@@@@@@取京东价格@@@@@@@@");
	      // Prices are keyed by sku. Entry tax rates are read from this map, and it is also handed
	      // to saveJdParentOrder.
	      Map<String, PriceInfo> priceMap = JdApiUtil.batchGetJdPriceMap(skusList);
	      log.info("@@@@@@@@取京东价格成功@@@@@@@@");
	      // 预处理动态对象
	      preHandleDynamicObj4Jd(sourceDyo, skusList);
	      log.info("@@@@@@@@处理商城单头信息@@@@@@@@");
	      // Copies the head fields and stamps creator and times. The entry step and the amount
	      // calculation run afterwards on the same orderDyo.
	      handleOrderHeadInfo(sourceDyo, orderDyo);
	      log.info("@@@@@@@@处理商城单头信息成功@@@@@@@@");
	      log.info("@@@@@@@@处理商城分录信息@@@@@@@@");
	      handleOrderEntryInfo4Jd(sourceDyo, orderDyo, priceMap, skuIdMap);
	      log.info("@@@@@@@@处理商城分录信息成功@@@@@@@@");
	      log.info("@@@@@@@@处理相关价格金额字段的计算@@@@@@@@");
	      // 相关价格金额字段计算
	      Cal4DynamicObj.calByTaxAmount(orderDyo, "entryentity");
	      log.info("@@@@@@@@处理相关价格金额字段的计算成功@@@@@@@@");
	      log.info("@@@@@@@@根据商城订单编码规则自动生成单据编码@@@@@@@@");
	      // The same option object, with isStrict set to false, is reused for save, submit and
	      // audit.
	      OperateOption option = OperateOption.create();
	      option.setVariableValue("isStrict", "false");
	      // The coding rule assigns billno during this save. That is why saving must come before
	      // createJDOrder, which sends that billno to the external API as thirdOrder.
	      saveResult = SaveServiceHelper.saveOperate("save", "mal_order", 
	          new DynamicObject[] { orderDyo }, option);
	      // The error message is the localized prefix, then the save message followed by a
	      // full-width comma if there is one, then the error details. The code "Save Bill fail"
	      // makes the rollback a plain delete, and nothing is deleted if the save reported no
	      // success ids.
	      if (!saveResult.isSuccess()) {
	        String msg = ResManager.loadKDString("单据保存失败,原因：", "MalMakeOrderHelper_1", "scm-mal-formplugin");
	        throw new KDBizException(new ErrorCode("Save Bill fail",
	            msg + (StringUtils.isEmpty(saveResult.getMessage())?"":(saveResult.getMessage()+"，"))
	                + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())),new Object[0]);
	      }
	      // 更新商品物料对应关系表信息
	      log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
	      // handleMappingRelation removes matched keys from the key set it receives. Here that set
	      // belongs to the inverted map built inside updateMappingRelation4Jd, so skuIdMap is left
	      // intact for the steps that follow.
	      updateMappingRelation4Jd(materialMappingMap, skuIdMap);
	      log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");
	      // 生成京东订单
	      log.info("@@@@@@@@开始生成京东预占库存单@@@@@@@@");
	      // Throws KDBizException when the address has fewer than three levels, when address
	      // validation fails, or when the API reports no success. Each of these reaches the
	      // business branch of the catch, where the saved bill is deleted.
	      Map<String, String> jdResultMap = createJDOrder(sourceDyo, orderDyo.getString("billno"), qtyMap);
	      String jdOrderId = jdResultMap.get("jdOrderID");
	      log.info("@@@@@@@@生成京东预占库存单完成@@@@@@@@");
	      log.info("京东预占库存单ID:" + jdOrderId);
	      log.info("@@@@@@@@开始保存京东单相关信息@@@@@@@@");
	      // 保存京东单相关信息
	      JDOrderUtil.saveJdParentOrder(skuIdMap, priceMap, qtyMap, jdResultMap.get("resultJson"));
	      log.info("@@@@@@@@保存京东单相关信息完成@@@@@@@@");
	      log.info("@@@@@@@@开始更新商城订单信息@@@@@@@@");
	      // Reloads the saved bill by billno, overwrites entry prices and tax rates with the
	      // values in the external response, recalculates and saves again. The submit below
	      // therefore acts on the returned prices.
	      writeBack2OrderInfo(sourceDyo, jdOrderId, orderDyo.getString("billno"), jdResultMap.get("resultJson"),
	          skuIdMap);
	      log.info("@@@@@@@@更新商城订单信息完成@@@@@@@@");
	      log.info("@@@京东下单动态对象" + orderDyo);
	      // Submits by the primary keys reported by the save. Only one bill is saved, so the array
	      // has a single element.
	      submitResult = OperationServiceHelper.executeOperate("submit", "mal_order",
	          saveResult.getSuccessPkIds().toArray(new Object[0]), option);
	      // A failed submit throws "Submit Bill fail". Since the bill was never submitted,
	      // rollback deletes it directly.
	      if (!submitResult.isSuccess()) {
	        log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Jd,提交商城订单异常-->"
	            + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()));
	        String msg = ResManager.loadKDString("单据提交失败,原因：", "MalMakeOrderHelper_0", "scm-mal-formplugin");
	        throw new KDBizException(
	            new ErrorCode("Submit Bill fail",
	                msg + (StringUtils.isEmpty(submitResult.getMessage())?"":(submitResult.getMessage()+"，"))
	                    + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())),new Object[0]);
	      } 
	      resultMap.put("isSucess", Boolean.valueOf(flag));// 设置成功状态
	      // The first success pk becomes the bill id. toArray(new Long[0]) requires the stored pk
	      // objects to be Long.
	      resultMap.put("billid", (submitResult.getSuccessPkIds().toArray(new Long[0]))[0]);// 设置商城订单id
	      resultMap.put("billno", orderDyo.getString("billno"));// 设置商城订单no
	      log.info("@@@@@@@@开始根据参数执行商城订单审核@@@@@@@@");
	      String bizflow = MalOrderUtil.getBizFlowParam();
	      // The audit runs only when the business-flow parameter equals the purchase-order or
	      // purchase-request value, ignoring case. Any other value leaves the bill submitted but
	      // unaudited.
	      if (StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal()) || 
	          StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURREQUEST.getVal())) {
	        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
	            submitResult.getSuccessPkIds().toArray(new Object[0]), option);
	        // The code "Audit Bill fail" is what makes rollBackMalOrder unsubmit the bill before
	        // deleting it.
	        if (!auditResult.isSuccess()) {
	          log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Jd,审核商城订单失败,-->"
	              + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
	          String msg = ResManager.loadKDString("商城订单审核失败,原因：", "MalMakeOrderHelper_2", "scm-mal-formplugin");
	          throw new KDBizException(new ErrorCode("Audit Bill fail", 
	              msg + (StringUtils.isEmpty(auditResult.getMessage())?"":(auditResult.getMessage()+"，")) 
	              + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())),new Object[0]);
	        } 
	      } 
	      log.info("@@@@@@@@根据参数执行商城订单审核成功@@@@@@@@");
	      // fromcart is cast to Boolean and unboxed, so the form must hold a non-null Boolean in
	      // that field.
	      if (((Boolean)sourceDyo.get("fromcart")).booleanValue()) {
	        log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
	        // Cart rows are removed by sku, using every sku collected from the form, including any
	        // repeats.
	        kd.scm.mal.common.util.MalProductUtil.deleteCartProds4Jd(skusList);
	        log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
	      } 
	    } catch (Exception e) {
	      flag = false;
	      // For non-business exceptions the bill is undone, the stack trace is logged, and a
	      // generic KDException is rethrown, so the caller gets no result map.
	      if (!(e instanceof KDBizException)) {
	        rollBackMalOrder(saveResult);
	        log.error("@@@MalMakeOrderHelper.makeOrder4Jd商城订单生成异常，异常原因："
	            + ExceptionUtil.getStackTrace(e));
	        String msg = ResManager.loadKDString("系统错误,请联系管理员。", "MalMakeOrderHelper_3", "scm-mal-formplugin");
	        throw new KDException(new ErrorCode("sys error", msg), new Object[0]);
	      } 
	      // Business exceptions are not rethrown. The code-aware overload undoes the bill, and the
	      // exception message is returned under errMsg.
	      KDBizException kdBizException = (KDBizException)e;
	      rollBackMalOrder(saveResult, kdBizException);
	      resultMap.put("errMsg", e.getMessage());// 设置错误消息
	      resultMap.put("isSucess", Boolean.valueOf(flag)); // 设置成功状态
	    } 
	    return resultMap;
	  }
	/**
	 * 预处理动态对象<br>
	 * 采商城下单界面动态对象处理，根据不同的应用采用不同的处理策略
	 * @param sourceDyo 采商城下单界面动态对象
	 * @param goodsList 商品ID列表
	 */
	public void preHandleDynamicObj(DynamicObject sourceDyo,List<Long> goodsList){
	}
	
	/**
	 * 预处理动态对象<br>
	 * 采商城下单界面动态对象处理，根据不同的应用采用不同的处理策略
	 * @param sourceDyo 采商城下单界面动态对象
	 * @param skusList sku列表
	 */
	public void preHandleDynamicObj4Jd(DynamicObject sourceDyo,List<String> skusList){
	}
	
	/**
	 * Writes the external order id and CREATE status onto the saved bill. For each entry row it
	 * finds the sku through the inverted skuIdMap and copies the price, tax price and tax rate
	 * from the response, then recalculates and saves.
	 */
	private void writeBack2OrderInfo(DynamicObject sourceDyo, String jdOrderId, String billNo, String json,
	      Map<String, String> skuIdMap) {
	    // 单据信息回写
	    // 回写商城订单信息字段(京东订单Id(jdorderid)和京东单据状态(jdorderstatus)
	    // 以及分录的无税单价、含税单价和税率
	    Map<String, String> idSkuMap = new HashMap<>((int) (skuIdMap.size() / 0.75D));
	    for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
	      idSkuMap.put(entry.getValue(), entry.getKey());
	    } 
	    // Prices parsed from the response body, keyed by the skuId text the API returned.
	    Map<String, PriceInfo> resultMap = getResultPriceInfo(json);
	    QFilter filter = new QFilter("billno", "=", billNo);
	    // Selects every head field plus every entryentity field. The loaded object can then be
	    // recalculated and saved as a whole.
	    String head = DynamicObjectUtil.getSelectfields("mal_order", false);
	    String entry = DynamicObjectUtil.getEntrySelectfields("", "mal_order", "entryentity", false);
	    String selectFields = head + "," + entry;
	    DynamicObject[] dyo = BusinessDataServiceHelper.load("mal_order", selectFields, 
	        new QFilter[] { filter });
	    // Uses the first bill loaded for this billno, which is the bill saved just before in
	    // makeOrder4Jd.
	    dyo[0].set("jdorderid", jdOrderId);
	    dyo[0].set("jdorderstatus", JDOrderStatusEnum.CREATE.getName());
	    for (DynamicObject temp : (DynamicObjectCollection)dyo[0].get("entryentity")) {
	      String goodsId = temp.getString("goods.id");
	      String goodsIdSku = idSkuMap.get(goodsId);
	      // A row whose goods id has no sku in the map keeps the prices set during the first save.
	      if (goodsIdSku == null) {
	        continue;
	      }
	      PriceInfo price = resultMap.get(goodsIdSku);
	      temp.set("price", price.getPrice());
	      temp.set("taxprice", price.getTaxPrice());
	      temp.set("taxrate", price.getTaxRate());
	    } 
	    // Recomputes the row and head amounts from the new prices before the second save.
	    Cal4DynamicObj.reCalBill(dyo[0], "entryentity");
	    SaveServiceHelper.save(dyo);
	  }
	
	/**
	 * Reads result.sku from the response and maps each element to a PriceInfo keyed by skuId.
	 * Numbers pass through getDouble and then BigDecimal.valueOf, so 12.5 becomes BigDecimal 12.5.
	 */
	private Map<String, PriceInfo> getResultPriceInfo(String json) {
	    // 取相关参数
	    JSONObject node = JSONObject.fromObject(json).getJSONObject("result");
	    JSONArray skus = node.getJSONArray("sku");
	    // Sized so that the map's default 0.75 load factor fits the element count.
	    Map<String, PriceInfo> map = new HashMap<>((int) (skus.size() / 0.75D));
	    int size = skus.size();
	    for (int i = 0; i < size; i++) {
	      JSONObject jsonObject = skus.getJSONObject(i);
	      PriceInfo price = new PriceInfo();
	      price.setTaxPrice(BigDecimal.valueOf(jsonObject.getDouble("price")));// 含税价
	      price.setTaxRate(BigDecimal.valueOf(jsonObject.getDouble("tax")));// 税率
	      price.setTax(BigDecimal.valueOf(jsonObject.getDouble("taxPrice")));// 税额
	      price.setPrice(BigDecimal.valueOf(jsonObject.getDouble("nakedPrice")));// 裸价
	      map.put(jsonObject.getString("skuId"), price);
	    } 
	    return map;
	  }
	
	/**
	 * Builds the external pre-occupation order request from the receipt, invoice and payment
	 * fields of the form and from qtyMap. It returns the external order id and the raw response
	 * JSON, or throws KDBizException.
	 */
	private Map<String, String> createJDOrder(DynamicObject sourceDyo, String orderBillNo,
	      Map<String, Integer> qtyMap) {
	    Map<String, String> result = new HashMap<>();
	    String jdOrderID = null;
	    // 取相关参数
	    Map<String, String> recieptMap = kd.scm.mal.common.util.MalProductUtil.getRecieptInfo(sourceDyo.getString("receipt"));
	    String name = recieptMap.get("receiptname").trim();// 收货人
	    // "p_c_d" yields province, city and county with town null. "p_c_d_t" also fills town, and
	    // any level beyond the fourth is ignored.
	    String[] jdAdress = recieptMap.get("receiptjdadress").split("_");// 京东地址
	    String province = null;
	    String city = null;
	    String county = null;
	    String town = null;
	    // Fewer than three levels falls to the else branch, which throws the address-format
	    // KDBizException.
	    if (null != jdAdress && jdAdress.length >= 3) {
	      province = jdAdress[0].trim();// 一级地址
	      city = jdAdress[1].trim(); // 二级地址
	      county = jdAdress[2].trim();// 三级地址
	      // 四级地址可能不存在
	      if (jdAdress.length > 3) {
	        town = jdAdress[3].trim();
	      } 
	      String address = ((String)recieptMap.get("receiptAddr")).trim(); // 详细收货地址
	      // 方法内部验证京东地址是否合法，不合法则抛出异常
	      kd.scm.mal.common.util.MalAddressUtil.validateJdOrderAddress((String)recieptMap.get("admindivisionId"), 
	          province + "_" + city + "_" + county);
	      String zip = ((String)recieptMap.get("receiptzip")).trim();// 邮编
	      String phone = "";// 电话
	      String mobile = ((String)recieptMap.get("receiptphone")).trim();// 手机号码
	      String email = ((String)recieptMap.get("receiptemail")).trim();// 邮箱
	      String remark = sourceDyo.getString("remark");// 订单备注
	      String companyName = sourceDyo.getString("invoiceorg.ffirmname.zh_CN").trim();// 开票公司抬头
	      String invoiceContent = sourceDyo.getString("invoicecontent").trim(); // 发票内容
	      String paymentType = sourceDyo.getString("paytype").trim();// 支付方式

	      // These fixed codes are passed to the API as given. Among the values set here, only
	      // isUseBalance changes, and it depends on the payment type.
	      String submitState = "0";// 提交方式
	      // 发票类型
	      String invoiceType = sourceDyo.getString("invoicetype").trim();
	      String selectedInvoiceTitle = "5";// 发票抬头
	      String invoiceState = "2";// 开票类型
	      String isUseBalance = "0";// 是否使用余额，1代表使用 0代表不使用余额
	      // A paytype of "4" switches isUseBalance to "1"; every other paytype keeps "0".
	      if (paymentType.equals("4")) 
	        isUseBalance = "1"; 
	      String regCode = sourceDyo.getString("invoiceorg.ftaxregnum");
	      // Builds the sku JSON by hand. Two skus give
	      // [{"skuId":100,"num":2,"bNeedGift":false,"yanbao":[]},{"skuId":200,...}]. Ids are
	      // written unquoted, so each sku must be numeric text for the JSON to parse.
	      StringBuilder skuStr = new StringBuilder();
	      skuStr.append('[');
	      for (Map.Entry<String, Integer> skuEntry : qtyMap.entrySet()) {
	        skuStr.append('{'); // 商品标记{
	        skuStr.append("\"skuId\":").append(skuEntry.getKey()).append(",\"num\":")
	            .append(skuEntry.getValue()); // 商品编号,商品数量
	        skuStr.append(",\"bNeedGift\":").append(needGifts()); // 是否需要赠品
	        skuStr.append(",\"yanbao\":").append("[]"); // 延保暂时不传
	        skuStr.append("},"); // 商品标记}
	      } 
	      // Cuts the text at the last comma to drop the trailing one. With an empty qtyMap there
	      // is no comma, lastIndexOf returns -1 and substring throws
	      // StringIndexOutOfBoundsException, so at least one sku is required.
	      String tempSku = skuStr.substring(0, skuStr.lastIndexOf(","));
	      tempSku = tempSku + "]";
	      // The log records only thirdOrder, sku, invoiceState, invoiceType, submitState and
	      // isUseBalance; names, addresses and phone numbers are left out.
	      StringBuilder logString = new StringBuilder();
	      logString.append(ResManager.loadKDString("生成京东预占库存单接口参数:", "MalMakeOrderHelper_12", 
	          "scm-mal-formplugin"));
	      logString.append("\n");
	      // 1024 is only the initial capacity and does not cap the number of entries.
	      Map<String, String> params = new HashMap<>(1024);
	      params.put("thirdOrder", orderBillNo);
	      logString.append("thirdOrder").append(":").append(orderBillNo).append("\n");
	      params.put("sku", tempSku);
	      logString.append("sku").append(":").append(tempSku).append("\n");
	      params.put("name", name);
	      params.put("province", province);
	      params.put("city", city);
	      params.put("county", county);
	      params.put("town", town);
	      params.put("address", address);
	      params.put("zip", zip);
	      params.put("phone", phone);
	      params.put("mobile", mobile);
	      params.put("email", email);
	      params.put("remark", remark);
	      params.put("invoiceState", invoiceState);
	      logString.append("invoiceState").append(":").append(invoiceState).append("\n");
	      params.put("invoiceType", invoiceType);
	      logString.append("invoiceType").append(":").append(invoiceType).append("\n");
	      // The invoice recipient fields reuse the receiver's name, mobile number, address and
	      // region levels.
	      params.put("invoiceName", name);
	      params.put("invoicePhone", mobile);
	      params.put("invoiceCity", city);
	      params.put("invoiceProvice", province);
	      params.put("invoiceCounty", county);
	      params.put("invoiceAddress", address);
	      params.put("selectedInvoiceTitle", selectedInvoiceTitle);
	      params.put("companyName", companyName);
	      params.put("invoiceContent", invoiceContent);
	      params.put("paymentType", paymentType);
	      params.put("submitState", submitState);
	      logString.append("submitState").append(":").append(submitState).append("\n");
	      params.put("isUseBalance", isUseBalance);
	      logString.append("isUseBalance").append(":").append(isUseBalance).append("\n");
	      params.put("regCode", regCode);
	      params.put("regCompanyName", companyName);
	      log.info(logString.toString());
	      // The request is sent with a null second argument, and the raw response is logged in
	      // full.
	      String json = JdApiUtil.submitJdOrder(params, null);
	      log.info("调用生成京东预占库存单接口返回信息：" + json);
	      JSONObject node = JSONObject.fromObject(json);
	      // On success the id is read from result.jdOrderId as text. Otherwise the API's
	      // resultMessage is thrown under code "makeJdOrder fail", which rollBackMalOrder handles
	      // as a plain delete.
	      if (node.getBoolean("success")) {
	        jdOrderID = node.getJSONObject("result").get("jdOrderId").toString();
	        result.put("jdOrderID", jdOrderID);
	        result.put("resultJson", json);
	      } else {
	        throw new KDBizException(new ErrorCode("makeJdOrder fail", node.getString("resultMessage")),new Object[0]);
	      } 
	    } else {
	      throw new KDBizException(ResManager.loadKDString("京东地址格式不正确，请联系管理员修复。", "MalMakeOrderHelper_4",
	          "scm-mal-formplugin"));
	    } 
	    return result;
	  }

	/**
	 * The value is appended unquoted into each sku object, so it must be a bare JSON literal:
	 * "false" yields "bNeedGift":false. A subclass can override this method.
	 */
	public String needGifts() {
		return "false";
	}

	/**
	 * Sets each form row's goodprice to the show price and its taxrate from the price map, looked
	 * up by the row's goods (sku) value. Every sku on the form must be in priceMap, because the
	 * lookup result is dereferenced directly.
	 */
	public void preHandleDynamicObj4Jd(DynamicObject sourceDyo, Map<String, PriceInfo> priceMap) {
		DynamicObjectCollection entryDyoCol = (DynamicObjectCollection)sourceDyo.get("entryentity");
	    String goodsId = "";
	    for (DynamicObject entryDyo : entryDyoCol) {
	      goodsId = entryDyo.getString("goods");
	      entryDyo.set("goodprice", priceMap.get(goodsId)
	          .getShowprice());// 京东商品价格
	      entryDyo.set("taxrate", priceMap.get(goodsId)
	          .getTaxRate());// 京东商品税率
	    } 
	}
	/**
	 * 生成采商城自营单据
	 * @param sourceDyo 采商城下单界面动态对象
	 * @return Map<String,Object>
	 */
	public Map<String, Object> makeOrder4Self(DynamicObject sourceDyo) {
		boolean flag = true;
		Map<String,Object> resultMap = new HashMap<String,Object>();
		// Keyed by the goods id written as a string, because handleMappingRelation parses the key
		// set back into Long values.
		Map<String,Object> materialMappingMap = new LinkedHashMap<String, Object>();//物料映射Map
		Map<Long, BigDecimal> taxRateMap = new HashMap<>(); //税率
		DynamicObject orderDyo = BusinessDataServiceHelper.newDynamicObject("mal_order");
		List<Long> goodsList = new ArrayList<Long>();
		DynamicObjectCollection entryDyoCol = (DynamicObjectCollection)sourceDyo.get("entryentity");
		
		for (DynamicObject dyo : entryDyoCol) {
			// On the self-run form, goods holds the numeric pbd_goods id rather than a sku.
			Long goodsId = dyo.getLong("goods");
			Object materialId = dyo.get("material");
			goodsList.add(goodsId);
			materialMappingMap.put(String.valueOf(goodsId), materialId);
		}
		// 查询商品税率
		String selectFields = getSelectedFields();
		// Queries tax rates for all goods on the form at once. A goods id absent from pbd_goods
		// gets no map entry, so its order rows receive a null taxrate.
		QFilter filter = new QFilter("id", "in", goodsList);
		DynamicObjectCollection dynamicObjectCol
			 = QueryServiceHelper.query("pbd_goods", selectFields, new QFilter[]{filter});
		if (null != dynamicObjectCol && dynamicObjectCol.size()>0) {
			for (int i=0; i<dynamicObjectCol.size(); i++) {
				Long pkId = ((DynamicObject)dynamicObjectCol.get(i)).getLong("id");
				BigDecimal taxRate = ((DynamicObject)dynamicObjectCol.get(i)).getBigDecimal("taxrate");
				taxRateMap.put(pkId, taxRate);
			}
		}
		// Progress text that appears only in the error logs and in the generic KDException
		// message.
		StringBuilder logStr = new StringBuilder();
		OperationResult saveResult = null;
    	OperationResult submitResult=null;
		try{
			
			// 预处理动态对象
			preHandleDynamicObj(sourceDyo,goodsList);

			log.info("@@@@@@@@开始处理商城单头信息@@@@@@@@");
			handleOrderHeadInfo(sourceDyo, orderDyo);
			log.info("@@@@@@@@处理商城单头信息完成@@@@@@@@");
			
			log.info("@@@@@@@@开始处理商城分录信息@@@@@@@@");
			handleOrderEntryInfo(sourceDyo, orderDyo, taxRateMap);
			log.info("@@@@@@@@处理商城分录信息完成@@@@@@@@");
			Cal4DynamicObj.calByTaxAmount(orderDyo, "entryentity");
			logStr.append("The calculation of the Process Marketplace Related Price Amount field is complete---->");
			logStr.append("According to the mall order coding rules, the document code is automatically generated, and the execution is completed---->");
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			// The coding rule assigns billno during this save. The submit below uses the primary
			// keys this save reports.
			saveResult = SaveServiceHelper.saveOperate("save", "mal_order", new DynamicObject[]{orderDyo}, option);
			
			// 提交商城订单
		   	submitResult = OperationServiceHelper.executeOperate ("submit", "mal_order", 
		   			saveResult.getSuccessPkIds().toArray(new Object[0]),option);
		    // A failed submit throws "Submit Bill fail", and rollback then deletes the bill
		    // directly.
		    if(!submitResult.isSuccess()){
		       	log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Self,提交商城订单异常-->" + logStr);
				// 设置错误消息
		       	String msg=ResManager.loadKDString("提交商城订单失败,原因：", "MalMakeOrderHelper_7", 
		       			"scm-mal-formplugin");
		       	throw new KDBizException(new ErrorCode("Submit Bill fail", msg 
		       			+ (StringUtils.isEmpty(submitResult.getMessage())?"":(submitResult.getMessage()+"，")) 
		       			+ ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())),new Object[0]);
		    }
			
		   	 String bizflow = MalOrderUtil.getBizFlowParam();
		   	 // Here the audit runs only for the purchase-order value, whereas makeOrder4Jd also
		   	 // audits for the purchase-request value.
		   	 if( StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.ERP_PURORDER.getVal())){
				// 审核商城订单
				OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "mal_order",
						submitResult.getSuccessPkIds().toArray(new Object[0]),option);				
				// The code "Audit Bill fail" makes rollback unsubmit the bill before deleting it.
				if (!auditResult.isSuccess()) {
					 log.error("@@@kd.scm.mal.formplugin.util.MalMakeOrderHelper.makeOrder4Self,审核商城订单异常-->"+ logStr);
				     // 设置错误消息
					 String msg=ResManager.loadKDString("审核商城订单失败,原因：", "MalMakeOrderHelper_8", 
							 "scm-mal-formplugin");
					 throw new KDBizException(new ErrorCode("Audit Bill fail", 
							 msg + (StringUtils.isEmpty(auditResult.getMessage())?"":(auditResult.getMessage()+"，")) 
							 + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())),new Object[0]);
				}

		   	 }      
		   	 // 更新商品物料对应关系表信息
		     log.info("@@@@@@@@开始根据参数更新商品物料对应关系表信息@@@@@@@@");
		   	 // Runs after submit and audit. Keys of goods that already had a mapping row are
		   	 // removed from materialMappingMap itself, because its live key set is passed down.
		   	 updateMappingRelation(materialMappingMap);
		   	 log.info("@@@@@@@@根据参数更新商品物料对应关系表信息完成@@@@@@@@");
		   	 logStr.append(ResManager.loadKDString("根据参数更新商品物料对应关系表信息执行完成。", 
		   			 "MalMakeOrderHelper_9", "scm-mal-formplugin"));
			// 删除购物车里面的记录
			if(((Boolean)sourceDyo.get("fromcart")).booleanValue()){
				 log.info("@@@@@@@@开始删除购物车里面的记录@@@@@@@@");
				// Removes the cart rows for the goods ids on the form.
				kd.scm.mal.common.util.MalProductUtil.deleteCartProds(goodsList);
				log.info("@@@@@@@@删除购物车里面的记录完成@@@@@@@@");
			}
			logStr.append(ResManager.loadKDString("删除购物车记录成功。", 
					"MalMakeOrderHelper_10", "scm-mal-formplugin"));
		    resultMap.put("isSucess", Boolean.valueOf(flag));//设置成功状态
		    // The first success pk of the submit becomes the bill id; it must be a Long.
		    resultMap.put("billid", submitResult.getSuccessPkIds().toArray(new Long[0])[0]);// 设置商城订单id
		    resultMap.put("billno", orderDyo.getString("billno"));//设置商城订单no
		}catch (Exception e) {
			flag = false;
			// In this path the KDException text itself carries logStr and the stack trace, whereas
			// makeOrder4Jd only logs the trace.
			if(!(e instanceof KDBizException)){
				rollBackMalOrder(saveResult);
				String msg=ResManager.loadKDString("系统错误,请联系管理员。", "MalMakeOrderHelper_3", 
						"scm-mal-formplugin");
				throw new KDException(new ErrorCode("sys error", msg+logStr+"\n"+ExceptionUtil.getStackTrace(e)), new Object[0]);
			}
				// Business failures are returned in the map after the bill is undone, just as in
				// makeOrder4Jd.
				KDBizException kdBizException = (KDBizException)e;
				rollBackMalOrder(saveResult,kdBizException);
				resultMap.put("errMsg", e.getMessage());//设置错误消息
				resultMap.put("isSucess", Boolean.valueOf(flag)); //设置成功状态
		}
		return resultMap;
	}

	/**
	 * Deletes the first bill the save reported. A null result, which happens when the exception
	 * came before the save, or an empty pk list leaves nothing to delete.
	 */
	private void rollBackMalOrder(OperationResult operationResult) {
		if(operationResult!=null && operationResult.getSuccessPkIds()!=null && operationResult.getSuccessPkIds().size()>0  ){
			Long pk=operationResult.getSuccessPkIds().toArray(new Long[0])[0];
			log.info("@@@MalMakeOrderHelper.rollBackMalOrder:单据ID-->"+pk);
			QFilter pkFilter = new QFilter("id", "=",pk);
			deleteMalOrder(pk, pkFilter);
		}
	}
	
	/**
	 * Same as the single-argument overload, except that the error code decides whether the bill
	 * must be unsubmitted before it is deleted.
	 */
	private void rollBackMalOrder(OperationResult operationResult,KDBizException e) {
		if(operationResult!=null && operationResult.getSuccessPkIds()!=null && operationResult.getSuccessPkIds().size()>0  ){
			Long pk=operationResult.getSuccessPkIds().toArray(new Long[0])[0];
			log.info("@@@MalMakeOrderHelper.rollBackMalOrder:单据ID-->"+pk);
			QFilter pkFilter = new QFilter("id", "=",pk);
			// A bill that failed audit is already submitted, so it is unsubmitted first and
			// deleted only if that succeeds. If unsubmit fails, the bill stays and the failure is
			// only logged.
			if(StringUtils.equals("Audit Bill fail", e.getErrorCode().getCode())) {//提交成功审核失败则先撤销
				OperationResult opResult=OperationServiceHelper.executeOperate("unsubmit", "mal_order",new Object[]{pk},null);;
				if(null!=opResult && opResult.isSuccess()) {
					deleteMalOrder(pk, pkFilter);
				}else if(null != opResult){
					log.info("@@@MalMakeOrderHelper.rollBackMalOrder:撤销失败，异常的单据ID："+pk+"\n"
							+ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()));
				}else {
					log.info("@@@MalMakeOrderHelper.rollBackMalOrder:撤销失败，异常的单据ID："+pk+"\n");
				}
			}else {
				// Save, submit, address and external-order failures leave an unsubmitted bill,
				// which is deleted directly.
				deleteMalOrder(pk, pkFilter);
			}
		}
	}
	
	/**
	 * Runs the delete in a new transaction, so it commits separately from any transaction the
	 * caller holds. Exceptions are logged and swallowed so the original error still reaches the
	 * caller; pk is used only in the log text.
	 */
	private void deleteMalOrder(Long pk,QFilter pkFilter) {
		try(TXHandle h=TX.requiresNew()) {
			log.info("@@@MalMakeOrderHelper.rollBackMalOrder:开始执行删除");
			DeleteServiceHelper.delete("mal_order", 
					new QFilter[] {pkFilter});
			log.info("@@@MalMakeOrderHelper.rollBackMalOrder:执行删除成功");
		} catch (Exception rollback) {
			log.error("@@@MalMakeOrderHelper.rollBackMalOrder:回滚异常，异常的单据ID："+pk+"\n"
					+ExceptionUtil.getStackTrace(rollback));
		}
	}
	
	/**
	 * 更新商品物料对应关系
	 * @param materialMappingMap 商品ID与物料的对应Map
	 */
	public void updateMappingRelation(Map<String,Object> materialMappingMap){
		// keySet is a live view of the map. handleMappingRelation removes matched keys from it,
		// and each removal deletes that entry from materialMappingMap.
		Set<String> prodIdSet = materialMappingMap.keySet();
		handleMappingRelation(materialMappingMap, null, prodIdSet);
	}
	
	/**
	 * 更新商品物料对应关系
	 * @param materialMappingMap sku与物料的对应Map
	 * @param skuIdMap sku与商品ID的对应Map
	 */
	public void updateMappingRelation4Jd(Map<String, Object> materialMappingMap, Map<String, String> skuIdMap) {
		// Inverts sku→goods id into goods id→sku. For example, {"100":"9001"} becomes
		// {"9001":"100"}, so material is later looked up as
		// materialMappingMap.get(idSkuMap.get("9001")).
		Map<String, String> idSkuMap = new HashMap<>((int) (skuIdMap.size()/0.75));
		for (Map.Entry<String, String> entry : skuIdMap.entrySet()) {
			idSkuMap.put(entry.getValue(), entry.getKey());
		}
		Set<String> prodIdSet = idSkuMap.keySet();
		handleMappingRelation(materialMappingMap, idSkuMap, prodIdSet);
	}
	
	/**
	 * Updates existing pmm_prodmatmapping rows for the given goods ids with the new material, date
	 * and modifier, then creates rows for goods ids that had none. When idSkuMap is non-null, the
	 * material is found through the sku; otherwise the goods id itself is the key.
	 */
	public void handleMappingRelation(Map<String, Object> materialMappingMap, Map<String, String> idSkuMap,
			Set<String> prodIdSet) {
		// 更新商品物料对应关系表信息
		Date currDate = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		// Each id must parse as a Long, or Long.valueOf throws NumberFormatException.
		Set<Long> prodSet = new HashSet<>(prodIdSet.size());
		for (String prodId : prodIdSet) {
			prodSet.add(Long.valueOf(prodId));
		}
		QFilter filter = new QFilter("goods","in",prodSet);
		DynamicObject[] dyobjects = BusinessDataServiceHelper.load("pmm_prodmatmapping",
				"id,goods.id,material,billdate,modifytime,modifier", new QFilter[] { filter });
		for (DynamicObject dyo : dyobjects) {
			String key = dyo.getString("goods.id");
			// After a matched row is updated its key is removed. A second row for the same goods
			// is therefore left unchanged, and the ids still in prodIdSet afterwards are those
			// with no row.
			if (prodIdSet.contains(key)) {
				if (null != idSkuMap) {
					dyo.set("material", materialMappingMap.get(idSkuMap.get(key)));
				} else {
					dyo.set("material", materialMappingMap.get(key));
				}
				dyo.set("billdate", currDate);
				dyo.set("modifytime", currDate);
				dyo.set("modifier", userId);
				prodIdSet.remove(key);
			}
		}
		// Saves every loaded row, whether or not it was updated.
		SaveServiceHelper.save(dyobjects);
		if (null != prodIdSet && prodIdSet.size() > 0) {
			DynamicObject[] newDyobjects = new DynamicObject[prodIdSet.size()];
			int count = 0;
			for (String prodId : prodIdSet) {
				DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject("pmm_prodmatmapping");
				// A new row gets the goods id as text, with creator and modifier set to the
				// current user.
				newDyo.set("goods", prodId);
				if (null != idSkuMap) {
					newDyo.set("material", materialMappingMap.get(idSkuMap.get(prodId)));
				} else {
					newDyo.set("material", materialMappingMap.get(prodId));
				}
				newDyo.set("creator", userId);
				newDyo.set("modifier", userId);
				newDyo.set("billdate", currDate);
				newDyo.set("createtime", currDate);
				newDyo.set("modifytime", currDate);
				newDyobjects[count] = newDyo;
				count++;
			}
			SaveServiceHelper.save(newDyobjects);
		}
	}
	/**
	 * 处理商城订单单据头信息
	 * @param sourceDyo 采商城下单界面动态对象
	 * @param orderDyo 商城订单动态对象
	 */
	 public void handleOrderHeadInfo(DynamicObject sourceDyo, DynamicObject orderDyo){
		    log.info("@@@@@@@@开始处理商城订单单头信息@@@@@@@@");
		    //获取采商城头信息
			List<String> sourcePropertyList = new ArrayList<>();
			// Gathers the property names of both entity types so that fields sharing a name can be
			// copied directly.
			DataEntityPropertyCollection sourcePropertyCol = sourceDyo.getDataEntityType()
					.getProperties();
			for (IDataEntityProperty sourceProperty : sourcePropertyCol) {
				sourcePropertyList.add(sourceProperty.getName());
			} 
			//获取商城订单头信息
			List<String> orderPropertyList = new ArrayList<>();
			DataEntityPropertyCollection orderPropertyCol = orderDyo.getDataEntityType().getProperties();
			for (IDataEntityProperty orderProperty : orderPropertyCol) {
				orderPropertyList.add(orderProperty.getName());
			}
			// 匹配相同的字段
			for (String proKey : sourcePropertyList) {
				// Copies every head property that both types share, except entryentity. Entry rows
				// are built separately because goods and tax rate need conversion.
				if (orderPropertyList.contains(proKey) && !StringUtils.equals(proKey, "entryentity")) {
					orderDyo.set(proKey, sourceDyo.get(proKey));
				}
			}
			
			//取币别设置订单本位币
			orderDyo.set("loccurr", sourceDyo.get("curr"));
			//单据状态设为保存
			orderDyo.set("billstatus", BillStatusEnum.SAVE.getVal());
			//订单来源
			if(sourceDyo.getDataEntityType().toString().toLowerCase().equals("mal_makeorder")){
				orderDyo.set("platform", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
				orderDyo.set("invtype", "2");
				orderDyo.set("invdetail", "1");
			} else if(sourceDyo.getDataEntityType().toString().toLowerCase().equals("mal_jdmakeorder")) {
				orderDyo.set("platform", ProductSourceEnum.PRODUCTSOURCE_JD.getVal());//采购平台：京东
				orderDyo.set("invtype", sourceDyo.get("invoicetype"));//发票类型 
				orderDyo.set("malinvtype_id", sourceDyo.get("invoiceid_id"));//发票信息 
				orderDyo.set("invdetail", sourceDyo.get("invoicecontent"));//发票内容 
				orderDyo.set("paytype", sourceDyo.get("paytype"));//付款方式 
			}
			orderDyo.set("invway", "2");//发票管理方式
			orderDyo.set("taxtype", "1");
			// The local currency was just set to the transaction currency, so the exchange rate is
			// 1.00 at scale 2.
			orderDyo.set("exchrate",BigDecimal.ONE.setScale(2));
			// 设置下单时间
			Date currentDate = new Date();
			Long personId = RequestContext.get().getCurrUserId();
			orderDyo.set("billdate", currentDate);
			orderDyo.set("creator", personId);
			orderDyo.set("createtime", currentDate);
			orderDyo.set("modifier", personId);
			orderDyo.set("modifytime", currentDate);
		    log.info("@@@@@@@@处理商城订单单头信息完成@@@@@@@@");
	   }
	 

	
	 /**
	 * 处理商城订单分录信息
	 * @param sourceDyo 采商城下单界面动态对象
	 * @param orderDyo 商城订单动态对象
	 * @param priceMap 采商城价格信息
	 * @param skuIdMap skuId标识集合
	 */
	 public void handleOrderEntryInfo4Jd(DynamicObject sourceDyo, DynamicObject orderDyo, Map<String, PriceInfo> priceMap, Map<String, String> skuIdMap){
		    log.info("@@@@@@@@开始处理商城订单分录信息@@@@@@@@");
		    //获取商城订单分录
			DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) orderDyo.get("entryentity");
			//获取采商城分录信息
			EntryProp sourceEntryProp = (EntryProp)sourceDyo.getDataEntityType().getProperties().get("entryentity");
			List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());	
			// Removing id stops source row ids from being copied onto the new order rows.
			sourceEntryProList.remove("id");
			//获取商城下单分录信息
			EntryProp orderEntryProp = (EntryProp)orderDyo.getDataEntityType().getProperties().get("entryentity");
			List<String>  orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());	
			
			DynamicObjectCollection dyoCol = ((DynamicObject) sourceDyo).getDynamicObjectCollection("entryentity");
			// Adds one order row per form row, in the same order.
			for (DynamicObject dyo : dyoCol) {
			      DynamicObject entryDyo = entryDyoCol.addNew();
			      for (String proKey : sourceEntryProList) {
			        if (orderEntryProList.contains(proKey)) {
			          String goodsId = dyo.getString("goods");
			          if (proKey.equals("goods")) {
			            // On this form, goods holds the sku; it is replaced by the local goods id.
			            // A sku missing from skuIdMap leaves goods null.
			            entryDyo.set("goods", skuIdMap.get(goodsId));// 将京东sku转换为商品ID
			          } else if (proKey.equals("taxrate")) {
			            // The tax rate comes from the price fetched for the sku, not from the form
			            // row.
			            entryDyo.set("taxrate", priceMap.get(goodsId)
			                .getTaxRate());// 京东商品税率
			          } else {
			            entryDyo.set(proKey, dyo.get(proKey));
			          } 
			          // These defaults are written inside the matching branch. A row with no
			          // properties in common gets none of them.
			          entryDyo.set("dctrate", BigDecimal.ZERO.setScale(2));
			          // 折扣额
			          entryDyo.set("dctamount", BigDecimal.ZERO);
			          entryDyo.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
			          // 新增标识
			          entryDyo.set("addvalue", "2");
			        } 
			      } 
			    } 
			    // Sets back the same collection the new rows were added to.
			    orderDyo.set("entryentity", entryDyoCol);
			    log.info("@@@@@@@@处理商城订单分录信息完成@@@@@@@@");

	 }
	 
	/**
	 * 处理商城订单分录信息
	 * @param sourceDyo 采商城下单界面动态对象
	 * @param orderDyo 商城订单动态对象
	 * @param taxRateMap 商品税率map
	 */
	 public void handleOrderEntryInfo(DynamicObject sourceDyo,DynamicObject orderDyo,
			 Map<Long, BigDecimal> taxRateMap){
		    log.info("@@@@@@@@开始处理商城订单分录信息@@@@@@@@");
		    //获取商城订单分录
			DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) orderDyo.get("entryentity");
			//获取采商城分录信息
			EntryProp sourceEntryProp = (EntryProp)sourceDyo.getDataEntityType().getProperties().get("entryentity");
			List<String> sourceEntryProList = DynamicObjectUtil.getEntryentityProperties(sourceEntryProp.getItemType());	
			// Removing id stops source row ids from being copied onto the new order rows.
			sourceEntryProList.remove("id");
			//获取商城下单分录信息
			EntryProp orderEntryProp = (EntryProp)orderDyo.getDataEntityType().getProperties().get("entryentity");
			List<String>  orderEntryProList = DynamicObjectUtil.getEntryentityProperties(orderEntryProp.getItemType());	
			
			DynamicObjectCollection dyoCol = ((DynamicObject)sourceDyo).getDynamicObjectCollection("entryentity");
			for (DynamicObject dyo : dyoCol) {
				// Adds one order row per form row, in the same order.
				DynamicObject entryDyo = entryDyoCol.addNew();
				for (String proKey : sourceEntryProList) {
					if (orderEntryProList.contains(proKey)) {
						Long goodsId = dyo.getLong("goods");
						if (proKey.equals("taxrate")) { // 税率
							// Rate from the pbd_goods query, keyed by the Long goods id. Goods
							// that were not found get null.
							entryDyo.set("taxrate", taxRateMap.get(goodsId));
						} else {
							entryDyo.set(proKey, dyo.get(proKey));
						}
						// These defaults are written inside the matching branch. A row with no
						// properties in common gets none of them.
						entryDyo.set("dctrate", BigDecimal.ZERO.setScale(2));
						// 折扣额
						entryDyo.set("dctamount", BigDecimal.ZERO);
						entryDyo.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());
						// 新增标识
						entryDyo.set("addvalue", "2");
					}
				}
			}	
			orderDyo.set("entryentity", entryDyoCol);
			log.info("@@@@@@@@处理商城订单分录信息完成@@@@@@@@");
	 }
	 
	/**
	 * 获取商品查询字段
	 * @return 商品查询字段
	 */
	private String getSelectedFields(){		
		// Of these fields, makeOrder4Self reads only id and taxrate from the query results.
		return "id,taxrate,price,taxprice,shopprice";
	}
}
