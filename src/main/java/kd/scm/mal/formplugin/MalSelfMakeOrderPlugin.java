/*
 * Plugin for the make-order page for self-operated mall goods, built on the shared make-order
 * core. Freight and related fees are recomputed through handleFee after new data, a quantity
 * change, a row delete and an address change; only the address change forces the cache. The page
 * cache key "prodId" holds the current goods ids as a comma-joined string. afterDeleteRow rewrites
 * it and makeOrder reads it back. makeOrder checks the license, shelf and supplier state, and sell
 * area in that order, stopping at the first failure. Then it creates the mall order, opens it, and
 * reports success to the parent form.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.formplugin.util.MalMakeOrderHelper;
import kd.scm.mal.common.util.MalProductUtil;

public class MalSelfMakeOrderPlugin extends MalMakeOrderCorePlugin {
    private static Log log = LogFactory.getLog(MalSelfMakeOrderPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Fees are computed once the base class has filled the new data, so the entry rows and
        // address are already present.
        handleFee(false);

    }

    /**
     * 重写数量编辑后刷新运费的逻辑
     *
     * @param rowIndex 商品行号
     * @param newVal   商品数量
     * @param price    价格
     */
    @Override
    protected void handleQtyChanged(int rowIndex, BigDecimal newVal, BigDecimal price) {
        // The base class updates the row first, so the fee calculation below sees the new
        // quantity.
        super.handleQtyChanged(rowIndex, newVal, price);
        handleFee(false);

    }

    /**
     * Fees are only computed when the order has a non-blank address id, because the helper needs
     * it to work out freight. The flag is passed straight to the helper, and only
     * handleFeeByAddressChanged passes true. The view is refreshed in every case, so entry changes
     * made by the base handlers still show when no address is set.
     */
    protected void handleFee(boolean isForceCahce) {
        String addressId = (String) getModel().getValue("addressid");

        if (StringUtils.isNotBlank(addressId)) {
            // 计算运费等相关
            MalFeeHandleHelper.calDynamicObjectFee(getModel().getDataEntity(true), addressId, isForceCahce);
        }

        getView().updateView();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("entryentity");

        // A goods id list is gathered from the remaining rows, so the cache reflects the entry
        // after the delete.
        List<String> prodList =  MalProductUtil.getListByProperty(dyoCol, "goods");
        // List.toString yields "[a, b]" and the substring strips the brackets. For example, ids 11
        // and 12 become "11, 12", and an empty entry becomes an empty string.
        String prodIdStr = prodList.toString();
        // 重新刷新商品缓存
        this.getPageCache().put("prodId", prodIdStr.substring(1, prodIdStr.length() - 1));

        handleFee(false);
    }

    @Override
    protected void handleFeeByAddressChanged() {

        // The base class reacts to the new address first; the recalculation then forces the fee
        // cache.
        super.handleFeeByAddressChanged();
        // 计算运费等相关
        handleFee(true);
    }

    /**
     * 获取根据商品ID物料组的映射关系Map
     * @param prodIdList 商品ID列表
     * @return
     */
    @Override
    protected Map<String, Map<Long, Long>> getProdMatMappingMap(List<Long> prodIdList){

        // All mapping queries read these four columns, though not every column is used by each
        // loop.
        String selectedFields = "goods.id,material.id,category.id,purchasetype.id";
        // 结果MAP
        Map<String, Map<Long, Long>> resultMap = new HashMap<>(2);

        // 根据商品 获取物料组
        Map<Long, Long> prodMatIdMap = new HashMap<>();

        // 根据采购类型获取物料组
        Map<Long, Long> purTypeMatIdMap = new HashMap<>();

        //根据商品类别获取物料组
        Map<Long, Long> catMatIdMap = new HashMap<>();

        // 根据商品ID获取商品类别
        Map<Long, Long> prodCatIdMap = new HashMap<>();

        List<Long> catIdList = new ArrayList<>();

        //根据商品ID获取物料组
        QFilter prodfilters = new QFilter("goods", "in", prodIdList);
        DynamicObjectCollection prodDyoCol = QueryServiceHelper.query("pmm_prodmatmapping", selectedFields, new QFilter[]{prodfilters});

        if (null != prodDyoCol && prodDyoCol.size() > 0) {

            for (DynamicObject dyo : prodDyoCol) {

                Long goodsId = dyo.getLong("goods.id");
                Long purchaseTypeId = dyo.getLong("purchasetype.id");
                Long materialId = dyo.getLong("material.id");
                prodMatIdMap.put(goodsId, materialId);
                //根据采购类型获取物料组
                purTypeMatIdMap.put(purchaseTypeId, materialId);
            }
        }
        QFilter filters = new QFilter("id", "in", prodIdList);

        //根据商品ID获取商品类别
        DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("pbd_goods", "id,category.id", new QFilter[]{filters});

        if (null != goodsDyoCol && goodsDyoCol.size() > 0) {

            for (DynamicObject goodsDyo : goodsDyoCol) {

                Long catId = goodsDyo.getLong("category.id");
                prodCatIdMap.put(goodsDyo.getLong("id"), catId);
                // Category ids are collected in goods order without de-duplication and feed the
                // third query's filter.
                catIdList.add(catId);

            }
        }

        QFilter mappingfilters = new QFilter("category", "in", catIdList);

        //根据商品类别获取物料组
        DynamicObjectCollection catDyoCol = QueryServiceHelper.query("pmm_prodmatmapping", selectedFields, new QFilter[]{mappingfilters});

        if (null != catDyoCol && catDyoCol.size() > 0) {

            for (DynamicObject dyo : catDyoCol) {

                Long categoryId = dyo.getLong("category.id");
                Long materialId = dyo.getLong("material.id");
                catMatIdMap.put(categoryId, materialId);

            }
        }

        // Callers read the maps by these four string keys, so renaming a key breaks the lookup on
        // their side.
        resultMap.put("prodMat", prodMatIdMap);

        resultMap.put("prodCat", prodCatIdMap);

        resultMap.put("catMat", catMatIdMap);

        resultMap.put("prodPurType", purTypeMatIdMap);

        return resultMap;
    }

    /**
     * 获取默认组织机构数据
     * @param orgId 组织机构ID
     * @return
     */
    @Deprecated
    private DynamicObject getDefaultOrgDynamicObject(Long orgId) {

        String enterpriseId = RequestContext.getOrCreate().getTenantId();
        Map<String, Map<String, Object>> filterMap = new HashMap<>(3);
        Map<String, Object> enterPriseIdMap = new HashMap<>(1);
        Map<String, Object> platformMap = new HashMap<>(1);
        Map<String, Object> orgIdMap = new HashMap<>(1);
        enterPriseIdMap.put("=", enterpriseId);
        filterMap.put("tenantid", enterPriseIdMap);
        platformMap.put("=", "1");
        filterMap.put("platform", platformMap);
        orgIdMap.put("=", orgId);
        filterMap.put("entryentity.companyorg", orgIdMap);
        String selectFields = "entryentity.purorg.id,entryentity.rcvorg.id";
        DynamicObject dynamicObject = ORMUtil.queryDynamicObjectByUnique(
                "pmm_ecadmit", selectFields, filterMap);

        return dynamicObject;
    }

    @Override
    protected BigDecimal calTotalAmount() {

        BigDecimal totalAmount = BigDecimal.ZERO;
        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dyo : dyoCol) {
            totalAmount = totalAmount.add(CommonUtil.getBigDecimalPro(dyo.get("goodamount")));
        }

        return totalAmount;
    }

    @Override
    public String checkNotNull() {

        super.checkNotNull();

        StringBuilder sb = new StringBuilder();
        if (null == getModel().getValue("delidate")) {

            sb.append(ResManager.loadKDString("需求日期,", "MalSelfMakeOrderPlugin_0", "scm-mal-formplugin", new Object[0]));
        }

        return sb.toString();
    }

    @Override
    protected void showDetailPage(String productId){

        FormShowParameter showParameter = new FormShowParameter();
        //设置要打开的表单
        showParameter.setFormId("mal_productdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 通过BusinessDataServiceHelper获取商品FORM的动态对象
        DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId, "pbd_goods");

        Map<String,Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productDyn",SerializationUtils.toJsonString(productDyn));

        showParameter.setCustomParams(detailParamMap);
        getView().showForm(showParameter);
    }

    @Override
    public void makeOrder(){

        IFormView view = this.getView();

        Map<String, Object> featureMap = FeatureCheckUtil.checkMalFeature();

        // The license check is only applied when the feature map and both keys are present;
        // otherwise ordering continues.
        if (null != featureMap && null != featureMap.get("hasLicense") && null != featureMap.get("licenseMsg")) {
            // 判断是否有产品线权限
            if (!(boolean) featureMap.get("hasLicense")) {

                view.showMessage(String.valueOf(featureMap.get("licenseMsg")));

                return;
            }
        }

        // The cached goods ids are split on commas to check which goods are off shelf or have a
        // frozen supplier. Any goods numbers returned block the order.
        List<String> prodIdList = Arrays.asList(this.getPageCache().get("prodId").split(","));
        List<String> prodNumberList = MalProductUtil.checkProdMalStates(prodIdList);
        if (null != prodNumberList && prodNumberList.size() > 0) {

            view.showMessage(ResManager.loadKDString("选择的商品部分已下架或供应商已被冻结，请联系商家或管理员。"
                    , "MalSelfMakeOrderPlugin_1", "scm-mal-formplugin", new Object[0])
                    , ResManager.loadKDString("商品编码：", "MalSelfMakeOrderPlugin_2", "scm-mal-formplugin", new Object[0])
                            + "\n" + MalProductUtil.formatProdNumber(prodNumberList), MessageTypes.Default);
            return;
        }

        // 判断商品的可售区域
        DynamicObject sourceDyo = this.getModel().getDataEntity(true);
        String addressId = (String) this.getModel().getValue("addressid");
        // Goods are grouped by supplier so the sell-area check can run against the order address.
        // Any goods it returns are listed in the message.
        Map<String, List<String>> supGoodsMap = MalFeeHandleHelper.getSupGoodsGroupMap(sourceDyo);
        List<String> goodsList = new ArrayList<>(MalFeeHandleHelper.checkGoodsSellArea(addressId, supGoodsMap));
        if (null != goodsList && goodsList.size() > 0) {

            view.showMessage(ResManager.loadKDString("选择的部分商品在当前区域不可售，请联系商家或管理员。"
                    , "MalSelfMakeOrderPlugin_3", "scm-mal-formplugin", new Object[0])
                    , ResManager.loadKDString("商品编码：", "MalSelfMakeOrderPlugin_2", "scm-mal-formplugin", new Object[0])
                            + "\n" + MalProductUtil.formatProdNumber(goodsList), MessageTypes.Default);
            return;
        }

        MalMakeOrderHelper makeOrderHelper = new MalMakeOrderHelper();

        // 根据类型（自营、协同） 及商城订单主表动态对象Map
        Map<String, Object> resultMsg = makeOrderHelper.makeOrder(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal(), sourceDyo);

        boolean flag = (boolean) resultMsg.get("isSucess");
        if (flag) {

            Long malOrderBillPk = (Long) resultMsg.get("billid");

            // A success without a bill id does nothing further: no order form opens and this page
            // stays open.
            if (null != malOrderBillPk) {
                // Attachments are linked to the new bill before its form is shown.
                createAttachment(malOrderBillPk);
                BillShowParameter billShowParameter;
                boolean isCloseMakeOrder = true;
                // When this page is a separate window, the order opens as a modal with an
                // "afterSubmit" close callback, and this page stays open. Otherwise the order
                // opens with this page's own show type and this page closes.
                if (MainPageUtils.getShowType(getView().getFormShowParameter()) == ShowType.NewWindow){
                    billShowParameter = BillFormUtil.assembleShowBillFormParam("mal_order",
                            ShowType.Modal, OperationStatus.EDIT, malOrderBillPk, null,
                            new CloseCallBack(this,"afterSubmit"));
                    isCloseMakeOrder = false;
                } else {
                    billShowParameter = BillFormUtil.assembleShowBillFormParam("mal_order",
                            MainPageUtils.getShowType(getView().getFormShowParameter()), OperationStatus.EDIT, malOrderBillPk,
                            null, null);
                }
                getView().showForm(billShowParameter);

                // The parent form receives sucessMakeOrder=true before this page may close, so it
                // can refresh after a successful order.
                Map<String,Object> returnData = new HashMap<>();
                returnData.put("sucessMakeOrder",Boolean.TRUE);
                getView().returnDataToParent(returnData);
                if (isCloseMakeOrder) {
                    getView().close();

                }
            }
        } else {

            // Failure messages are only shown when errMsg is a non-blank String; any other failure
            // is silent.
            if (resultMsg.get("errMsg") instanceof String && StringUtils.isNotBlank(resultMsg.get("errMsg"))) {
                view.showMessage(ResManager.loadKDString("下单失败。","MalSelfMakeOrderPlugin_4",
                        "scm-mal-formplugin",new Object[0]), String.valueOf(resultMsg.get("errMsg")), MessageTypes.Default);
            }
        }
    }

    /**
     * 公共弹出提示框
     * @param msg 标题
     * @param detail 内容
     * @param type 类型
     * @param callBack 回调类
     */
    private void showMessage(String msg, String detail, MessageTypes type, ConfirmCallBackListener callBack) {
        Map<String, Object> param = new HashMap<>();
        if (callBack != null) {
            param.put("id", callBack.getCallBackId());
            IPageCache cache = getView().getService(IPageCache.class);
            cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
        }
        param.put("msg", msg);
        param.put("detail", detail);
        param.put("messageType", type == null ? MessageTypes.Default : Integer.valueOf(type.getValue()));
        IClientViewProxy proxy =
                getView().getService(IClientViewProxy.class);
        proxy.addAction("showMessage", param);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event){
        // Opens the detail page of the goods on the current entry row, using the same form and
        // parameters as showDetailPage.
        FormShowParameter showParameter = new FormShowParameter();
        //设置要打开的表单
        showParameter.setFormId("mal_productdetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        IEntryOperate entryOperate = this.getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex("entryentity");
        // The row's goods value is read as a string id and then loaded in full from the goods
        // entity.
        String goodsId = entryOperate.getEntryRowEntity("entryentity", currentIndex).getString("goods");
        // 通过BusinessDataServiceHelper获取商品FORM的动态对象
        DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(goodsId, "pbd_goods");

        Map<String,Object> detailParamMap = new HashMap<>();
        detailParamMap.put("productDyn",SerializationUtils.toJsonString(productDyn));
        showParameter.setCustomParams(detailParamMap);
        getView().showForm(showParameter);
    }

}
