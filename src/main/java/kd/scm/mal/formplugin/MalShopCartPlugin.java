/*
 * Backs the shopping-cart page of the mall: it loads the current user's cart rows for the two
 * product sources into the cart_entryentity grid and switches that grid between the live cart, the
 * user's "often buy" scheme and other saved purchase schemes. It also runs checkout, deletes rows
 * and schemes, and saves selections as schemes. The page cache carries the shared state between
 * events: fromCart, cache_isscheme and cache_schemeid record which view is shown, isscheme marks a
 * scheme chosen from its label, and delete_key, currentPk and cache_goodid pass a confirmed row
 * deletion on to afterDeleteRow. Most loading ends in showEntryList or showEntryListOfPurScheme,
 * and each view switch first clears the grid and then resets the label highlight styles.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.formplugin.util.MalAddToCartUtil;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalJdProductUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.common.util.MalSearchUtils;
import kd.scm.mal.formplugin.util.MalShopCartUtil;

/**
 * 购物车插件。
 */
public class MalShopCartPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, SearchEnterListener,
TreeNodeClickListener {

    /**
     * Shared logger; it records a newly created often-buy scheme, the goods added to it and
     * failures when prices or stock are fetched.
     */
    private static Log log = LogFactory.getLog(MalShopCartPlugin.class);

    /**
     * Wires the grid, the search box and the tab containers to this plugin. myorderflex is used
     * without a null check, so the form must contain it; oftenbuyflex and mycartflex are optional.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl("cart_entryentity");
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        // 注册顶部搜索框 回车事件
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        Container myOrderContainer = (Container) this.getControl("myorderflex");
        myOrderContainer.addClickListener(this);
        Container oftenbuyflex = (Container) this.getControl("oftenbuyflex");
        if (oftenbuyflex != null) {
            oftenbuyflex.addClickListener(this);
        }
        Container mycartflex = (Container) this.getControl("mycartflex");
        if (mycartflex != null) {
            mycartflex.addClickListener(this);
        }
    }

    /**
     * Every time data is bound, the grid rows are re-initialised through the shared cart helper,
     * so a later rebind keeps the same row setup.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MalShopCartUtil.initEntryRow(this.getView());
    }

    /**
     * Opens the page in cart mode. The order of steps matters: the cache flag and the totals come
     * first, then the PRODUCTSOURCE_JD rows are loaded before the self-built rows, so the
     * third-party goods sit at the top of the grid, and last one clickable label is built for each
     * saved scheme.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认币别
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            // The default currency is looked up a second time here, and only a non-blank value is
            // written, so an empty default leaves the field unchanged.
            this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }
        // 设置选项卡默认值
        this.getModel().setValue("mycart", ResManager.loadKDString("购物车 ☜", "MalShopCartPlugin_0", "scm-mal-formplugin", new Object[0]));
        this.getModel().setValue("myoften", ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]));
        // 用于做缓存，判断当前在【购物车】还是【我的常买】
        this.getPageCache().put("fromCart", "true");
        // Resets the selected-amount totals before any rows exist; showEntryList later only
        // appends rows.
        MalShopCartUtil.setDefualAcountValue(this.getView());
        this.allotInitDynamicData(ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
        this.allotInitDynamicData(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
        this.createPurSchemeLabels(MalShopCartUtil.getPurSchemes(), "purschemeflexap");
    }

    /**
     * Every field change goes to the helper together with the changed property name; the helper
     * decides which changes affect quantity and totals.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        MalShopCartUtil.updateQty(e, this.getModel(), e.getProperty().getName(), this.getView());
    }

    /**
     * Dispatches toolbar operations by operate key. Keys that are not listed fall through to
     * default and are handled only by the base class.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            // Clears scheme highlights first, because refresh may re-highlight the current scheme
            // when cache_isscheme is "1".
            case "refreshcart":
                // 刷新时，取消选中方案的样式
                this.cancelClicking();
                this.refresh();
                break;
            // delete_key must be stored before the confirm box opens, because afterDeleteRow reads
            // it once the confirmed row has been removed.
            case "deletecurrow":
                this.getPageCache().put("delete_key", "singledelete");
                MalShopCartUtil.deleteCurrentEntry(this.getView(),
                        new ConfirmCallBackListener("key_deletecurr", this));
                break;
            // Batch deletion records "batchdelete" so that afterDeleteRow reads the cached key
            // lists for several rows instead of the single-row keys.
            case "deleteselectentry":
                this.getPageCache().put("delete_key", "batchdelete");
                MalShopCartUtil.deleteSelectedEntry(this.getView(),
                        new ConfirmCallBackListener("key_deleteselect", this));
                break;
            case "wechat":
                this.weChat();
                break;
            case "acount":
                this.openMakeOrderPage();
                break;
            case "enterorder":
                MalShopCartUtil.openMalOrderPage(this.getView());
                break;
            case "purscheme":
                MalShopCartUtil.openPurScheme(this.getView(), new CloseCallBack(this, "mal_purscheme"));
                break;
            case "save_purscheme":
                this.savePurScheme();
                break;
            // cache_isscheme is set to "0" before refresh, so refresh always takes the cart branch
            // and never reloads the scheme that was open before.
            case "showcart":
                this.cancelClicking();
                this.getPageCache().put("cache_isscheme", "0");
                this.refresh();
                this.getModel().setValue("mycart", ResManager.loadKDString("购物车 ☜", "MalShopCartPlugin_0", "scm-mal-formplugin", new Object[0]));
                this.getModel().setValue("myoften",
                        ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]));
                // 用于做缓存，判断当前在【购物车】还是【我的常买】
                this.getPageCache().put("fromCart", "true");
                break;
            // cache_isscheme is not changed here; showOftenBuy sets it to "1" through
            // showPurSchemeInCart when the user has an often-buy scheme.
            case "oftenbuy":
                this.cancelClicking();
                this.showOftenBuy();
                this.getModel().setValue("mycart", ResManager.loadKDString("购物车", "MalShopCartPlugin_2", "scm-mal-formplugin", new Object[0]));
                this.getModel().setValue("myoften",
                        ResManager.loadKDString("我的常买 ☜", "MalShopCartPlugin_3", "scm-mal-formplugin", new Object[0]));
                this.getPageCache().put("fromCart", "false");
                break;
            case "add2oftenbuy":
                this.add2Oftenbuy();
                break;
            case "delscheme":
                this.delScheme();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a chat with the supplier of the current grid row. Only self-built goods are supported;
     * other sources get an informational message.
     */
    protected void weChat() {
        IEntryOperate entryOperate = this.getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex("cart_entryentity");
        DynamicObject supplier = (DynamicObject) entryOperate.getEntryRowEntity("cart_entryentity", currentIndex).get("cart_supplier");
        String source = entryOperate.getEntryRowEntity("cart_entryentity", currentIndex).getString("cart_goodsource");
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)) {
            Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);
            // The helper reports success as the string "true" under the key "succed", so a Boolean
            // value would not match this check.
            if ("true".equals(resultMap.get("succed"))) {
                YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
                yzj.setView(this.getView());
                Map<String, Object> mData = new HashMap<>();
                // 这里存放supplierchatid
                mData.put("openId", resultMap.get("data"));
                mData.put("userName", "");
                mData.put("chattype", "chat_pc");
                // "createAndChat" asks the messaging plugin to open a PC chat with the chat id
                // passed as openId.
                yzj.yzjInterface("createAndChat", mData);
            } else {
                this.getView().showMessage(resultMap.get("message").toString());
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("第三方商城暂不支持发起客服沟通。", "MalShopCartPlugin_4", "scm-mal-formplugin", new Object[0]));
        }
    }

    // 删除当前选中的方案
    private void delScheme() {
        // 当前是方案中的商品
        if (StringUtils.isNotEmpty(this.getPageCache().get("cache_isscheme")) && this.getPageCache().get("cache_isscheme").equals("1")
                && !StringUtils.equals(this.getPageCache().get("cache_schemeid"),
                        MalShopCartUtil.getOftenBuy() == null ? "" : MalShopCartUtil.getOftenBuy().getString("id"))) {
            // 根据schemeid删除该单据
            DeleteServiceHelper.delete("mal_purscheme", new QFilter[] {new QFilter("id", "=",
                    Long.parseLong(this.getPageCache().get("cache_schemeid")))});
            // The scheme label's control key is the scheme id (see createPurSchemeLabels), so
            // hiding that key removes the deleted scheme's label from the page.
            this.getView().setVisible(Boolean.FALSE, new String[] {this.getPageCache().get("cache_schemeid")});
            // The cache is reset before refresh so that refresh loads the live cart rather than
            // the scheme that was just deleted.
            this.getPageCache().put("cache_isscheme", "0");
            this.getPageCache().put("cache_schemeid", "");
            this.getModel().setValue("mycart", ResManager.loadKDString("购物车 ☜", "MalShopCartPlugin_0", "scm-mal-formplugin", new Object[0]));
            this.refresh();
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择要删除的方案。", "MalShopCartPlugin_5", "scm-mal-formplugin", new Object[0]));
        }
    }

    // 将当前的商品放入我的常买
    private void add2Oftenbuy() {
        // 获取选中的行号[0,2,3,4]
        int[] selectedIndex = MalShopCartUtil.getSelectIndex(this.getView().getControl("cart_entryentity"));
        // All selected rows must be on shelf and from unfrozen suppliers; one bad row blocks the
        // whole add, and nothing is saved.
        if (selectedIndex.length > 0) {
            // 获取选择的行 返回值是dycol,并且做了去重
            DynamicObjectCollection selectedSaveDyObject = MalShopCartUtil.getSelectedDyObject(selectedIndex,
                    this.getView().getControl("cart_entryentity"));
            // 判断选择的商品是否已下架，如若已下架，给提示信息。
            List<String> prodIdList = MalProductUtil.getListByProperty(selectedSaveDyObject, "cart_goods");
            List<String> prodNumberList = MalProductUtil.checkProdMalStates(prodIdList);
            if (prodNumberList.size() > 0) {
                this.getView().showMessage(
                        ResManager.loadKDString("选择的商品部分已下架或供应商已被冻结，请联系商家或管理员。", "MalShopCartPlugin_6",
                                "scm-mal-formplugin", new Object[0]),
                        ResManager.loadKDString("商品编码：", "MalShopCartPlugin_7", "scm-mal-formplugin", new Object[0]) + "\n"
                                + MalProductUtil.formatProdNumber(prodNumberList),
                        MessageTypes.Default);
                return;
            }
            // Collects only the PRODUCTSOURCE_JD rows. These goods are written to pbd_goods first,
            // so that the lookup by number and source in the loop below can find them.
            DynamicObjectCollection jdyDyObject =
                    selectedSaveDyObject.stream().filter(dyo1 -> StringUtils.equals(dyo1.getString("cart_goodsource"),
                            ProductSourceEnum.PRODUCTSOURCE_JD.getVal())).collect(Collectors.toCollection(() -> {
                                DynamicObjectCollection dycol =
                                        new kd.bos.dataentity.entity.DynamicObjectCollection();
                                return dycol;
                            }));
            // 调用EC接口 将京东商品保存到平台
            this.saveGoods(jdyDyObject);
            // 获取【我的常买】常买方案
            QFilter qFilter = new QFilter("number", "=", RequestContext.get().getUserId());
            // The often-buy scheme is the mal_purscheme record whose number equals the user id;
            // one is created on the fly when the user has none yet.
            DynamicObject oftenbuyDyn = BusinessDataServiceHelper.loadSingle("mal_purscheme",
                    "id,goodsentry,goodsentry.goods,goodsentry.unit,goodsentry.qty", new QFilter[] {qFilter});
            if (oftenbuyDyn == null) {
                // 该用户找不到我的常买
                log.info("我的常买方案不存在，后台自动创建");
                oftenbuyDyn = ORMUtil.newDynamicObject("mal_purscheme");
                String userId = RequestContext.get().getUserId();
                oftenbuyDyn.set("name", ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]));
                oftenbuyDyn.set("creator", userId);
                oftenbuyDyn.set("modifier", userId);
                oftenbuyDyn.set("number", userId);
                oftenbuyDyn.set("modifytime", new Date());
                oftenbuyDyn.set("createtime", new Date());
                oftenbuyDyn.set("status", "A");
                oftenbuyDyn.set("enable", "1");
            }
            // 获取已有的单据明细
            DynamicObjectCollection entryDyoCol = oftenbuyDyn.getDynamicObjectCollection("goodsentry");
            StringBuilder logString = new StringBuilder();
            // Merges the selection into the scheme. A row that matches an existing entry on both
            // goods number and source overwrites that entry's unit and quantity instead of adding
            // to it, so an entry with qty 2 becomes 5 when the cart row has qty 5.
            for (DynamicObject dyo : selectedSaveDyObject) {
                String goodsNumber = dyo.getString("cart_number");
                String goodsource = dyo.getString("cart_goodsource");
                // 按编码和来源查找明细中是否已有该商品
                Optional<DynamicObject> dynOpt =
                        entryDyoCol.stream().filter(entryDyo1 -> StringUtils.equals(entryDyo1.getString("goods.number"), goodsNumber)
                                && StringUtils.equals(entryDyo1.getString("goods.source"), goodsource)).findFirst();
                // 若该明细中已存在该商品，更新该行,否则增加一行
                DynamicObject entryDyo;
                if (dynOpt.isPresent()) {
                    entryDyo = dynOpt.get();
                } else {
                    entryDyo = ORMUtil.newDynamicObject(entryDyoCol.getDynamicObjectType());
                    entryDyoCol.add(entryDyo);
                }
                // 查询商品信息
                DynamicObject goodDyn = BusinessDataServiceHelper.loadSingle("pbd_goods", "id,number,name,unit,source",
                        new QFilter[] {new QFilter("number", "=", goodsNumber), new QFilter("source", "=", goodsource)});
                logString.append(ResManager.loadKDString("加入常买的goodDyn", "MalShopCartPlugin_18", "scm-mal-formplugin", new Object[0]))
                        .append(goodDyn.getString("id")).append("\n");
                entryDyo.set("goods", goodDyn.getPkValue());
                entryDyo.set("unit", dyo.getString("cart_unit.id"));
                entryDyo.set("qty", dyo.getBigDecimal("cart_qty"));
            }
            log.info(logString.toString());
            oftenbuyDyn.set("goodsentry", entryDyoCol);
            // One save writes the header and all its entries; for a freshly created scheme this
            // insert is what makes getOftenBuy find it later.
            SaveServiceHelper.save(new DynamicObject[] {oftenbuyDyn});
            this.getView().showSuccessNotification(ResManager.loadKDString("商品添加我的常买成功。", "MalShopCartPlugin_8", "scm-mal-formplugin", new Object[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("请选择至少一条商品记录。", "MalShopCartPlugin_9", "scm-mal-formplugin", new Object[0]));
        }
    }

    // 展示【我的常买】
    private void showOftenBuy() {
        // Without an often-buy scheme the grid is just emptied, and cache_isscheme keeps its
        // previous value.
        DynamicObject oftenbuyDyn = MalShopCartUtil.getOftenBuy();
        if (oftenbuyDyn == null) {
            this.getModel().deleteEntryData("cart_entryentity");
            this.getView().updateView();
            return;
        }
        this.showPurSchemeInCart(oftenbuyDyn.getString("id"));
    }

    // 展示选中的方案
    private void showPurSchemeInCart(String purSchemeId) {
        // purSchemeId must be a numeric string, or Long.parseLong throws; callers pass a scheme id
        // or a label key, which is also a scheme id.
        QFilter filter = new QFilter("id", "=", Long.parseLong(purSchemeId));
        // 查询指定方案的商品明细
        String selectFields =
                "goodsentry.goods.id,goodsentry.goods.number,goodsentry.goods.thumbnail,goodsentry.goods.name,"
                        + "goodsentry.goods.description,goodsentry.goods.model,goodsentry.goods.remark,goodsentry.goods.source,"
                        + "goodsentry.goods.supplier.id,goodsentry.goods.unit.id,goodsentry.goods.taxrate,goodsentry.goods.price,"
                        + "goodsentry.goods.shopprice,goodsentry.qty";
        // The query returns one flat row per goodsentry line, sorted by supplier, so goods of the
        // same supplier appear next to each other in the grid.
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_purscheme", selectFields, new QFilter[] {filter},
                "goodsentry.goods.supplier asc");
        this.getModel().deleteEntryData("cart_entryentity");
        this.showEntryListOfPurScheme(dyoCol);
        MalShopCartUtil.initEntryRow(this.getView());
        MalShopCartUtil.setDefualAcountValue(this.getView());
        this.getView().updateView();
        // The cache is written only after the grid is filled, so refresh and delete later know a
        // scheme is shown and which one it is.
        this.getPageCache().put("cache_isscheme", "1");
        this.getPageCache().put("cache_schemeid", purSchemeId);
    }

    // 新增动态标签
    private void createPurSchemeLabels(DynamicObjectCollection purSchemeDyns, String key) {
        // The container is optional; a form without it gets no scheme labels.
        Container purSchemeFlexAp = this.getView().getControl(key);
        if (purSchemeFlexAp == null) {
            return;
        }
        // Removes the label of the scheme shown at the moment, then each scheme's own label inside
        // the loop, so repeated calls, such as after saving a new scheme, rebuild labels instead
        // of adding duplicates.
        purSchemeFlexAp.deleteControls(new String[] {this.getPageCache().get("cache_schemeid")});
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Margin margin = new Margin();
        margin.setTop("10px");
        Style style = new Style();
        style.setMargin(margin);
        Padding padding = new Padding();
        style.setPadding(padding);
        Border border = new Border();
        String color = "#ffaa56";
        border.setBottom("1px_solid_" + color);
        border.setLeft("1px_solid_" + color);
        border.setRight("1px_solid_" + color);
        border.setTop("1px_solid_" + color);
        style.setBorder(border);
        LabelAp labelAp = new LabelAp();
        // A single LabelAp is reused; every property is set again on each pass before
        // createControl builds that label's metadata.
        for (DynamicObject dyn : purSchemeDyns) {
            purSchemeFlexAp.deleteControls(new String[] {dyn.getString("id")});
            if (ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]).equals(dyn.getString("name"))) {
                // 跳过“我的常买”，只为其他方案生成标签
                continue;
            }
            // The id and the key are both the scheme id; beforeClick matches a clicked control key
            // against scheme ids to find which scheme to show.
            labelAp.setId(dyn.getString("id"));
            labelAp.setClickable(true);
            labelAp.setName(new LocaleString(dyn.getString("name")));
            labelAp.setKey(dyn.getString("id"));
            labelAp.setFontSize(14);
            labelAp.setForeColor(color);
            labelAp.setWidth(new LocaleString("100px"));
            labelAp.setRadius("30px");
            labelAp.setStyle(style);
            labelAp.setTextAlign("center");
            list.add(labelAp.createControl());
        }
        purSchemeFlexAp.addControls(list);
    }

    // 点击事件
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Handles clicks on the order link, on the two tabs and on scheme labels. These checks are
        // independent ifs, and the scheme loop runs on every click, so tab clicks also reset the
        // highlight of every scheme.
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        IPageCache pageCache = this.getPageCache();

        // 我的订单、购物车、常购商品点击事件
        if (StringUtils.equals("myorderflex", source.getKey())) {
            MalShopCartUtil.openMalOrderPage(this.getView());
        }
        // Going back to the cart clears both scheme flags, so that refresh loads the cart bill
        // rows and afterDeleteRow later deletes real cart records.
        if (StringUtils.equals("mycartflex", source.getKey())) {
            this.getPageCache().put("cache_isscheme", "0");
            this.getPageCache().put("isscheme", null);
            this.refresh();
            this.cancelClicking();
            this.getModel().setValue("mycart", ResManager.loadKDString("购物车 ☜", "MalShopCartPlugin_0", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("myoften",
                    ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]));
            // 用于做缓存，判断当前在【购物车】还是【我的常买】
            pageCache.put("fromCart", "true");
        }
        if (StringUtils.equals("oftenbuyflex", source.getKey())) {
            this.showOftenBuy();
            this.cancelClicking();
            this.getModel().setValue("myoften",
                    ResManager.loadKDString("我的常买 ☜", "MalShopCartPlugin_3", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("mycart", ResManager.loadKDString("购物车", "MalShopCartPlugin_2", "scm-mal-formplugin", new Object[0]));
            // 用于做缓存，判断当前在【购物车】还是【我的常买】
            pageCache.put("cache_isscheme", MalShopCartUtil.getOftenBuy() == null ? "0" : "1");
            this.getPageCache().put("isscheme", null);
            pageCache.put("fromCart", "false");
        }
        // For each saved scheme: if it is the clicked label, show it and highlight it; otherwise
        // take its highlight away along with the highlight of both tabs. isscheme "2" marks a
        // scheme opened from its label, which lets afterDeleteRow delete the whole scheme once its
        // last goods are gone.
        for (DynamicObject dyn : MalShopCartUtil.getPurSchemes()) {
            if (StringUtils.equals(dyn.getString("id"), source.getKey())) {
                this.showPurSchemeInCart(source.getKey());
                this.getPageCache().put("isscheme", "2");
                this.setIsClicking(source.getKey(), true, "#ffaa56", "#ffaa56", "");
                this.getModel().setValue("mycart", ResManager.loadKDString("购物车", "MalShopCartPlugin_2", "scm-mal-formplugin", new Object[0]));
                this.getModel().setValue("myoften",
                        ResManager.loadKDString("我的常买", "MalShopCartPlugin_1", "scm-mal-formplugin", new Object[0]));
                // 用于做缓存，判断当前在【购物车】还是【我的常买】
                pageCache.put("fromCart", "false");
            } else {
                this.setIsClicking(dyn.getString("id"), false, "#ffaa56", "#ffaa56", "");
                this.setIsClicking("mycartflex", false, "#FC8555", "#FC8555", "");
                this.setIsClicking("oftenbuyflex", false, "#FC8555", "#FC8555", "");
            }
        }
    }

    // 取消所有方案点击样式
    private void cancelClicking() {
        // Resets every scheme label to the normal orange border and text on an empty background;
        // the two tab containers are left unchanged.
        for (DynamicObject dyn : MalShopCartUtil.getPurSchemes()) {
            this.setIsClicking(dyn.getString("id"), false, "#ffaa56", "#ffaa56", "");
        }
    }

    /**
     * @param key
     *            控件的标识
     * @param isClicking
     *            是否被点击过
     * @param foreColor
     *            前景色
     * @param borderColor
     *            边框色
     * @param backColor
     *            背景色
     */
    private void setIsClicking(String key, boolean isClicking, String foreColor, String borderColor, String backColor) {
        // Builds the compact metadata map the view expects: "s" holds the style with a "b" border
        // map for the b, l, r and t sides, "bc" is the background and "fc" the foreground. For
        // example, setIsClicking(id, false, "#ffaa56", "#ffaa56", "") gives fc "#ffaa56", bc ""
        // and 1px_solid_#ffaa56 on all four sides.
        Map<String, Object> UIParam = new HashMap<>();
        // A highlighted control always gets white text on the "#FC8555" background; the colors
        // passed in are then ignored for text and background, and borderColor still applies.
        if (isClicking) {
            foreColor = "#ffffff";
            // 点击过的背景色
            backColor = "#FC8555";
        }
        Map<String, Object> b = new HashMap<>();
        b.put("b", "1px_solid_" + borderColor);
        b.put("l", "1px_solid_" + borderColor);
        b.put("r", "1px_solid_" + borderColor);
        b.put("t", "1px_solid_" + borderColor);
        Map<String, Object> style = new HashMap<>();
        style.put("b", b);
        UIParam.put("s", style);
        UIParam.put("bc", backColor);
        UIParam.put("fc", foreColor);
        this.getView().updateControlMetadata(key, UIParam);
    }

    /**
     * First step of saving a scheme. The helper returns null when nothing can be saved; otherwise
     * the branch follows the source of the first selected row. PRODUCTSOURCE_JD goods are written
     * to pbd_goods before the naming dialog opens, and closedCallBack with "mal_savescheme"
     * finishes the save.
     */
    protected void savePurScheme() {
        DynamicObjectCollection selectedSaveDyObject = MalShopCartUtil.saveScheme(this.getView());
        if (null == selectedSaveDyObject) {
            return;
        }
        if (selectedSaveDyObject.get(0).getString("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal()))
            MalShopCartUtil.openSavePurScheme(this.getView(), new CloseCallBack(this, "mal_savescheme"));
        if (selectedSaveDyObject.get(0).getString("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
            this.saveGoods(selectedSaveDyObject);
            MalShopCartUtil.openSavePurScheme(this.getView(), new CloseCallBack(this, "mal_savescheme"));
        }
    }

    // 京东商品保存到平台
    private void saveGoods(DynamicObjectCollection selectedSaveDyObject) {
        // Fetches the detail of each selected row's sku one by one to get its name and image path,
        // then stores all skus in one batch. The cart_number values must be skus known to the
        // external catalogue.
        List<String> skusList = new ArrayList<>();
        Map<String, String> nameMap = new HashMap<String, String>(skusList.size());
        Map<String, String> imgMap = new HashMap<String, String>(skusList.size());
        for (DynamicObject dyn : selectedSaveDyObject) {
            String sku = dyn.getString("cart_number");
            skusList.add(sku);
            GoodsInfo jdProdDetail = JdApiUtil.getJdProdDetail(sku, false);
            nameMap.put(sku, jdProdDetail.getProductName());
            imgMap.put(sku, jdProdDetail.getProductImgPath());
        }
        MalJdProductUtil.saveJdGoods(skusList, nameMap, imgMap);
    }

    /**
     * Saves the selected rows as a new purchase scheme named by the dialog's returned "name". It
     * stops with an error notification when there is no name or no selected row.
     */
    protected void saveGoods2PurScheme(final Map<String, Object> info) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject schemeDyo = ORMUtil.newDynamicObject("mal_purscheme");
        int[] selectedIndex = MalShopCartUtil.getSelectIndex(this.getView().getControl("cart_entryentity"));
        if (null == info.get("name") || selectedIndex.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存采购方案失败。", "MalShopCartPlugin_11", "scm-mal-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection selectedSaveDyObject = MalShopCartUtil.getSelectedDyObject(selectedIndex, this.getView().getControl("cart_entryentity"));
        schemeDyo.set("name", String.valueOf(info.get("name")));
        schemeDyo.set("creator", userId);
        // 修改人
        schemeDyo.set("modifier", userId);
        schemeDyo.set("modifytime", new Date());
        schemeDyo.set("createtime", new Date());
        schemeDyo.set("status", "A");
        schemeDyo.set("enable", "1");
        DynamicObjectCollection entryDyoCol = schemeDyo.getDynamicObjectCollection("goodsentry");
        for (DynamicObject dyo : selectedSaveDyObject) {
            DynamicObject entryDyo = ORMUtil.newDynamicObject(entryDyoCol.getDynamicObjectType());
            // cart_goods must be numeric: for self-built goods it holds the goods id, and for
            // PRODUCTSOURCE_JD rows it holds the sku number (see showEntryList), which is matched
            // against pbd_goods.number here.
            Long goods = Long.valueOf(dyo.getString("cart_goods"));
            DynamicObject gooddyn = null;
            if (StringUtils.equals(dyo.getString("cart_goodsource"), ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                gooddyn = BusinessDataServiceHelper.loadSingleFromCache(goods, "pbd_goods");
            } else if (StringUtils.equals(dyo.getString("cart_goodsource"), ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                gooddyn =
                        BusinessDataServiceHelper.loadSingle("pbd_goods", "id,name,unit,source", new QFilter[] {new QFilter("number", "=",
                                String.valueOf(goods))});
            }
            // Rows whose goods record cannot be found are left out without a message, so the saved
            // scheme can hold fewer lines than were selected.
            if (gooddyn != null) {
                entryDyo.set("goods", gooddyn);
                entryDyo.set("unit", dyo.get("cart_unit"));
                entryDyo.set("qty", CommonUtil.getBigDecimalPro(dyo.get("cart_qty")));
                entryDyoCol.add(entryDyo);
            }

        }
        schemeDyo.set("goodsentry", entryDyoCol);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        SaveServiceHelper.save(new DynamicObject[] {schemeDyo});
        this.getView().showSuccessNotification(ResManager.loadKDString("保存采购方案成功。", "MalShopCartPlugin_10", "scm-mal-formplugin", new Object[0]));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        Label label = new Label();
        label.addClickListener(this);
        MalShopCartUtil.saveSchemeId(e, this.getView(), label);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The helper handles every close first, whatever the action id; only "mal_savescheme" with
        // returned data goes on to the save and the label rebuild.
        super.closedCallBack(closedCallBackEvent);
        MalShopCartUtil.showScheme(closedCallBackEvent, this.getView());
        if (StringUtils.isNotBlank(closedCallBackEvent.getActionId()) && closedCallBackEvent.getActionId().equals("mal_savescheme")) {
            if (null != closedCallBackEvent.getReturnData()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                this.saveGoods2PurScheme(returnData);
                // Labels are rebuilt after the save so that the new scheme can be clicked at once.
                this.createPurSchemeLabels(MalShopCartUtil.getPurSchemes(), "purschemeflexap");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The helper sees every confirm result first; only "key_deletecurr" with Yes goes on to
        // the row deletion below.
        super.confirmCallBack(messageBoxClosedEvent);
        MalShopCartUtil.confirmScheme(messageBoxClosedEvent, this.getView(), new CloseCallBack(this, "mal_purscheme"));
        if (StringUtils.equals("key_deletecurr", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                IEntryOperate entryOperate = this.getModel();
                int currentIndex = entryOperate.getEntryCurrentRowIndex("cart_entryentity");
                DynamicObject dyo = entryOperate.getEntryRowEntity("cart_entryentity", currentIndex);
                // These cache entries must be written before deleteEntryRows, because removing the
                // row fires afterDeleteRow, and that method reads them to delete persisted data.
                this.getPageCache().put("currentPk", dyo.getString("cart_pk"));
                // 删除的商品也需要删除当前已选择方案中的对应商品
                if (StringUtils.equals(this.getPageCache().get("cache_isscheme"), "1")) {
                    this.getPageCache().put("cache_goodid", dyo.getString("cart_pk"));
                } else {
                    this.getPageCache().put("cache_goodid", dyo.getString("cart_goods"));
                }
                this.getModel().deleteEntryRows("cart_entryentity", new int[] {currentIndex});
            }
        }
    }

    /**
     * Reloads the grid for the current mode. In scheme mode the stored scheme is reloaded and
     * highlighted again; otherwise the cart bills of both sources are read again as they are
     * stored, without fetching prices or stock again.
     */
    protected void refresh() {
        this.getModel().deleteEntryData("cart_entryentity");
        if (StringUtils.isNotEmpty(this.getPageCache().get("cache_isscheme"))
                && StringUtils.equals(this.getPageCache().get("cache_isscheme"), "1")) {
            this.showPurSchemeInCart(this.getPageCache().get("cache_schemeid"));
            this.getModel().setValue("mycart", ResManager.loadKDString("购物车", "MalShopCartPlugin_2", "scm-mal-formplugin", new Object[0]));
            this.setIsClicking(this.getPageCache().get("cache_schemeid"), true, "#ffaa56", "#ffaa56", "");
        } else {
            // Third-party rows are read and added first, the same order used on the first load.
            DynamicObject[] jdNewDynamicObjects = this.getNewDynamicObjectCol(ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
            DynamicObject[] selfNewDynamicObjects = this.getNewDynamicObjectCol(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
            if (null != jdNewDynamicObjects) {
                this.showEntryList(ProductSourceEnum.PRODUCTSOURCE_JD.getVal(), jdNewDynamicObjects);
            }
            if (null != selfNewDynamicObjects) {
                this.showEntryList(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal(), selfNewDynamicObjects);
            }
            this.getModel().setValue("mycart", ResManager.loadKDString("购物车 ☜", "MalShopCartPlugin_0", "scm-mal-formplugin", new Object[0]));
        }
        MalShopCartUtil.setDefualAcountValue(this.getView());
        this.getView().updateView();
    }

    /**
     * Loads this user's mal_shopcartbill rows for one source, sorted by supplier. diffFields is
     * the source-specific number field that showEntryList reads back.
     */
    private DynamicObject[] getNewDynamicObjectCol(String goodSource) {
        DynamicObject[] dynamicObjects = null;
        String entityKey = "mal_shopcartbill";
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String diffFields = MalShopCartUtil.getDiffFieldsBySource(goodSource);
        String selectFields = "id,goodsimg," + diffFields
                + ",goodsname,goodsdesc,stockqty,taxprice,qty,unit,taxamount,goodsource,billdate,supplier.id,supplier.number supplier";
        Map<String, Map<String, Object>> queryFilterMap = new HashMap<>(2);
        Map<String, Object> person = new HashMap<>(1);
        Map<String, Object> sourceMap = new HashMap<>(1);
        person.put("=", userId);
        sourceMap.put("=", goodSource);
        queryFilterMap.put("person", person);
        queryFilterMap.put("goodsource", sourceMap);
        dynamicObjects = ORMUtil.load(entityKey, selectFields, queryFilterMap, "supplier asc");
        return dynamicObjects;
    }

    /**
     * Initial load for one source: reads the user's cart bills, refreshes their prices and stock,
     * saves them, then adds them to the grid. Nothing is done when the user has no rows for that
     * source.
     */
    protected void allotInitDynamicData(final String goodSource) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String entityKey = "mal_shopcartbill";
        String diffFields = MalShopCartUtil.getDiffFieldsBySource(goodSource);
        String selectFields = "id,goodsimg," + diffFields
                + ",goodsname,goodsdesc,stockqty,taxprice,qty,unit.id,taxamount,goodsource,supplier.id,supplier.number supplier";
        DynamicObject[] dynamicObjects = null;
        Map<String, Map<String, Object>> queryFilterMap = new HashMap<>(2);
        Map<String, Object> person = new HashMap<>(1);
        Map<String, Object> source = new HashMap<>(1);
        person.put("=", userId);
        source.put("=", goodSource);
        queryFilterMap.put("person", person);
        queryFilterMap.put("goodsource", source);
        dynamicObjects = ORMUtil.load(entityKey, selectFields, queryFilterMap, "supplier asc");
        // The length check also guards updatePriceAndStock, which reads dynamicObjects[0] to save.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            this.updatePriceAndStock(dynamicObjects, goodSource);
            this.showEntryList(goodSource, dynamicObjects);
        }
    }

    /**
     * Rewrites price, amount and stock on the given cart bills and saves them. Self-built goods
     * use the mall price keyed by sku and the available quantity keyed by goods id; third-party
     * goods use batch price and stock calls.
     */
    protected void updatePriceAndStock(final DynamicObject[] dynamicObjects, final String goodSource) {
        String diffFields = MalShopCartUtil.getDiffFieldsBySource(goodSource);

        List<String> skuNumList = MalShopCartUtil.getSkus(dynamicObjects, diffFields);
        if (goodSource.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
            List<String> goodsIdList = MalShopCartUtil.getSkus(dynamicObjects, "goods.id");
            Map<String, BigDecimal> prodPrice = MalShopCartUtil.getMalProdPrice(skuNumList);
            // 自建商城的库存是可用库存
            Map<String, BigDecimal> prodStockQty = MalProductUtil.getAvailableqty(goodsIdList);
            for (DynamicObject dyo : dynamicObjects) {
                String skuId = dyo.getString(diffFields);
                String goodsId = dyo.getString("goods.id");
                BigDecimal qty = dyo.getBigDecimal("qty");
                BigDecimal skuProdPrice = prodPrice.get(skuId);
                if (skuProdPrice != null) {
                    dyo.set("taxPrice", skuProdPrice);
                    // The amount is recomputed from the stored quantity, for example qty 3 at
                    // 12.50 gives 37.50; rows without a current price keep their old values.
                    dyo.set("taxamount", qty.multiply(skuProdPrice));
                }
                BigDecimal goodsProdStockQty = prodStockQty.get(goodsId);
                if (goodsProdStockQty != null) {
                    dyo.set("stockqty", String.valueOf(goodsProdStockQty));
                } else {
                    // Goods with no available-quantity entry are shown with stock "0" and not left
                    // blank.
                    dyo.set("stockqty", String.valueOf(BigDecimal.ZERO));
                }
            }
        } else if (goodSource.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
            Map<String, PriceInfo> priceMap = new HashMap<String, PriceInfo>();

            Map<String, JdStockInfo> stockMap = new HashMap<String, JdStockInfo>();
            // A KDBizException from the address, price or stock call is only logged; the maps stay
            // empty, so every row falls to the zero-price and sold-out branches below.
            try {

                Map<String, String> defualtAddress = MalJdProductUtil.getDefualtReciept();
                String area = "19_1607_3155";
                priceMap = JdApiUtil.batchGetJdPriceMap(skuNumList);
                // The hard-coded area is used only when no default receipt address is found;
                // otherwise the address's receiptjdadress value is used.
                if (!defualtAddress.isEmpty()) {
                    area = defualtAddress.get("receiptjdadress");
                }
                stockMap = JdApiUtil.batchGetJdStock(skuNumList, area);
            } catch (KDBizException e) {
                log.error("@@@kd.scm.mal.formplugin.MalShopCartPlugin.updatePriceAndStock,更新价格或库存异常" + e.getMessage());
            }

            for (DynamicObject dyo : dynamicObjects) {
                String skuId = dyo.getString(diffFields);
                BigDecimal qty = dyo.getBigDecimal("qty");
                PriceInfo skuPrice = priceMap.get(skuId);
                if (skuPrice != null) {
                    BigDecimal taxPrice = CommonUtil.getBigDecimalPro(skuPrice.getShowprice());
                    dyo.set("taxPrice", taxPrice);
                    dyo.set("taxamount", qty.multiply(taxPrice));

                } else {
                    dyo.set("taxPrice", BigDecimal.ZERO);
                    dyo.set("taxamount", BigDecimal.ZERO);
                }

                JdStockInfo jdStockInfo = stockMap.get(skuId);
                if (jdStockInfo != null) {
                    dyo.set("goodsdesc", jdStockInfo.getDesc());
                } else {
                    dyo.set("goodsdesc", StockEnum.SOLDOUT.getName());

                }

            }
        }
        // All rows are saved in one call, using the entity type of the first row; callers must
        // pass a non-empty array.
        SaveServiceHelper.save(dynamicObjects[0].getDataEntityType(), dynamicObjects);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IPageCache cache = this.getPageCache();
        String schemeId = cache.get("cache_schemeid");
        Boolean realDeleteSchemeData = false;
        // Single deletes use cache_goodid or currentPk; batch deletes use cache_goodsid or
        // slectPks, which this class reads but does not write. Each value is a comma-separated
        // list that is split into ids.
        if (StringUtils.equals(cache.get("delete_key"), "singledelete")) {
            if (StringUtils.isNotEmpty(cache.get("cache_isscheme")) && StringUtils.equals("1", cache.get("cache_isscheme"))) {
                String[] goodId = cache.get("cache_goodid").split(",");
                realDeleteSchemeData = MalShopCartUtil.realDeleteSchemeData(this.getView(), schemeId, goodId);
            } else {
                MalShopCartUtil.realDeleteData(cache.get("currentPk").split(","));
            }
        } else if (StringUtils.equals(cache.get("delete_key"), "batchdelete")) {
            if (StringUtils.isNotEmpty(cache.get("cache_isscheme")) && StringUtils.equals("1", cache.get("cache_isscheme"))) {
                String[] goodsId = cache.get("cache_goodsid").split(",");
                realDeleteSchemeData = MalShopCartUtil.realDeleteSchemeData(this.getView(), schemeId, goodsId);
            } else {
                MalShopCartUtil.realDeleteData(cache.get("slectPks").split(","));
            }
        }
        // 删除之后更新数量和金额
        MalShopCartUtil.updateAcountValue(this.getView(),
                MalShopCartUtil.getSelectIndex(this.getView().getControl("cart_entryentity")));
        // When the helper reports that the scheme data was fully deleted and the scheme was opened
        // from its label (isscheme "2"), the whole scheme is deleted as well; otherwise the
        // selection is cleared.
        if (realDeleteSchemeData && StringUtils.equals("2", cache.get("isscheme"))) {
            // 删除整个方案
            this.delScheme();
        } else {
            EntryGrid entryGrid = this.getView().getControl("cart_entryentity");
            entryGrid.selectRows(new int[0], 0);
        }
    }

    /**
     * Appends one grid row per cart bill, using the array index as the row index within this
     * batch. Self-built rows carry the goods id and a numeric stock text, while PRODUCTSOURCE_JD
     * rows carry the sku in both cart_goods and cart_number and the stock description in the stock
     * column.
     */
    protected void showEntryList(final String goodSource, final DynamicObject[] dynamicObjects) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String diffFields = MalShopCartUtil.getDiffFieldsBySource(goodSource);
        for (int i = 0; i < dynamicObjects.length; ++i) {
            DynamicObject dyo = dynamicObjects[i];
            if (dyo == null) {
                return;
            }
            // 购物车记录主键
            vs.set("cart_pk", dyo.get("id"), i);
            // 商品
            if (goodSource.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                vs.set("cart_goods", dyo.get("goods.id"), i);
                vs.set("cart_number", dyo.get(diffFields), i);
                vs.set("cart_stock_qty", this.getSelfStockDesc(CommonUtil.getBigDecimalPro(dyo.get("stockqty"))), i);
                vs.set("cart_desc", dyo.get("goodsdesc"), i);
            } else if (goodSource.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                // 京东商品
                vs.set("cart_goods", dyo.getString(diffFields), i);
                vs.set("cart_number", dyo.getString(diffFields), i);
                vs.set("cart_stock_qty", dyo.get("goodsdesc"), i);
            }
            // 商品图片
            vs.set("cart_pic", dyo.get("goodsimg"), i);
            // 商品名称
            vs.set("cart_name", dyo.get("goodsname"), i);
            // 单价
            vs.set("cart_price", dyo.get("taxprice"), i);
            // 数量
            vs.set("cart_qty", dyo.get("qty"), i);
            // 单位
            vs.set("cart_unit", dyo.get("unit.id"), i);
            // 金额
            vs.set("cart_amount", dyo.get("taxamount"), i);
            // 商品来源
            vs.set("cart_goodsource", dyo.get("goodsource"), i);
            // 供应商
            vs.set("cart_supplier", dyo.get("supplier.id"), i);
        }
        // All rows are created in one batch call after the loop, not one call per row.
        model.batchCreateNewEntryRow("cart_entryentity", vs);
    }

    /**
     * Turns a stock quantity into display text without trailing zeros, for example 12.500 gives
     * "12.5", while zero or any negative quantity gives "0".
     */
    private String getSelfStockDesc(BigDecimal stockqty) {
        String stock = stockqty.stripTrailingZeros().toPlainString();
        if (BigDecimal.ZERO.compareTo(stockqty) >= 0) {
            stock = "0";
        }
        return stock;
    }

    /**
     * Fills the grid from scheme lines. Prices and stock come from the current mall data, not from
     * the cart: self-built goods use shopprice and the available quantity, and third-party skus
     * are fetched in one batch each for price and stock.
     */
    private void showEntryListOfPurScheme(final DynamicObjectCollection dynamicObjects) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            if (StringUtils.equals(dynamicObjects.get(i).getString("goodsentry.goods.source"), ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                skus.add(dynamicObjects.get(i).getString("goodsentry.goods.number"));
            }
        }
        Map<String, PriceInfo> priceInfoMap = JdApiUtil.batchGetJdPriceMap(skus);
        // This fixed address number is used only when the user has no default address; otherwise
        // that address's jdaddressnum is used.
        String defaultJdAdrNum = "19_1607_3155_0";
        if (MalAddressUtil.getDefaultAddress() != null) {
            defaultJdAdrNum = MalAddressUtil.getDefaultAddress().getString("jdaddressnum");
        }
        Map<String, JdStockInfo> stockInfoMap = JdApiUtil.batchGetJdStock(skus, defaultJdAdrNum);

        for (int i = 0; i < dynamicObjects.size(); ++i) {
            if (dynamicObjects.get(i) != null) {
                DynamicObject dyo = (DynamicObject) dynamicObjects.get(i);
                if (dyo != null) {
                    BigDecimal amount = BigDecimal.ZERO;
                    // In scheme mode cart_pk holds the goods id, not a cart bill id; the delete
                    // flow relies on this when it caches cache_goodid.
                    vs.set("cart_pk", dyo.get("goodsentry.goods.id"), i);
                    String source = dyo.getString("goodsentry.goods.source");
                    if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equalsIgnoreCase(source)) {
                        vs.set("cart_stock_qty",
                                this.getSelfStockDesc(MalAddToCartUtil.getAvailableqty(dyo.getString("goodsentry.goods.id"))), i);
                        vs.set("cart_desc", dyo.get("goodsentry.goods.description"), i);
                        vs.set("cart_goods", dyo.getString("goodsentry.goods.id"), i);
                        // 销售价
                        vs.set("cart_price", dyo.getBigDecimal("goodsentry.goods.shopprice"), i);
                        // The amount is quantity times the shop price, for example 4 × 25.00 =
                        // 100.00.
                        amount = dyo.getBigDecimal("goodsentry.qty").multiply(dyo.getBigDecimal("goodsentry.goods.shopprice"));
                    } else if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equalsIgnoreCase(source)) {
                        PriceInfo priceInfo = priceInfoMap.get(dyo.getString("goodsentry.goods.number"));

                        JdStockInfo jdStockInfo = stockInfoMap.get(dyo.getString("goodsentry.goods.number"));
                        if (jdStockInfo != null) {
                            vs.set("cart_stock_qty", jdStockInfo.getDesc(), i);
                        } else {
                            vs.set("cart_stock_qty", ResManager.loadKDString("无货", "MalShopCartPlugin_12", "scm-mal-formplugin", new Object[0]), i);
                        }
                        // When no price comes back the row shows price 0, and amount keeps its
                        // initial zero.
                        if (priceInfo != null) {
                            vs.set("cart_price", priceInfo.getShowprice(), i);
                            amount = dyo.getBigDecimal("goodsentry.qty").multiply(priceInfo.getShowprice());
                        } else {
                            vs.set("cart_price", 0, i);
                        }
                        vs.set("cart_goods", dyo.getString("goodsentry.goods.number"), i);
                    }
                    vs.set("cart_number", dyo.getString("goodsentry.goods.number"), i);
                    vs.set("cart_pic", dyo.get("goodsentry.goods.thumbnail"), i);
                    vs.set("cart_name", dyo.get("goodsentry.goods.name"), i);
                    vs.set("cart_qty", dyo.getBigDecimal("goodsentry.qty"), i);
                    vs.set("cart_unit", dyo.get("goodsentry.goods.unit.id"), i);
                    vs.set("cart_amount", amount, i);
                    vs.set("cart_goodsource", dyo.get("goodsentry.goods.source"), i);
                    vs.set("cart_supplier", dyo.get("goodsentry.goods.supplier.id"), i);
                }
            }
        }
        model.batchCreateNewEntryRow("cart_entryentity", vs);
    }

    /**
     * 点击表格行时的事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        String entryKey = grid.getKey();
        if ("cart_entryentity".equals(entryKey)) {
            // 获取所有已选择行数
            int[] selectedIndex = MalShopCartUtil.getSelectIndex(this.getView().getControl("cart_entryentity"));
            MalShopCartUtil.updateAcountValue(this.getView(), selectedIndex);
        }
    }

    /**
     * Checkout. It needs at least one selected row, all from one source; self-built goods must
     * pass the shelf and supplier check, and third-party skus must be on shelf with valid stock
     * and price. Only then does it open the order form that fits the source.
     */
    protected void openMakeOrderPage() {
        // 获取选中的行
        int[] selectedIndex = MalShopCartUtil.getSelectIndex(this.getView().getControl("cart_entryentity"));
        if (selectedIndex.length <= 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择一条商品记录。", "MalShopCartPlugin_16", "scm-mal-formplugin", new Object[0]));
            return;
        }

        // 获取选择的行 返回值是dycol,并且做了去重
        DynamicObjectCollection selectedRowsDyObject =
                MalShopCartUtil.getSelectedDyObject(selectedIndex, this.getView().getControl("cart_entryentity"));
        // 判断选择的商品 来源是否相同
        if (MalShopCartUtil.isSameSource(selectedRowsDyObject)) {

            // 是自建商品时，判断是否为上架且未被冻结的商品。
            List<String> prodIdList = MalShopCartUtil.getSkuMapBySource(selectedRowsDyObject).get("prodIdList");
            List<String> skuList = MalShopCartUtil.getSkuMapBySource(selectedRowsDyObject).get("skuList");
            if (!MalShopCartUtil.isSelfGoods(prodIdList, this.getView())) {
                return;
            }
            // The third-party checks run only when the selection has third-party skus; a selection
            // of self-built goods goes straight to the order form.
            if (skuList.size() > 0) {
                // 判断选择的商品是否已下架，如若已下架，给提示信息。
                List<String> offList = MalJdProductUtil.checkJdSkuStates(skuList);
                if (offList.size() > 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("选择的商品部分已下架，请联系商家或管理员。", "MalShopCartPlugin_13", "scm-mal-formplugin",
                                    new Object[0]),
                            ResManager.loadKDString("商品编码：", "MalShopCartPlugin_7", "scm-mal-formplugin", new Object[0]) + "\n"
                                    + MalProductUtil.formatProdNumber(offList),
                            MessageTypes.Default);
                    return;
                }

                // 判断选择的商品是否存在缺货或者价格异常，如有，给出提示信息。
                List<String> malList = MalShopCartUtil.isMalGoods(selectedRowsDyObject);
                if (malList.size() > 0) {
                    this.getView()
                            .showMessage(
                                    ResManager.loadKDString("选择的商品部分缺货或价格异常，请联系商家或管理员。", "MalShopCartPlugin_14", "scm-mal-formplugin",
                                            new Object[0]),
                                    ResManager.loadKDString("商品编码：", "MalShopCartPlugin_7", "scm-mal-formplugin", new Object[0]) + "\n"
                                            + MalProductUtil.formatProdNumber(malList),
                                    MessageTypes.Default);
                    return;
                }
            }

            // 显示下单页面
            Map<String, Object> customFilter = new HashMap<String, Object>();
            customFilter.put("slectProd", MalShopCartUtil.dyoColToMap(selectedRowsDyObject));
            // The amount is the selected total cached elsewhere when totals are updated, so it
            // reflects the last selection change.
            customFilter.put("param_amount", this.getPageCache().get("cart_select_amount"));

            ShowType showType = MainPageUtils.getShowType(this.getView().getFormShowParameter());
            customFilter.put("opentype", showType);
            // 用于从购物车过来时，更改缓存。因为返回commonview时，打开的页面内容是commonview的缓存。
            customFilter.put("fromCart", this.getPageCache().get("fromCart"));
            // 设置关闭回调
            CloseCallBack callBack = new CloseCallBack();
            callBack.setClassName(this.getClass().getName());
            callBack.setActionId("mal_makeorder");
            // The form is chosen by the first row's source; the earlier same-source check makes
            // this hold for every selected row.
            if (selectedRowsDyObject.get(0).getString("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_makeorder", customFilter, callBack, showType));
            } else {
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_jdmakeorder", customFilter, callBack, showType));
            }
        } else {
            this.getView()
                    .showMessage(ResManager.loadKDString("来源自建商城和京东商城的商品需分别结算。", "MalShopCartPlugin_15",
                            "scm-mal-formplugin", new Object[0]));
        }
    }

    /**
     * 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 跳转到详情之前，判断是否有修改数量输入框，如有且数量变更了，保存修改数量
        MalShopCartUtil.saveAllChangedQty(this.getView());

        IEntryOperate entryOperate = this.getModel();
        int currentIndex = entryOperate.getEntryCurrentRowIndex("cart_entryentity");
        DynamicObject row = entryOperate.getEntryRowEntity("cart_entryentity", currentIndex);
        String goodsId = row.getString("cart_goods");
        String source = row.getString("cart_goodsource");
        String caption = row.getString("cart_name");
        // 如果源是京东，之前初始化页面可能因没查到价格或库存，而出现异常
        if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(source) && (null == row.getString("cart_price")
                || null == row.getString("cart_stock_qty") || row.getString("cart_stock_qty").isEmpty())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("商品价格或者库存异常,无法查看详情。", "MalShopCartPlugin_17", "scm-mal-formplugin", new Object[0]));
            return;
        }

        MainPageUtils.showDetailPage(this.getView(), goodsId, source, caption, MainPageUtils.getShowType(this.getPageCache()));
    }

    /**
     * 搜索事件
     */
    @Override
    public void search(SearchEnterEvent event) {
        // 跳转到搜索之前，判断是否有修改数量输入框，如有且数量变更了，保存修改数量
        MalShopCartUtil.saveAllChangedQty(this.getView());
        MalSearchUtils.toSearch("searchap", event, this, MainPageUtils.getShowType(this.getView().getFormShowParameter()));
    }

}
