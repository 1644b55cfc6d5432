/*
 * Fills a card entry with goods similar to a main goods item and lets the user open their details,
 * add them to compare, add them to the cart or add them to an often-bought list. The opening form
 * passes the goods as a JSON list in custom params. On new data it builds one init param per
 * listed goods, batch-loads MalGoods and writes one row per goods, leaving out the main one. Row
 * actions act on the first focused row of "entryentity". Adding to the cart checks stock first and
 * may wait on a Yes/No confirm, whose "add_cart" callback then calls addToCart. The compare count
 * and some refreshes are pushed to the parent view.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;

/**
 * @Description 类似商品取值带入
 */
public class MalSameGoodsDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    private static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";


    @Override
    public void registerListener(EventObject e) {
        // The two labels are optional and only get a listener if present, but "entryentity" is
        // cast to CardEntry with no null check, so the form must contain it.
        super.registerListener(e);
        // 自动对比
        Label autocompare = this.getControl("autocompare");
        if (null != autocompare) {
            autocompare.addClickListener(this);
        }
        Label entercomparelabel = this.getControl("entercomparelabel");
        if (null != entercomparelabel) {
            entercomparelabel.addClickListener(this);
        }
        CardEntry grid = (CardEntry) this.getView().getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both the goods list and the main goods id are required; without either, the goods panel
        // is hidden and the empty container stays visible.
        if (customParams == null || customParams.get("malSameKindGoods") == null || customParams.get("maingoodsid") == null) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            return;
        }
        this.getView().setVisible(false, new String[]{"emptycontainer"});
        // addressid and orgid must be present once the list is given, otherwise toString on a null
        // value throws NullPointerException.
        String addressid = customParams.get("addressid").toString();
        String orgid = customParams.get("orgid").toString();
        String maingoodsid = customParams.get("maingoodsid").toString();
        Object mainsource = customParams.get("mainsource");
        // The main goods id is kept in the model because loadGoodsData reads it back to skip the
        // main goods.
        getModel().setValue("maingoodsid",maingoodsid);
        getModel().setValue("mainsource", mainsource);
        getModel().setValue("goodsprice", customParams.get("goodsprice"));
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entrys.clear();
        String malSameKindGoodsstr = customParams.get("malSameKindGoods").toString();
        // Each element comes back as a map read for "goodsId", "source" and, later, an optional
        // "unitName".
        List<LinkedHashMap> malSameKindGoodsList = SerializationUtils.fromJsonString(malSameKindGoodsstr, List.class);

        List<MalMatGoodsInitParam> list = new ArrayList<>(malSameKindGoodsList.size());
        // Keyed by goodsId, so a duplicate id keeps only its last map and yields one row, although
        // list still gets one param per element. HashMap order also means rows need not follow the
        // JSON order.
        Map<Long, LinkedHashMap> malsamegoodsMap = new HashMap<>(malSameKindGoodsList.size());
        for (LinkedHashMap mal : malSameKindGoodsList) {
            MalMatGoodsInitParam param = new MalMatGoodsInitParam();
            param.setGoodsId(Long.parseLong(mal.get("goodsId").toString()));
            param.setPlatform(String.valueOf(mal.get("source")));
            param.setAddressId(addressid);
            param.setOrgId(Long.parseLong(orgid));
            // Every goods is loaded with quantity one and with the same address and org.
            param.setQty(BigDecimal.ONE);
            list.add(param);
            malsamegoodsMap.put(Long.parseLong(mal.get("goodsId").toString()), mal);
        }
        // 批量获取商品信息
        Map<Long, MalGoods> malgoodsMap = MalGoods.batchInstance(list, true, false);
        // 加载数据
        loadGoodsData(malgoodsMap, malsamegoodsMap);
    }

    /**
     * Rebuilds the rows from scratch. maingoodsid must already be in the model, and every id in
     * malsamegoodsMap is expected to have an entry in malgoodsMap.
     */
    private void loadGoodsData(Map<Long, MalGoods> malgoodsMap, Map<Long, LinkedHashMap> malsamegoodsMap) {

        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entrys.clear();
        Long maingoodsid = Long.parseLong(getModel().getValue("maingoodsid").toString());

        for(Map.Entry<Long, LinkedHashMap> row : malsamegoodsMap.entrySet()){
            MalGoods goods = malgoodsMap.get(row.getKey());
            // Example: main goods 100 with listed ids 100 and 101 gives a single row for 101.
            if(goods.getId().equals(maingoodsid)){
                continue;
            }
            LinkedHashMap malSameKindGoods = row.getValue();
            DynamicObject entry = entrys.addNew();
            entry.set("searchgoods_img", goods.getThumbnail());
            entry.set("number", goods.getNumber());
            entry.set("name", goods.getName());
            String centralpurtype = null;
            // Codes "1", "2" and "3" map to localized purchase-type labels. Any other code leaves
            // the display text null, while the raw code is still stored in centralpurtype1.
            if ("1".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("集团集采", "MalSameGoodsDetailPlugin_2",
                        "scm-mal-formplugin", new Object[0]);
            } else if ("2".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("区域集采", "MalSameGoodsDetailPlugin_3",
                        "scm-mal-formplugin", new Object[0]);
            } else if ("3".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("公司自采", "MalSameGoodsDetailPlugin_4",
                        "scm-mal-formplugin", new Object[0]);
            }
            entry.set("centralpurtype1", goods.getCentralpurtype());
            entry.set("centralpurtype", centralpurtype);
            entry.set("model", goods.getModel());
            entry.set("supplier", goods.getSupplierName());
            entry.set("brandname", goods.getGoodsInfo().getBrandName());
            entry.set("leadtime", goods.getLeadtime());
            entry.set("source", goods.getPlatform());
            // The unit name comes only from the passed map, not from the loaded goods, so the cell
            // stays empty when the caller omits it.
            if(malSameKindGoods.get("unitName")!=null){
                entry.set("unitname", malSameKindGoods.get("unitName"));
            }
            entry.set("taxprice", goods.getTaxPrice());
            // Row quantity starts at one; add2oftenbuy and addToCart read it back from the row.
            entry.set("qty", BigDecimal.ONE);
            entry.set("goodsid", goods.getId());

        }
        // The data entity was changed directly, so the grid must be refreshed to show the new
        // rows.
        getView().updateView("entryentity");
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // A prefix match, so any field whose key starts with one of these three names opens the
        // details.
        if(Stream.of("name", "supplier", "centralpurtype").anyMatch(fieldName::startsWith)){
            CardEntry cardEntry = (CardEntry)event.getSource();
            IDataModel entry = cardEntry.getModel();
            // All four values are needed to build the detail page; if any is missing the click is
            // ignored.
            if(entry.getValue("goodsid")!=null && entry.getValue("source")!=null && entry.getValue("name")!=null && entry.getValue("number")!=null){
                String productId = entry.getValue("goodsid").toString();
                String sourceFrom = entry.getValue("source").toString();
                String name = entry.getValue("name").toString();
                String sku = entry.getValue("number").toString();
                showProdDetail(productId, sourceFrom, name, sku);
            }
        }
    }

    private void showProdDetail(String productId, String sourceFrom, String name, String sku) {
        String origin = (String)this.getView().getFormShowParameter().getCustomParam("origin");
        // With no "origin" passed in, this form's own entity id is used as the origin.
        if (StringUtils.isBlank(origin)) {
            origin = this.getView().getEntityId();
        }

        CloseCallBack closeCallBack = null;
        ShowType showType = ShowType.NewWindow;
        String caption = String.valueOf(name);
        Map<String, Object> customParamMap = new HashMap(1);
        // When this form is the pick-goods form, the details open modally with a blank caption and
        // the purchase org. Closing them calls back into MalPickGoodsPlugin. Otherwise they open
        // in a new window titled with the goods name.
        if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getEntityId())) {
            Map customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = customParams.get("orgid").toString();
            customParamMap.put("purchase_org", orgid);
            origin = this.getView().getEntityId();
            closeCallBack = new CloseCallBack(new MalPickGoodsPlugin(), DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey());
            showType = ShowType.Modal;
            caption = "";
        }

        this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(productId, String.valueOf(sku), sourceFrom, caption, origin, showType, customParamMap, closeCallBack));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        String operateKey = ((AbstractOperate)event.getSource()).getOperateKey();
        int[] selectIndexs = this.getFocusIndexes();
        // Needs at least one focused row, since index 0 of the focus array is read. The row is
        // flagged as in compare before the record is saved.
        if (StringUtils.equals(operateKey, "add_compare")) {
            this.getModel().setValue("isincompare", Boolean.TRUE, selectIndexs[0]);
            long pk = Long.parseLong(String.valueOf(this.getModel().getValue("goodsid", selectIndexs[0])));
            this.getPageCache().put("isfristadd", "1");
            // The service returns the compare count for the current user, which is then shown on
            // the parent.
            int num = DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(pk, RequestContext.get().getCurrUserId(), 0);
            this.updateCompareNum(num);
        }

    }

    private void updateCompareNum(int compareNum) {
        // Negative counts are clamped, e.g. -1 shows as 0. The parent view must exist.
        this.getView().getParentView().getModel().setValue("compare_num", Math.max(compareNum, 0));
        this.getView().getParentView().invokeOperation("updateview");
        // The parent's refresh is only pushed to the client through this form action.
        this.getView().sendFormAction(this.getView().getParentView());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int[] selectIndexs = this.getFocusIndexes();
        switch(operateKey){
            case "addcart":
                long pk = Long.parseLong(String.valueOf(this.getModel().getValue("goodsid", selectIndexs[0])));
                // The goods is reloaded by id so the stock check sees current data rather than the
                // row's values.
                MalGoods malGoods = MalGoods.of(pk);
                this.checkStock(malGoods);
                // Only a parent product-detail form is refreshed. This runs right after checkStock
                // returns, even while a stock confirm is still open and the cart add has not yet
                // happened.
                if ("mal_newproductdetail".equals(this.getView().getFormShowParameter().getParentFormId()) && this.getView().getParentView() != null) {
                    this.getView().getParentView().invokeOperation("updateview");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            case "add2oftenbuy":
                DynamicObject selectDObject = getSelectedDyObject(selectIndexs);
                pk = Long.parseLong(String.valueOf(this.getModel().getValue("goodsid", selectIndexs[0])));
                // The row's quantity, normally one, is what gets stored for the often-bought
                // goods.
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", selectIndexs[0]);
                Map<Long, BigDecimal> goodsId2QtyMap = new HashMap(1);
                goodsId2QtyMap.put(pk, qty);
                boolean success = MalAddToOftenBuyUtil.add(goodsId2QtyMap);
                if (success) {
                    String msg = ResManager.loadKDString("加入常买成功。", "MalSearchNewListV1Plugin_15", "scm-mal-formplugin", new Object[0]);
                    // The goods name is prefixed to the message so the user can tell which row the
                    // result refers to.
                    this.getView().showSuccessNotification(selectDObject.getString("name") + "\t" + msg);
                } else {
                    String msg = ResManager.loadKDString("加入常买失败。", "MalSearchNewListV1Plugin_16", "scm-mal-formplugin", new Object[0]);
                    this.getView().showErrorNotification(selectDObject.getString("name") + "\t" + msg);
                }
                break;

        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes on the "add_cart" confirm adds the goods; No or any other callback does
        // nothing. The focused row is read again at that point.
        if (StringUtils.equals("add_cart", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.addToCart();
        }

    }

    /**
     * Returns every focused row of the grid, but all callers use only the first one.
     */
    private int[] getFocusIndexes(){
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        return grid.getEntryState().getFocusRows() ;
    }

    private void addToCart() {
        int[] selectedIndexs = getFocusIndexes();
        DynamicObject selectDObject = getSelectedDyObject(selectedIndexs);
        long pk = Long.parseLong(selectDObject.getString("goodsid"));
        String source = String.valueOf(selectDObject.getString("source"));
        BigDecimal addQty = selectDObject.getBigDecimal("qty");
        // Zero or negative quantities are replaced, e.g. a row quantity of 0 adds 1 to the cart.
        if (addQty.compareTo(BigDecimal.ZERO) <= 0) {
            addQty = BigDecimal.ONE;
        }

        MalBusinessFactory.serviceOf(MalShopCartService.class).addToCart(pk, source, (BigDecimal)addQty);
        String msg = ResManager.loadKDString("加入购物车成功。", "MalSameGoodsDetailPlugin_1", "scm-mal-formplugin", new Object[0]);
        this.getView().showSuccessNotification(msg);

    }

    private void checkStock(MalGoods malGoods) {
        // Stock is checked for one unit. If enough stock exists, the goods goes straight to the
        // cart.
        if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods, BigDecimal.ONE)) {
            // Self-run platform goods with limited inventory are refused with a tip. If self
            // inventory is unlimited, neither branch applies and the code falls through to
            // addToCart.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && !MalOrderParamUtil.isSelfInventoryUnlimited()) {
                this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入购物车。", "MalSearchNewListV1Plugin_26", "scm-mal-formplugin", new Object[0]));
                return;
            }

            // Goods from other platforms may still be added after the user confirms, and
            // confirmCallBack finishes the add.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
                String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？", "MalSearchNewListV1Plugin_19", "scm-mal-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }

        this.addToCart();
    }

    /**
     * Returns the entity of the first selected row, so the array must not be empty.
     */
    protected DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        return (DynamicObject)gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
    }

}
