/*
 * Drives a card-entry page that shows one purchase package. afterCreateNewData reads the package's
 * entries using the "pacageid" custom parameter, builds goods objects through
 * MalGoods.batchInstance and passes them to loadGoodsData. loadGoodsData puts the primary item
 * into header fields and every other item into the paged "entryentity" rows. Quantity and amount
 * totals are rebuilt from those fields whenever a row's "isselect" changes. After a successful
 * "addcar" or "toorder" operation, the header item plus all selected rows go to the shopping cart
 * service or, as JSON, to the "mal_placeorder" form; several methods read the "orgid" custom
 * parameter, so the page must be opened with it.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * 加入该购采包页面。
 */
public class MalPurchasePackageDetail extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Rows per card-entry page. The paging in click and the initial next-button visibility test in
     * loadGoodsData both depend on it.
     */
    private static final int PAGEROWS = 4;//每页显示4条

    /**
     * Operation key that, once the operation succeeds, makes afterDoOperation call toOrder.
     */
    private static final String OP_TO_ORDER = "toorder";

    /**
     * Registers this plugin for the two paging image buttons and for hyperlink clicks on the card
     * entry, which hyperLinkClick then narrows to the name field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("prepage", "nextpage");


        CardEntry grid = this.getView().getControl("entryentity");
        grid.addHyperClickListener(this);

    }

    /**
     * Moves the card entry one page per click, using 1-based page indexes. updateView is needed so
     * the changed page index shows on screen.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Image) {//其他点击列表行出现伪超链接样式按钮时
            Image button = (Image) evt.getSource();//获取点击的按钮
            String clickKey = button.getKey();//获取按钮key
            //获取分录当前页索引
            CardEntry billList = (CardEntry) this.getControl("entryentity");
            Integer currentPageIndex = billList.getEntryState().getCurrentPageIndex();
            if (clickKey.equals("prepage")) {//判断哪个按钮触发

                this.getView().setVisible(true, "next_flex");
                // The index here is the one before the move, so 2 means the target is the first
                // page, where no previous button is needed.
                if (currentPageIndex == 2) {
                    this.getView().setVisible(false, "pre_flex");
                }
                billList.getEntryState().setCurrentPageIndex(currentPageIndex - 1);
                this.getView().updateView("entryentity");
            }

            if (clickKey.equals("nextpage")) {
                // The count comes from the model, so it covers the rows on all pages, not only the
                // visible page.
                DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                int count = entrys.size();

                billList.getEntryState().setCurrentPageIndex(currentPageIndex + 1);
                // Compared with the index before the increment. With 9 rows, taotalpage is (9 - 1)
                // / 4 = 2, so moving from page 2 to page 3 hides the next button.
                int taotalpage = (count - 1) / PAGEROWS;
                if (currentPageIndex >= taotalpage) {
                    this.getView().setVisible(false, "next_flex");
                }
                this.getView().setVisible(true, "pre_flex");
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * Without a "pacageid" custom parameter the page stays empty. Otherwise "addressid" and
     * "orgid" must also be present, because toString is called on them directly and orgid is
     * parsed as a long.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter paras = this.getView().getFormShowParameter();
        Map customParams = paras.getCustomParams();
        if (customParams == null || customParams.get("pacageid") == null) {
            return;
        } else {

            String pacageid = customParams.get("pacageid").toString();
            String addressid = customParams.get("addressid").toString();
            String orgid = customParams.get("orgid").toString();
            QFilter fiter = new QFilter("id", "=", Long.parseLong(pacageid));
            // The query flattens package entries, so col holds one row per package entry, each
            // also carrying the header id and name.
            DynamicObjectCollection col = QueryServiceHelper.query("pmm_packageselection", "id,name,entryentity.id,entryentity.source,entryentity.isprimary,entryentity.goods.id,entryentity.qty,entryentity.goodssupplier", new QFilter[]{fiter});
            List<MalMatGoodsInitParam> list = new ArrayList<MalMatGoodsInitParam>(col.size());
            // Keyed by goods id, so two entries with the same goods keep only the later one.
            // loadGoodsData walks these entries in HashMap order.
            Map<Long, DynamicObject> pakageMap = new HashMap<>(col.size());
            for (DynamicObject info : col) {
                pakageMap.put(info.getLong("entryentity.goods.id"), info);
                MalMatGoodsInitParam param = new MalMatGoodsInitParam();
                //构造创建商品对象list
                param.setGoodsId(info.getLong("entryentity.goods.id"));


                // Entries sourced from the product management entity get platform "1". Other
                // entries map their goods supplier string through EcPlatformEnum.
                if ("pmm_prodmanage".equals(info.getString("entryentity.source"))) {
                    param.setPlatform("1");

                } else {

                    String goodssupplier = info.getString("entryentity.goodssupplier");
                    String value = EcPlatformEnum.getEnumValue(goodssupplier);
                    param.setPlatform(value);
                }
                param.setAddressId(addressid);
                param.setOrgId(Long.parseLong(orgid));

                param.setQty(info.getBigDecimal("entryentity.qty"));

                list.add(param);
            }
            //根据商品条件，读取具体行商品信息
            Map<Long, MalGoods> malgoodsMap = MalGoods.batchInstance(list, true, false);
            loadGoodsData(malgoodsMap, pakageMap);
        }
    }

    /**
     * Rebuilds the entry rows from scratch and recomputes both totals. The primary entry fills the
     * header fields and always counts toward the totals. Other entries become rows, and only those
     * passing all three checks are preselected and counted. Requires "orgid" in the custom
     * parameters.
     */
    private void loadGoodsData(Map<Long, MalGoods> malgoodsMap, Map<Long, DynamicObject> pakageMap) {
        //  装载商品信息到页面显示


        //设置分录分页显示
        CardEntry billList = (CardEntry) this.getControl("entryentity");
        billList.setPageRow(PAGEROWS);

        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Cleared first so that loading again does not append a second copy of the rows.
        entrys.clear();

        int totoalqty = 0;
        BigDecimal sumAmount = BigDecimal.ZERO;
        //隐藏掉上一页按钮
        this.getView().setVisible(false, "pre_flex");
        // The primary item is not an entry row, so up to PAGEROWS + 1 package items fit on a
        // single page and need no next button.
        if (pakageMap.size() <= PAGEROWS + 1) {
            this.getView().setVisible(false, "next_flex");
        }


        int i = 0;
        //根据规则的商品数逐条赋值
        FormShowParameter paras = this.getView().getFormShowParameter();
        Map customParams = paras.getCustomParams();
        String orgid = customParams.get("orgid").toString();

        // Walks the package entries, not the built goods. An entry whose goods could not be built
        // is skipped entirely, neither shown nor counted.
        for (Map.Entry<Long, DynamicObject> row : pakageMap.entrySet()) {
            MalGoods goods = malgoodsMap.get(row.getKey());
            if (goods == null) {

                continue;
            }
            DynamicObject pakageentry = row.getValue();

            // "0" means saleable and "1" means one of the checks below failed. When several checks
            // fail, the later text overwrites the earlier, so out-of-stock wins over not-saleable,
            // which wins over off-shelf.
            String issale = "0";
            String noinventorytext = "";
            //校验是否可售
            if (!goods.validateMallStatus()) {

                noinventorytext = ResManager.loadKDString("已下架", "MalPurchasePackageDetail_5", "scm-mal-formplugin");
                issale = "1";


            }

            if (!goods.validateOrgSaleable(Long.parseLong(orgid))) {

                noinventorytext = ResManager.loadKDString("不可售", "MalPurchasePackageDetail_6", "scm-mal-formplugin");
                issale = "1";


            }

            //校验是否有货
            if (!goods.validateStock(pakageentry.getBigDecimal("entryentity.qty"))) {
                noinventorytext = ResManager.loadKDString("无货", "MalPurchasePackageDetail_7", "scm-mal-formplugin");
                issale = "1";

            }


            // The primary goods only fills header fields and is counted in the totals whatever its
            // saleability checks returned.
            if (pakageentry.getBoolean("entryentity.isprimary")) {

                this.getModel().setValue("maingoodsid", goods.getId());

                this.getModel().setValue("maingoodssku", goods.getNumber());
                this.getModel().setValue("mainpicture", goods.getThumbnail());
                this.getModel().setValue("maingoods_name", goods.getName());

                this.getModel().setValue("maingoods_price", goods.getTaxPrice());
                this.getModel().setValue("main_source", goods.getPlatform());
                this.getModel().setValue("mainsupplier", goods.getSupplierId());

                // Quantity is stored as an integer string. propertyChanged reads it back with
                // getInt, and afterDoOperation parses it into a BigDecimal.
                this.getModel().setValue("maingoods_qty", Integer.toString(pakageentry.getBigDecimal("entryentity.qty").intValue()));
                totoalqty += pakageentry.getBigDecimal("entryentity.qty").intValue();
                // Quantity is rounded half-up to a whole number before multiplying, and each line
                // is rounded to 4 decimals. Price 12.5 with qty 2.5 adds 12.5 × 3 = 37.5000 to the
                // amount, while totoalqty adds intValue 2.
                sumAmount = sumAmount.add(goods.getTaxPrice().multiply(pakageentry.getBigDecimal("entryentity.qty").setScale(0, RoundingMode.HALF_UP)).setScale(4, RoundingMode.HALF_UP));
            } else {
                //设置某一行数据 到dyn里面
                DynamicObject entry = entrys.addNew();

                entry.set("goodsid", goods.getId());
                entry.set("goods_sku", goods.getNumber());

                entry.set("goods_issale", issale);
                entry.set("goods_img", goods.getThumbnail());


                entry.set("goods_name", goods.getName());
                entry.set("goods_price", goods.getTaxPrice());
                entry.set("goods_qty", pakageentry.getBigDecimal("entryentity.qty").intValue());
                entry.set("goods_source", goods.getPlatform());
                entry.set("noinventorytext", noinventorytext);
                entry.set("goods_supplier", goods.getSupplierId());
                // Only saleable rows start selected and count toward the totals. Unsaleable rows
                // are still shown, with noinventorytext, but stay unselected.
                if (issale.equals("0")) {
                    entry.set("isselect", true);
                    totoalqty += pakageentry.getBigDecimal("entryentity.qty").intValue();
                    sumAmount = sumAmount.add(goods.getTaxPrice().multiply(pakageentry.getBigDecimal("entryentity.qty").setScale(0, RoundingMode.HALF_UP)).setScale(4, RoundingMode.HALF_UP));
                }
            }

            i++;
        }


        // Total quantity lives in a label, not a model field, so propertyChanged must set the
        // label again after each change.
        Label totoalqtylabel = this.getView().getControl("totalqty");
        totoalqtylabel.setText(Integer.toString(totoalqty));

        this.getModel().setValue("sumamount", sumAmount);
    }

    //如果勾选或取消勾选，更新商品行总价格和数量
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Recomputes totals from scratch: it starts with header price × header quantity, then adds
        // goods_price × goods_qty for each selected row. Unlike loadGoodsData, nothing is rounded
        // to 4 decimals. For example, header 10 × 2 plus one selected row at 3.333 × 3 gives
        // 29.999.
        if (StringUtils.equals("isselect", e.getProperty().getName())) {

            DynamicObject info = this.getModel().getDataEntity(true);
            DynamicObjectCollection col = info.getDynamicObjectCollection("entryentity");

            int totoalqty = 0;
            BigDecimal sumAmount = BigDecimal.ZERO;
            int qty = info.getInt("maingoods_qty");
            BigDecimal price = info.getBigDecimal("maingoods_price");
            sumAmount = price.multiply(BigDecimal.valueOf(qty));
            totoalqty = qty;

            //累计已勾选行的数量和金额
            for (DynamicObject entry : col) {
                if (!entry.getBoolean("isselect")) {
                    continue;
                }
                totoalqty += entry.getInt("goods_qty");
                sumAmount = sumAmount.add(entry.getBigDecimal("goods_price").multiply(BigDecimal.valueOf(entry.getInt("goods_qty"))));

            }
            Label totoalqtylabel = this.getView().getControl("totalqty");
            totoalqtylabel.setText(Integer.toString(totoalqty));

            this.getModel().setValue("sumamount", sumAmount);
        }
    }

    /**
     * Acts only when the operation result exists and succeeded. "toorder" hands off to toOrder,
     * while "addcar" builds cart parameters from the header item and then from each selected row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && OP_TO_ORDER.equals(afterDoOperationEventArgs.getOperateKey())) {

            toOrder();

        } else if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && "addcar".equals(afterDoOperationEventArgs.getOperateKey()))
        { //加入购物车


            DynamicObjectCollection col = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            IDataModel model = this.getModel();


            //方法入参
            List<MalAddCartParam> malAddCartParams = new ArrayList<MalAddCartParam>();

            MalAddCartParam malAddCartParam = new MalAddCartParam();
            // Header values are read with toString and then parsed, so the header fields must have
            // been filled by loadGoodsData, meaning the package needs a primary entry.
            malAddCartParam.setGoodsId(Long.parseLong (model.getValue("maingoodsid").toString()));
            malAddCartParam.setGoodsNumber(model.getValue("maingoodssku").toString());

            malAddCartParam.setPlatform(model.getValue("main_source").toString());

            malAddCartParam.setQty(new BigDecimal(model.getValue("maingoods_qty").toString()));
            malAddCartParams.add(malAddCartParam);


            for (DynamicObject entry : col) {
                if (!entry.getBoolean("isselect")) {
                    continue;
                }
                malAddCartParam = new MalAddCartParam();
                //构造加入购物车信息
                malAddCartParam.setGoodsId(Long.parseLong(entry.getString("goodsid")));
                malAddCartParam.setGoodsNumber(entry.getString("goods_sku"));
                malAddCartParam.setPlatform(entry.getString("goods_source"));
                malAddCartParam.setQty(BigDecimal.valueOf(entry.getInt("goods_qty")));
                malAddCartParams.add(malAddCartParam);

            }
            if (malAddCartParams.size() == 0) {
                String msg = ResManager.loadKDString("没有可以加入购物车的商品，请选择商品后再加入购物车。", "MalPurchasePackageDetail_3",
                        "scm-mal-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            // A business exception from the cart service is shown as a tip and returns before the
            // success message and the parent refresh.
            try {
                MalShopCartService shopCartService = MalBusinessFactory.serviceOf(MalShopCartService.class);
                shopCartService.batchAddToCart(malAddCartParams);
            } catch (KDBizException kdexp) {
                this.getView().showTipNotification(kdexp.getMessage());
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("加入购物车成功。", "MalPurchasePackageDetail_4",
                    "scm-mal-formplugin"));

            // After a successful add, refreshes the cart count on the parent, runs the parent's
            // "updateview" operation and pushes the parent's pending actions to the client with
            // sendFormAction.
            this.setCartNum();
            this.getView().getParentView().invokeOperation("updateview");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Reads the current cart count through MalProductUtil and writes it into the parent's "cartno"
     * label. A parent without that label is left unchanged.
     */
    private void setCartNum() {
        // 获取父页面的购物车数量标签
        Label cartNo = this.getView().getParentView().getControl("cartno");
        int cartNumber = MalProductUtil.getCartNumber();
        if (cartNo != null) {
            cartNo.setText(String.valueOf(cartNumber));
        }
    }

    /**
     * Builds the place-order payload: department org from "orgid", the header item first, then
     * each selected row. The payload goes to a modal "mal_placeorder" form as one JSON string. The
     * supplier set removes duplicates by supplier id string, so several items from one supplier
     * count once.
     */
    private void toOrder() {
        Set<String> supplier=new HashSet<String>();

        FormShowParameter paras = this.getView().getFormShowParameter();
        Map customParams = paras.getCustomParams();
        String orgid = customParams.get("orgid").toString();


        //需要下单
        DynamicObjectCollection col = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");


        Map<String, Object> malToPlaceOrderParam = new HashMap<>();
        List<Map<String, Object>> malToPlaceOrderItems = new ArrayList<Map<String, Object>>();

        malToPlaceOrderParam.put("dptOrgId", Long.parseLong(orgid));

        Map<String, Object> malToPlaceOrderItem = new HashMap<>();

        IDataModel model = this.getModel();
        malToPlaceOrderItem.put("goodsId", model.getValue("maingoodsid"));
        malToPlaceOrderItem.put("goodsNumber", model.getValue("maingoodssku"));
        malToPlaceOrderItem.put("platform", model.getValue("main_source"));

        // The header qty is passed as the stored string value, while row items carry goods_qty as
        // read from the entry.
        malToPlaceOrderItem.put("qty", model.getValue("maingoods_qty"));

        if (model.getValue("mainsupplier") != null) {
            supplier.add(model.getValue("mainsupplier").toString());
        }

        malToPlaceOrderItems.add(malToPlaceOrderItem);
        for (DynamicObject entry : col) {
            if (!entry.getBoolean("isselect")) {
                continue;
            }
            malToPlaceOrderItem = new HashMap<>();
            //构造提交订单信息
            malToPlaceOrderItem.put("goodsId", entry.get("goodsId"));
            malToPlaceOrderItem.put("goodsNumber", entry.get("goods_sku"));
            malToPlaceOrderItem.put("platform", entry.get("goods_source"));
            malToPlaceOrderItem.put("qty", entry.get("goods_qty"));
            malToPlaceOrderItems.add(malToPlaceOrderItem);

            if (model.getValue("mainsupplier") != null) {
                supplier.add(entry.getString("goods_supplier"));
            }

        }
        // Ten distinct suppliers across the header and the selected rows are allowed. The first
        // count rejected is eleven, and it stops before any form opens.
        if (supplier.size()>10){

            String msg = ResManager.loadKDString("选择商品属于10家以上的不同供应商，无法下单，请重新选择。", "MalPurchasePackageDetail_0",
                    "scm-mal-formplugin");
            this.getView().showTipNotification(msg);
            return;


        }

        if (malToPlaceOrderItems.size() == 0) {
            String msg = ResManager.loadKDString("没有可以下单的商品，请选择商品后再下单。", "MalPurchasePackageDetail_1",
                    "scm-mal-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }

        // The item list is attached only after the supplier and item-count checks have passed.
        malToPlaceOrderParam.put("malToPlaceOrderItemList", malToPlaceOrderItems);
        // MAL_TO_PLACEORDER_PARAM 表示确认订单页面所需的入参key，入参类型将序列为String
        malToPlaceOrderParam.put("validateGoodsForPlaceOrder", true);

        // The confirm-order form opens modally and without a title, getting the whole map as one
        // serialized string.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_placeorder");
        parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * Reacts only to fields whose name starts with "goods_name". It reads goodsid, goods_source,
     * goods_name and goods_sku from the card entry's model and does nothing if any of them is
     * null.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();

        if (!Stream.of("goods_name").anyMatch(fieldName::startsWith)) {
            return;
        }
        CardEntry cardEntry = (CardEntry) event.getSource();

        IDataModel entry = cardEntry.getModel();
        if (entry.getValue("goodsid") == null || entry.getValue("goods_source") == null || entry.getValue("goods_name") == null || entry.getValue("goods_sku") == null) {

            return;
        }
        String productId = entry.getValue("goodsid").toString();
        String sourceFrom = entry.getValue("goods_source").toString();
        String name = entry.getValue("goods_name").toString();
        String sku = entry.getValue("goods_sku").toString();
        this.showProdDetail(productId,sourceFrom,name,sku);
    }


    /**
     * origin is the caller-supplied "origin" custom parameter, falling back to this form's entity
     * id. By default the detail page opens in a new window titled with the goods name.
     */
    private void showProdDetail(String productId,String sourceFrom,String name,String sku) {
        String origin = (String)this.getView().getFormShowParameter().getCustomParam("origin");
        if (StringUtils.isBlank(origin)) {
            origin = this.getView().getEntityId();
        }

        CloseCallBack closeCallBack = null;
        ShowType showType = ShowType.NewWindow;
        String caption = String.valueOf(name);
        Map<String, Object> customParamMap = new HashMap<>();

        // When this form is the pick-goods form, the detail opens modally without a title. It
        // receives the purchasing org and gets a MalPickGoodsPlugin close callback keyed by the
        // pick-goods form key, and origin becomes this form.
        if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getEntityId())) {
            FormShowParameter paras = this.getView().getFormShowParameter();
            Map customParams = paras.getCustomParams();
            String orgid = customParams.get("orgid").toString();

            //设置采购中心
            customParamMap.put("purchase_org", orgid);
            origin = this.getView().getEntityId();
            closeCallBack = new CloseCallBack(new MalPickGoodsPlugin(), DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey());

            showType = ShowType.Modal;
            caption = "";
        }

        this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(productId, String.valueOf(sku), sourceFrom, caption, origin, showType, customParamMap, closeCallBack));
    }
}
