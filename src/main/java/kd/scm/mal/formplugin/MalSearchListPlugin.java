package kd.scm.mal.formplugin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.StyleUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.service.impl.SelectByNewStrategy;
import kd.scm.mal.common.service.impl.SelectBySalesStrategy;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalSearchUtils;
import kd.scm.mal.formplugin.util.MalAdd2OftenbuyUtil;
import kd.scm.mal.common.util.MalProductUtil;

import net.sf.json.JSONArray;

/**
 * Registered directly as the hyperlink, search-enter and data-bind listener of its controls; plain
 * clicks on containers, buttons and labels reach click because registerListener and onGetControl
 * add this plugin as their click listener.
 */
public class MalSearchListPlugin extends AbstractFormPlugin
        implements HyperLinkClickListener, SearchEnterListener, EntryGridBindDataListener {

    /**
     * Custom show parameter holding the field names to search; it may arrive either as a
     * URL-encoded JSON array string or as a list.
     */
    private static final String SEARCHFIELDS = "searchFields";
    /**
     * Shared logger used for the filter-panel trace messages and the decoding exception in
     * afterCreateNewData.
     */
    private static Log log = LogFactory.getLog(MalSearchListPlugin.class);
    /**
     * Key of the search box control; search only reacts to enter events whose source has this key.
     */
    private static final String SEARCHAP = "searchap";
    /**
     * Card entry that shows one row per product; row i is filled from element i of the list passed
     * to showSearchList.
     */
    private static final String SEARCH_ENTRYENTITY = "search_entryentity";
    private static final String SEARCH_IMG = "searchgoods_img";
    private static final String SEARCH_PRICE = "searchgoods_price";
    private static final String SEARCH_NAME = "searchgoods_name";
    private static final String PRODUCT_SOURCE = "productgoods_source";
    private static final String PRODUCT_SUPPLIER = "supplier";
    /**
     * Entry field holding the product id, read back by card clicks, add-to-cart and
     * add-to-often-buy.
     */
    private static final String SEARCH_PK = "searchgoods_pk";
    /**
     * Container for the "my order" shortcut; it is handled both in click registration and in
     * beforeClick.
     */
    private static final String MYORDER_FLEX = "myorderflex";
    private static final String MYCART_FLEX = "mycartflex";
    /**
     * Label key showing the cart count; afterCreateNewData also uses the same text as a page cache
     * key for that count.
     */
    private static final String CART_NO = "cartno";
    private static final String BTNCOMPLEX = "btncomplex";
    private static final String BTNPRICE = "btnprice";
    private static final String BTNSALES = "btnsales";
    private static final String CBQYSP = "cbqysp";// 是否显示签约商品
    private static final String TEXTFIELDPRICE0 = "textfieldprice0";// 最低价格
    private static final String TEXTFIELDPRICE1 = "textfieldprice1";// 最高价格
    private static final String BTNCONFIRM = "btnconfirm";// 确认按钮
    /**
     * Optional label showing how many products remain after filtering; setFilterPanelSizeLabel
     * skips it when the form lacks it.
     */
    private static final String LABELNUM = "labelnum";
    // 缓存
    private static final String CACHE_STARTPRICE = "CACHE_STARTPRICE";
    /**
     * Upper bound of the confirmed price range; an empty upper input is stored as "2.147483647E9",
     * the text of the open-ended default.
     */
    private static final String CACHE_ENDPRICE = "CACHE_ENDPRICE";
    /**
     * Signed-goods checkbox state: "1" when checked, "0" when cleared, absent before the checkbox
     * is first touched.
     */
    private static final String CACHE_ISQYSP = "CACHE_ISQYSP";
    /**
     * Search field names of the last initial search joined with "_", for example ["name","number"]
     * becomes "name_number".
     */
    private static final String CACHE_SEARCHFIELDSTR = "CACHE_SEARCHFIELDSTR";
    private static final String CACHE_SEARCHCONTENT = "CACHE_SEARCHCONTENT";
    /**
     * Holds the current price sort label text; goodsSortByShopPriceFromCache reapplies it after
     * filter changes.
     */
    private static final String CACHE_PRICESORT = "CACHE_PRICESORT";// 价格排序方式
    /**
     * Full, unfiltered result of the last search as JSON; every filter and sort handler starts
     * from this list, so it must not be overwritten by a filtered list.
     */
    private static final String CACHE_PRODUCTLIST = "CACHE_PRODUCTLIST";
    /**
     * Holds the current sales sort label text; it only drives the toggle of the sales button and
     * is not reapplied by the filter handlers.
     */
    private static final String CACHE_SALESSORT = "CACHE_SALESSORT";// 销量排序方式
    /**
     * Filtered list currently shown, as JSON; entryGridBindData uses it to match bound rows to
     * products, and searches remove it so binding falls back to the full list.
     */
    private static final String CACHE_SHOWLIST = "CACHE_SHOWLIST";// 当前展示的商品列表
    // 商品展示策略参数
    private static final String SELECTBYSTRATEGY = "strategy";
    // 排序方式排列（降序/升序）
    private static final String PRICEDOWN = getMsgFaileds();// 价格↓
    /**
     * The four localized sort labels are both shown as button captions and stored as sort state,
     * so the toggles compare the cached text against these strings.
     */
    private static final String PRICEUP = getMsgMap();// 价格↑
    private static final String SALESDOWN = getMsgData();// 销量↓
    private static final String SALESUP = getMsgOperation();// 销量↑

    // 分类过滤面板容器
    private static final String CATEGORYFILTERCONTAINERKEY = "categoryfiltercontainer";
    // 商城(来源)过滤面板容器
    private static final String MALFILTERPANELKEY = "malfiltercontainer";
    // 分类前缀
    private static final String PREFIXCATEGORYLB = "filterpanel";
    // 当前分类编码
    private static final String CACHE_CATEGORY = "CACHE_CATEGORY";
    // 全部分类
    private static final String FILTERCATEGORYALL = PREFIXCATEGORYLB + "_" + "-1";
    // 全部商城
    private static final String FILTERMALALL = "mal_all";
    // 商城(来源)自营
    private static final String FILTERMALSELF = "mal_self";
    // 商城(来源)京东
    private static final String FILTERMALJD = "mal_jd";
    // 商城(来源)前缀
    private static final String PREFIXMALLB = "mal";
    // 当前商城(来源)
    private static final String CACHE_MAL = "CACHE_MAL";
    // 旧分类
    private static final String CACHE_OLDCAT = "CACHE_OLDCAT";
    // 全部商城
    private static final String ALL = "all";

    /**
     * Loads the localized descending price label from resource key MalSearchListPlugin_0 of the
     * scm-mal-formplugin project; the next three methods do the same for the other sort labels.
     */
    private static String getMsgFaileds() {
        return ResManager.loadKDString("价格↓", "MalSearchListPlugin_0", "scm-mal-formplugin");
    }

    private static String getMsgMap() {
        return ResManager.loadKDString("价格↑", "MalSearchListPlugin_1", "scm-mal-formplugin");
    }

    private static String getMsgData() {
        return ResManager.loadKDString("销量↓", "MalSearchListPlugin_2", "scm-mal-formplugin");
    }

    private static String getMsgOperation() {
        return ResManager.loadKDString("销量↑", "MalSearchListPlugin_3", "scm-mal-formplugin");
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * Re-applies the "signed goods" and "price down" markers on each bind, since card rows are
     * rebound when paging and the markers set in showSearchList only cover row creation.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 显示降价与签约商品标识
        List<GoodsInfo> productList = new ArrayList();
        // The shown list is preferred because after filtering its order matches the entry rows;
        // right after a search it has been removed and the full list, which is then what is
        // displayed, is used instead.
        String showListStr = this.getPageCache().get(CACHE_SHOWLIST);
        if (null == showListStr) {
            showListStr = this.getPageCache().get(CACHE_PRODUCTLIST);
        }
        if (null != showListStr) {
            productList = SerializationUtils
                    .fromJsonStringToList(showListStr, GoodsInfo.class);
        }
        CardEntry cardEntry = (CardEntry) this.getControl(SEARCH_ENTRYENTITY);
        // i walks the product list from the event's start index while index counts rows within
        // this bind; for example start 20, 10 rows and 25 products give i 20..24 with index 0..4,
        // and the loop stops at whichever side runs out.
        int i = e.getStartIndex();
        for (int index = 0; i < productList.size() && index < e.getRows().size(); index++, i++) {
            // Both markers are hidden first so a reused row never keeps a marker from the product
            // it showed before.
            cardEntry.setChildVisible(false, index, "pricedown");
            cardEntry.setChildVisible(false, index, "qysp");
            // The signed marker is only shown when centralpurtype is "1" and the form actually
            // contains a qysp control.
            if ("1".equals(productList.get(i).getCentralpurtype()) &&
                    this.getView().getControl("qysp") != null) {
                cardEntry.setChildVisible(true, index, "qysp");
            }
            // priceDown was set by MainPageUtils.isPriceDown before the list was cached, so the
            // flag survives the JSON round trip.
            if (productList.get(i).isPriceDown()) {
                cardEntry.setChildVisible(true, index, "pricedown");
            }
        }
    }

    // 注册事件监听
    public void registerListener(EventObject e) {
        // Wires the card entry, search box, containers, the optional sort and confirm buttons and
        // the two static "all" labels to this plugin; labels created later are wired in
        // onGetControl instead.
        super.registerListener(e);
        CardEntry grid = (CardEntry) this.getView().getControl(SEARCH_ENTRYENTITY);
        // entryGrid添加HyperLinkClickListener
        grid.addHyperClickListener(this);
        // Data-bind listener is what triggers entryGridBindData for the marker visibility.
        grid.addDataBindListener(this);

        kd.bos.form.control.Search search = (Search) this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
        // Clicking the card image container opens the product detail through click.
        kd.bos.form.container.Container imgContainer =
                (kd.bos.form.container.Container) this.getControl("card_img_content");
        imgContainer.addClickListener(this);
        kd.bos.form.container.Container myOrderContainer =
                (kd.bos.form.container.Container) this.getControl(MYORDER_FLEX);
        myOrderContainer.addClickListener(this);
        kd.bos.form.container.Container myCartContainer =
                (kd.bos.form.container.Container) this.getControl(MYCART_FLEX);
        myCartContainer.addClickListener(this);
        // 绑定综合、价格排序、销量排序按钮事件
        kd.bos.form.control.Button btncomplex =
                (kd.bos.form.control.Button) this.getView().getControl(BTNCOMPLEX);
        // Sort and confirm buttons are optional in the form, so each is checked for null before
        // wiring.
        if (btncomplex != null) {
            btncomplex.addClickListener(this);
        }
        kd.bos.form.control.Button btnprice =
                (kd.bos.form.control.Button) this.getView().getControl(BTNPRICE);
        if (btnprice != null) {
            btnprice.addClickListener(this);
        }
        kd.bos.form.control.Button btnsales =
                (kd.bos.form.control.Button) this.getView().getControl(BTNSALES);
        if (btnsales != null) {
            btnsales.addClickListener(this);
        }
        kd.bos.form.control.Button btnconfirm =
                (kd.bos.form.control.Button) this.getView().getControl(BTNCONFIRM);
        if (btnconfirm != null) {
            btnconfirm.addClickListener(this);
        }

        // 全部分类标签添加clickListener
        Label labelCategory = (Label) this.getView().getControl(FILTERCATEGORYALL);
        // The static "all categories" label uses the same filterpanel_ prefix as the dynamic ones,
        // so its click runs the category branch with category "-1".
        if (labelCategory != null) {
            labelCategory.addClickListener(this);
        }

        // 全部商城标签添加clickListener
        Label labelMalAll = (Label) this.getView().getControl(FILTERMALALL);
        // The static "all sources" label key mal_all splits into "mal" and "all", so its click
        // runs the source branch with mal "all", which keeps every product.
        if (labelMalAll != null) {
            labelMalAll.addClickListener(this);
        }
        // Shows the current cart count as soon as listeners are registered.
        this.updateCartNo();
    }

    /**
     * 卡片、排序按钮、价格确认按钮及过滤标签的点击事件
     * 
     * @param evt
     */
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key: the image container opens details, and button
        // keys select sorting, price confirmation, category filtering or source filtering; several
        // branches are tested in turn but keys are distinct.
        super.click(evt);
        kd.bos.form.container.Container source = null;
        Button btn = null;

        // The event source can be a container or a button, so both casts are guarded by
        // instanceof.
        if (evt.getSource() instanceof Container) {
            source = (kd.bos.form.container.Container) evt.getSource();
        }
        if (evt.getSource() instanceof Button) {
            btn = (Button) evt.getSource();
        }

        if (source != null) {
            // Values are read from the container's model, which points at the card row that was
            // clicked.
            if (StringUtils.equals("card_img_content", source.getKey())) {
                String productId = String.valueOf(source.getModel().getValue(SEARCH_PK));
                String sourceFrom = String.valueOf(source.getModel().getValue(PRODUCT_SOURCE));
                MainPageUtils.showDetailPage(this.getView(), productId, sourceFrom,
                        String.valueOf(source.getModel().getValue(SEARCH_NAME)),
                        MainPageUtils.getShowType(this.getView().getFormShowParameter()));
            }
        }

        // 综合
        if (btn != null) {
            // "Complex" order means the filtered list in its cached search order: the price sort
            // key is removed so later filter clicks do not re-sort, while the sales toggle text is
            // left as it is.
            if (StringUtils.equals(BTNCOMPLEX, btn.getKey())) {
                this.getPageCache().remove(CACHE_PRICESORT);
                List<GoodsInfo> productList = SerializationUtils.fromJsonStringToList(
                        this.getPageCache().get(CACHE_PRODUCTLIST), GoodsInfo.class);
                // Filters are applied innermost first: source, then category, then price range,
                // then signed goods.
                productList = goodsQyspFilterFromCache(goodsShoppriceFilterFromCache(goodsFilterByCategoryFromCache(goodsFilterByMalFromCache(productList))));
                this.setFilterPanelSizeLabel(productList.size());
                // 临时缓存过滤条件
                Map<String, String> filterCache = this.getFilterCache();
                refreshData(productList);
                // 重新缓存过滤条件
                this.recache(filterCache);
                // Only the complex button gets the active style; the other two are reset without
                // changing their captions.
                this.clikStyleChange(BTNPRICE, false, null);
                this.clikStyleChange(BTNCOMPLEX, true, null);
                this.clikStyleChange(BTNSALES, false, null);
            }
        }

        // 价格排序
        if (btn != null) {
            if (StringUtils.equals(BTNPRICE, btn.getKey())) {
                // Toggle state: no cached text means descending first; afterwards each click flips
                // it, for example null becomes the descending label with orderby 1, and a cached
                // descending label becomes the ascending label with orderby 0.
                String changeText = this.getPageCache().get(CACHE_PRICESORT);// 获取排序方式缓存
                int orderby = 0;
                if (changeText != null) {
                    // 价格↑=>价格↓,按价格降序
                    if (PRICEUP.equals(changeText)) {
                        changeText = PRICEDOWN;
                        orderby = 1;
                    } else {// 价格↓=>价格↑,按价格升序
                        changeText = PRICEUP;
                        orderby = 0;
                    }
                } else {// 价格↓,按价格降序
                    changeText = PRICEDOWN;
                    orderby = 1;
                }
                // With no cached search result only the button styles change and the sort text is
                // not stored, so the next click starts again at descending.
                if (this.getPageCache().get(CACHE_PRODUCTLIST) != null
                        && StringUtils.isNotEmpty(this.getPageCache().get(CACHE_PRODUCTLIST))) {
                    List<GoodsInfo> productList = SerializationUtils.fromJsonStringToList(
                            this.getPageCache().get(CACHE_PRODUCTLIST), GoodsInfo.class);
                    productList = goodsFilterByMalFromCache(productList);
                    productList = goodsFilterByCategoryFromCache(productList);
                    productList = goodsShoppriceFilterFromCache(productList);
                    productList = goodsQyspFilterFromCache(productList);
                    // goodsSort sorts the list in place, so the filtered list itself is reordered
                    // before display.
                    this.goodsSort(productList, orderby);
                    this.setFilterPanelSizeLabel(productList.size());
                    // 临时缓存过滤条件
                    Map<String, String> filterCache = this.getFilterCache();
                    refreshData(productList);
                    // 重新缓存过滤条件
                    this.recache(filterCache);
                    // Stored after recache so the new direction is kept rather than overwritten by
                    // the snapshot, which never includes the sort keys anyway.
                    this.getPageCache().put(CACHE_PRICESORT, changeText);
                }
                // The active price button's caption is replaced by the arrow label of the new
                // direction.
                this.clikStyleChange(BTNPRICE, true, changeText);
                this.clikStyleChange(BTNCOMPLEX, false, null);
                this.clikStyleChange(BTNSALES, false, null);
            }
        }

        // 销量排序
        if (btn != null) {
            if (StringUtils.equals(BTNSALES, btn.getKey())) {
                // Same toggle as the price button but on CACHE_SALESSORT: the first click sorts by
                // sales descending and later clicks alternate.
                String changeText = this.getPageCache().get(CACHE_SALESSORT);// 获取排序方式缓存
                int orderby = 0;
                if (changeText != null) {

                    // 销量↑=>销量↓,按销量降序
                    if (SALESUP.equals(changeText)) {
                        changeText = SALESDOWN;
                        orderby = 1;
                    } else {// 销量↓=>销量↑,按销量升序
                        changeText = SALESUP;
                        orderby = 0;
                    }
                } else {// 销量↓,按销量降序
                    changeText = SALESDOWN;
                    orderby = 1;
                }
                if (this.getPageCache().get(CACHE_PRODUCTLIST) != null
                        && StringUtils.isNotEmpty(this.getPageCache().get(CACHE_PRODUCTLIST))) {
                    List<GoodsInfo> productList = SerializationUtils.fromJsonStringToList(
                            this.getPageCache().get(CACHE_PRODUCTLIST), GoodsInfo.class);
                    this.setFilterPanelSizeLabel(productList.size());
                    productList = goodsFilterByMalFromCache(productList);
                    productList = goodsFilterByCategoryFromCache(productList);
                    productList = goodsShoppriceFilterFromCache(productList);
                    productList = goodsQyspFilterFromCache(productList);
                    // Sales order is applied only here; later filter clicks reapply the price sort
                    // from cache, not this one.
                    this.goodsSortBySales(productList, orderby);
                    this.setFilterPanelSizeLabel(productList.size());
                    // 临时缓存过滤条件
                    Map<String, String> filterCache = this.getFilterCache();
                    refreshData(productList);
                    // 重新缓存过滤条件
                    this.recache(filterCache);
                    this.getPageCache().put(CACHE_SALESSORT, changeText);
                }
                this.clikStyleChange(BTNPRICE, false, null);
                this.clikStyleChange(BTNCOMPLEX, false, null);
                // Only the sales button receives the new caption and active style.
                this.clikStyleChange(BTNSALES, true, changeText);
            }
        }

        // 输入价格后提交按钮
        if (btn != null) {
            if (StringUtils.equals(BTNCONFIRM, btn.getKey())) {
                // Both inputs are trimmed so that whitespace-only input counts as empty.
                String startPricestr = ((String) this.getModel().getValue(TEXTFIELDPRICE0)).trim();
                String endPricestr = ((String) this.getModel().getValue(TEXTFIELDPRICE1)).trim();
                // An empty bound is allowed; a non-empty one must pass both the double and
                // positive-number checks or a message is shown and nothing is filtered.
                if (startPricestr.length() > 0
                        && (!ValidateMatchUtil.isDouble(startPricestr)
                                || !ValidateMatchUtil.isPositiveNumber(startPricestr))
                        || (endPricestr.length() > 0
                                && (!ValidateMatchUtil.isDouble(endPricestr)
                                        || !ValidateMatchUtil.isPositiveNumber(endPricestr)))) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("请输入正确的价格。",
                                    "MalSearchListPlugin_4", "scm-mal-formplugin"));
                    return;
                }

                // Empty bounds become an open range: "" and "50" give the inclusive range [0, 50],
                // while "10" and "" give [10, 2147483647].
                double startPrice =
                        Double.parseDouble(startPricestr.equals("") ? "0" : startPricestr);
                double endPrice =
                        Double.parseDouble(endPricestr.equals("") ? "2147483647" : endPricestr);
                List<GoodsInfo> productList =
                        SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHE_PRODUCTLIST),
                                GoodsInfo.class);
                productList = goodsFilterByMalFromCache(productList);
                productList = goodsFilterByCategoryFromCache(productList);
                // The typed bounds are used directly instead of the cache, since the cache still
                // holds the previous range at this point.
                productList = goodsShoppriceFilter(productList, startPrice, endPrice);
                productList = goodsQyspFilterFromCache(productList);
                // The cached price sort direction is reapplied after filtering so the order the
                // user chose survives the new range.
                productList = goodsSortByShopPriceFromCache(productList);
                this.setFilterPanelSizeLabel(productList.size());
                // 临时缓存过滤条件
                Map<String, String> filterMap = this.getFilterCache();
                refreshData(productList);
                // 重新缓存过滤条件
                this.recache(filterMap);
                // The new range is stored only after recache; otherwise the snapshot would restore
                // the old range.
                this.getPageCache().put(CACHE_STARTPRICE, startPrice + "");
                this.getPageCache().put(CACHE_ENDPRICE, endPrice + "");
            }
        }

        // 商品分类
        if (btn != null) {
            // Category label keys have the form filterpanel_<category number in lower case>, for
            // example filterpanel_-1 for all categories.
            if (btn.getKey() != null && btn.getKey().split("_").length > 1) {
                if (StringUtils.equals(PREFIXCATEGORYLB, btn.getKey().split("_")[0])) {
                    log.info("@@过滤面板分类点击事件开始------------");
                    log.info("@@btn.getKey()：" + btn.getKey());// 格式“filterpanel_{分类编码}”，如filterpanel_-1
                    List<GoodsInfo> productList =
                            SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHE_PRODUCTLIST),
                                    GoodsInfo.class);
                    log.info("@@从缓存中获取productList：" + productList.size());
                    productList = goodsFilterByMalFromCache(productList);
                    log.info("@@商城过滤后productList：" + productList.size());
                    // The other cached filters are applied before the clicked category, which
                    // replaces any category stored in the cache.
                    productList = goodsShoppriceFilterFromCache(productList);
                    log.info("@@价格过滤后productList：" + productList.size());
                    productList = goodsQyspFilterFromCache(productList);
                    log.info("@@签约商品过滤后productList：" + productList.size());
                    // The second key segment is the category number; "-1" makes
                    // goodsFilterByCategory return the list unchanged.
                    String category = btn.getKey().split("_")[1];
                    productList = goodsFilterByCategory(productList, category);
                    log.info("@@分类过滤的category：" + category);
                    log.info("@@分类过滤后productList：" + productList.size());
                    productList = goodsSortByShopPriceFromCache(productList);
                    log.info("@@价格排序后productList：" + productList.size());
                    this.setFilterPanelSizeLabel(productList.size());
                    // 去掉旧分类的样式
                    if (StringUtils.isEmpty(this.getPageCache().get(CACHE_CATEGORY))) {
                        StyleUtil.setControlerColor(this.getView(), FILTERCATEGORYALL, "", "");
                    }

                    // When a different category was selected before, its label loses the highlight
                    // before the clicked one gets it.
                    if (!StringUtils.equals(category, this.getPageCache().get(CACHE_CATEGORY))) {
                        StyleUtil.setControlerColor(this.getView(),
                                PREFIXCATEGORYLB + "_" + this.getPageCache().get(CACHE_CATEGORY), "", "");
                    }
                    // 设置新分类样式并缓存
                    StyleUtil.setControlerColor(this.getView(), btn.getKey(), "#FFFFFF", "#FC8555");
                    Map<String, String> filterMap = this.getFilterCache();
                    refreshData(productList);
                    // 重新缓存过滤条件
                    this.recache(filterMap);

                    // The category is stored after recache so that the new selection replaces the
                    // one restored from the snapshot.
                    this.getPageCache().put(CACHE_CATEGORY, category);
                    log.info("@@最后的productlist:" + productList.size());
                    log.info("@@过滤面板分类点击事件结束------------");
                }
            }
        }

        // 商城（来源）
        if (btn != null) {
            // Source label keys have the form mal_<source value>, as built in initMalFilterPanel,
            // plus the static mal_all.
            if (btn.getKey() != null && btn.getKey().split("_").length > 1) {
                if (StringUtils.equals(PREFIXMALLB, btn.getKey().split("_")[0])) {
                    List<GoodsInfo> productList =
                            SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHE_PRODUCTLIST),
                                    GoodsInfo.class);
                    String mal = btn.getKey().split("_")[1];
                    // The clicked source replaces the cached one; the price, signed-goods and
                    // category filters still come from the cache.
                    productList = goodsFilterByMal(productList, mal);
                    productList = goodsShoppriceFilterFromCache(productList);
                    productList = goodsQyspFilterFromCache(productList);
                    productList = goodsFilterByCategoryFromCache(productList);
                    productList = goodsSortByShopPriceFromCache(productList);
                    this.setFilterPanelSizeLabel(productList.size());
                    // 去掉旧商城（来源）的样式
                    if (StringUtils.isEmpty(this.getPageCache().get(CACHE_MAL))) {
                        StyleUtil.setControlerColor(this.getView(), FILTERMALALL, "", "");
                    } else {
                        if (!StringUtils.equals(mal, this.getPageCache().get(CACHE_MAL))) {
                            StyleUtil.setControlerColor(this.getView(),
                                    PREFIXMALLB + "_" + this.getPageCache().get(CACHE_MAL), "", "");
                        }
                    }
                    // 设置新商城（来源）样式并缓存
                    StyleUtil.setControlerColor(this.getView(), btn.getKey(), "#FFFFFF", "#FC8555");
                    Map<String, String> filterMap = this.getFilterCache();
                    refreshData(productList);
                    // 重新缓存过滤条件
                    this.recache(filterMap);
                    // The source is stored after recache so the new value is the one kept.
                    this.getPageCache().put(CACHE_MAL, mal);
                }
            }
        }

    }

    // 商品按销量排序，0为升序，其他为降序
    public void goodsSortBySales(List<GoodsInfo> productList, int orderby) {
        // sort(Comparator<? super T> c)这里的Comparator就是我们所需要的排序的规则。返回值一个正整数
        // （表示前面的数字比较大，需要排在后面）
        if (orderby == 0) {
            // Sorts in place by the natural order of getSales; with orderby 1 the same comparator
            // is reversed.
            productList.sort(Comparator.comparing(GoodsInfo::getSales));
        } else {
            productList.sort(Comparator.comparing(GoodsInfo::getSales).reversed());
        }
    }

    /**
     * Keeps products whose source equals either the display name or the value of the matching
     * ProductSourceEnum entry, so both forms of stored source are accepted; "all" returns the list
     * unchanged.
     */
    private List<GoodsInfo> goodsFilterByMal(List<GoodsInfo> productList, String mal) {
        if (mal.equals(ALL)) {
            return productList;
        }
        return productList.stream().filter(a -> {
            String malName = "";
            String malVal = "";
            // If mal matches neither enum value, malName and malVal stay empty and only products
            // whose source is an empty string are kept.
            if (mal.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                malName = ProductSourceEnum.PRODUCTSOURCE_SELF.getName();
                malVal = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal();
            }
            if (mal.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                malName = ProductSourceEnum.PRODUCTSOURCE_JD.getName();
                malVal = ProductSourceEnum.PRODUCTSOURCE_JD.getVal();
            }
            return a.getProductSource().equals(malName) || a.getProductSource().equals(malVal);
        }).collect(Collectors.toList());
    }

    /**
     * Same matching as goodsFilterByMal but driven by CACHE_MAL; with that key missing or empty
     * the list is returned unchanged.
     */
    private List<GoodsInfo> goodsFilterByMalFromCache(List<GoodsInfo> productList) {
        if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_MAL))) {
            if (this.getPageCache().get(CACHE_MAL).equals(ALL)) {
                return productList;
            }
            return productList.stream().filter(a -> {
                String malName = "";
                String malVal = "";
                if (this.getPageCache().get(CACHE_MAL).equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                    malName = ProductSourceEnum.PRODUCTSOURCE_SELF.getName();
                    malVal = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal();
                }
                if (this.getPageCache().get(CACHE_MAL).equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                    malName = ProductSourceEnum.PRODUCTSOURCE_JD.getName();
                    malVal = ProductSourceEnum.PRODUCTSOURCE_JD.getVal();
                }
                return a.getProductSource().equals(malName) || a.getProductSource().equals(malVal);
            }).collect(Collectors.toList());
        }
        return productList;
    }

    /**
     * Applies the cached category only when one is set; an empty cache means no category filter.
     */
    private List<GoodsInfo> goodsFilterByCategoryFromCache(List<GoodsInfo> productList) {
        if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_CATEGORY))) {
            return goodsFilterByCategory(productList, this.getPageCache().get(CACHE_CATEGORY));
        }
        return productList;
    }

    private List<GoodsInfo> goodsFilterByCategory(List<GoodsInfo> productList, String category) {
        // "-1" is the code of the "all categories" label.
        if (StringUtils.equals(category, "-1")) {// 全部分类
            return productList;
        }
        // Compared case-insensitively because label keys carry the category number in lower case,
        // while products keep its original case.
        return productList.stream()
                .filter(a -> StringUtils.equalsIgnoreCase(a.getCategoryNumber(), category))
                .collect(Collectors.toList());
    }

    // 价格区间过滤，包含起始价和结束价
    private List<GoodsInfo> goodsShoppriceFilter(List<GoodsInfo> productList, double startPrice,
            double endPrice) {
        // Both bounds are inclusive and compared with BigDecimal.compareTo, which ignores scale,
        // so a price of 50.00 passes the range [0, 50].
        List<GoodsInfo> goodsInfos = productList.stream().filter(a -> {
            if (a.getShopPrice().compareTo(BigDecimal.valueOf(startPrice)) >= 0
                    && a.getShopPrice().compareTo(BigDecimal.valueOf(endPrice)) <= 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        return goodsInfos;
    }

    /**
     * 商品按价格进行排序，0为升序，其他为降序
     * 
     * @param productList
     * @param orderby
     */
    public void goodsSort(List<GoodsInfo> productList, int orderby) {
        // sort(Comparator<? super T> c)这里的Comparator就是我们所需要的排序的规则。返回值一个正整数
        // （表示前面的数字比较大，需要排在后面）
        if (orderby == 0) {
            // Sorts in place by the natural BigDecimal order of the shop price; orderby 1 reverses
            // it for descending.
            productList.sort(Comparator.comparing(GoodsInfo::getShopPrice));
        } else {
            productList.sort(Comparator.comparing(GoodsInfo::getShopPrice).reversed());
        }
    }

    /**
     * 刷新分录数据，保留商品列表缓存
     * 
     */
    private void refreshData(List<GoodsInfo> productList) {
        // Clears and refills the card entry from the given list, and records that list as the
        // shown list for entryGridBindData.
        log.info("分录加载开始");
        this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
        this.showSearchList(productList);
        // The full list is read before the rebuild and written back at the end, so
        // CACHE_PRODUCTLIST holds the same value after the refresh as before; callers that want a
        // new full list must put it after this call.
        String productListStr = this.getPageCache().get(CACHE_PRODUCTLIST);
        // The shown list must match the new row order, otherwise entryGridBindData would place
        // markers on the wrong cards.
        this.getPageCache().put(CACHE_SHOWLIST, SerializationUtils.toJsonString(productList));
        this.getView().updateView(SEARCH_ENTRYENTITY);
        log.info("分录加载结束");
        this.getPageCache().put(CACHE_PRODUCTLIST, productListStr);
    }

    /**
     * 是否显示签约商品
     * 
     * @param productList
     * @param isQysp
     * @return
     */
    public List<GoodsInfo> goodsQyspFilter(List<GoodsInfo> productList, boolean isQysp) {
        // With isQysp true only products whose centralpurtype is "1" remain; with false the input
        // list is returned unchanged, so an unchecked box shows all products rather than only
        // unsigned ones.
        List<GoodsInfo> goodsInfos = new ArrayList<>();
        if (isQysp) {
            goodsInfos = productList.stream().filter(a -> {
                if (a.getCentralpurtype() != null
                        && StringUtils.isNotEmpty(a.getCentralpurtype())) {
                    return a.getCentralpurtype().equals("1");// 1为签约商品
                }
                return false;
            }).collect(Collectors.toList());
            return goodsInfos;
        }
        return productList;
    }

    /**
     * 根据缓存价格过滤
     * 
     * @param productList
     * @return
     */
    private List<GoodsInfo> goodsShoppriceFilterFromCache(List<GoodsInfo> productList) {
        // The price filter is active only when a start price is cached; the end price is then read
        // alongside it and both values are written back unchanged.
        List<GoodsInfo> goodsInfos = null;
        if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_STARTPRICE))) {
            double startPrice = Double.parseDouble(this.getPageCache().get(CACHE_STARTPRICE));
            double endPrice = Double.parseDouble(this.getPageCache().get(CACHE_ENDPRICE));
            goodsInfos = goodsShoppriceFilter(productList, startPrice, endPrice);
            this.getPageCache().put(CACHE_STARTPRICE, startPrice + "");
            this.getPageCache().put(CACHE_ENDPRICE, endPrice + "");
            return goodsInfos;
        }
        return productList;
    }

    /**
     * 根据缓存的签约商品标识过滤
     * 
     * @param productList
     * @return
     */
    private List<GoodsInfo> goodsQyspFilterFromCache(List<GoodsInfo> productList) {
        // Cached "1" restricts to signed goods; any other non-empty value and a missing key both
        // leave the list as it is.
        List<GoodsInfo> goodsInfos = new ArrayList<>();
        if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_ISQYSP))) {
            if (this.getPageCache().get(CACHE_ISQYSP).equals("1")) {
                goodsInfos = goodsQyspFilter(productList, true);
            } else {
                goodsInfos = goodsQyspFilter(productList, false);
            }
            return goodsInfos;
        }
        return productList;
    }

    // 根据缓存的价格排序方式排序
    protected List<GoodsInfo> goodsSortByShopPriceFromCache(List<GoodsInfo> productList) {
        if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_PRICESORT))) {
            String changeText = this.getPageCache().get(CACHE_PRICESORT);
            if (StringUtils.isNotEmpty(changeText)) {
                // 缓存价格↓执行降序排序
                if (PRICEDOWN.equals(changeText)) {
                    this.goodsSort(productList, 1);
                } else {// 缓存价格↑执行升序排序
                    this.goodsSort(productList, 0);
                }
            }
        }
        return productList;
    }

    public void createNewData(BizDataEventArgs e) {}

    /**
     * Sends an updateControlMetadata action for one control: active means white text on the
     * highlight background, inactive means highlight-coloured text without background, and the
     * caption changes only when changeText is given.
     */
    private void clikStyleChange(String key, boolean isClicking, String changeText) {
        List list = new ArrayList();
        Map dataMap = new HashMap();
        list.add(key);
        if (isClicking) {
            dataMap.put("fc", "#FFFFFF");
            dataMap.put("bc", "#FC8555");
        } else {
            dataMap.put("fc", "#FC8555");
            dataMap.put("bc", "");
        }
        if (changeText != null) {
            dataMap.put("text", new LocaleString(changeText));
        }
        list.add(dataMap);
        IClientViewProxy proxy =
                (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The action goes through the client view proxy so the style change reaches the browser
        // without rebuilding the form.
        proxy.addAction("updateControlMetadata", list);
    }

    /**
     * 初始化界面
     * 
     */
    public void afterCreateNewData(EventObject e) {
        // Sets up the page from the show parameters: default currency, cart count, the initial
        // search and the filter panels.
        super.afterCreateNewData(e);
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }
        Label cartNo = (Label) this.getControl(CART_NO);
        // The cart count is both cached under the cartno key and shown on the label.
        int cartNumber = MalProductUtil.getCartNumber();
        this.getPageCache().put(CART_NO, String.valueOf(cartNumber));
        cartNo.setText(String.valueOf(cartNumber));
        Map<String, Object> showParameterMap =
                this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        log.info("@@showParameterMap:" + showParameterMap);
        String searchContent = null;
        getModel().getEntryEntity(SEARCH_ENTRYENTITY);
        // The initial search runs only when both searchText and searchFields are present;
        // otherwise the page opens empty.
        if (showParameterMap != null
                && (showParameterMap.containsKey("searchText")
                        && showParameterMap.containsKey(SEARCHFIELDS))) {
            searchContent = showParameterMap.get("searchText").toString();
            Search search = (Search) this.getView().getControl(SEARCHAP);
            List<String> searchFields = new ArrayList<>();
            try {
                // A string searchFields means both values came URL-encoded: the text is decoded
                // and the fields are parsed from a JSON array string, for example
                // ["name","number"]; a list value is used directly and the text is left as it is.
                if (showParameterMap.get(SEARCHFIELDS) instanceof java.lang.String) {
                    searchContent = URLDecoder.decode(searchContent, "UTF-8");
                    String searchFieldsStr = (String) showParameterMap.get(SEARCHFIELDS);
                    String decodeSearchFieldsStr = URLDecoder.decode(searchFieldsStr, "UTF-8");
                    searchFields = (List<String>) JSONArray.fromObject(decodeSearchFieldsStr);
                } else {
                    searchFields = (List<String>) showParameterMap.get(SEARCHFIELDS);
                }

                int size = 0;
                // 根据京东分类号搜索
                if ("1".equals(showParameterMap.get("isSearchByJDCatNum"))) {
                    searchFields.add("group.longnumber");
                    List<GoodsInfo> goodsInfos = MalSearchUtils.searchFromJDByCategory(searchContent, 1, 200);
                    // refreshData writes back the previous CACHE_PRODUCTLIST at its end, so the
                    // new result is cached on the following line, after the refresh.
                    this.refreshData(goodsInfos);
                    size = goodsInfos.size();
                    this.getPageCache().put(CACHE_PRODUCTLIST, SerializationUtils.toJsonString(goodsInfos));
                } else if (showParameterMap.get("source") == null) {
                    size = this.refreshSearchData(searchContent, searchFields);
                } else {
                    size = this.refreshSearchData(searchContent, searchFields,
                            (String) showParameterMap.get("source"), null, false);
                }
                this.setFilterPanelSizeLabel(size);
                // Joined with "_", so ["name","number"] is cached as "name_number".
                String searchFieldstr = String.join("_", searchFields);// 将查询条件缓存
                this.getPageCache().put(CACHE_SEARCHFIELDSTR, searchFieldstr);
                this.getPageCache().put(CACHE_SEARCHCONTENT, searchContent);
                // 若searchShowName存在，将查询条件控件上的关键字显示为searchShowName
                Object searchShowName = showParameterMap.get("searchShowName");
                if (searchShowName != null) {
                    String decodeSearchShowName = URLDecoder
                            .decode(searchShowName.toString(), "UTF-8");
                    search.setSearchKey(decodeSearchShowName);
                } else {
                    search.setSearchKey(searchContent);
                }
                // 初始化页面分类过滤
                this.initCategoryFilterPanel();
                // String.valueOf turns a missing source into "null", which matches no enum value,
                // so no source label gets the initial highlight.
                this.initMalFilterPanel(MALFILTERPANELKEY, String.valueOf(showParameterMap.get("source")));
                // A missing source is cached as "all" so that goodsFilterByMalFromCache keeps
                // every product.
                this.getPageCache().put(CACHE_MAL,
                        showParameterMap.get("source") == null ? ALL : String.valueOf(showParameterMap.get("source")));
            } catch (UnsupportedEncodingException e1) {
                // A decoding failure is only logged, leaving any results already shown.
                log.info(ExceptionUtil.getStackTrace(e1));
            }
        }
    }

    /**
     * 商城（来源）过滤面板初始化。
     * 
     * @param key
     * @param initSource 进入页面时传入的商城（来源）
     */
    private void initMalFilterPanel(String key, String initSource) {
        // Adds one clickable label per ProductSourceEnum entry except the one whose value is "0",
        // keyed mal_<value>; if the form has no such container nothing is added.
        Container flexpanelap = (Container) this.getView().getControl(key);
        if (flexpanelap == null) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        LabelAp labelAp = new LabelAp();
        for (ProductSourceEnum source : ProductSourceEnum.values()) {
            // The entry with value "0" gets no label; the static mal_all label covers the "all"
            // case.
            if (!"0".equals(source.getVal())) {
                // A single LabelAp is reconfigured for each source, and the output of its
                // createControl is appended to the list.
                labelAp.setClickable(true);
                labelAp.setKey(PREFIXMALLB + "_" + source.getVal());
                labelAp.setId(PREFIXMALLB + "_" + source.getVal());
                // The source passed to the page is highlighted and the "all" label reset, so the
                // panel starts in line with CACHE_MAL.
                if (StringUtils.equalsIgnoreCase(source.getVal(), initSource)) {// 默认显示
                    StyleUtil.setControlerColor(this.getView(), FILTERMALALL, "", "");
                    StyleUtil.setControlerColor(this.getView(), PREFIXMALLB + "_" + initSource, "#FFFFFF", "#FC8555");
                }
                labelAp.setName(new LocaleString(source.getName()));
                labelAp.setFontSize(12); // px
                Style style = new Style();
                Margin margin = new Margin();
                margin.setLeft("20px");
                style.setMargin(margin);

                // 设置 Padding
                Padding padding = new Padding();
                padding.setBottom("3px");
                padding.setLeft("3px");
                padding.setRight("3px");
                padding.setTop("3px");
                style.setPadding(padding);
                labelAp.setStyle(style);
                list.add(labelAp.createControl());
            }
        }

        // All labels are added in one call, after the loop.
        flexpanelap.addControls(list);
    }

    /**
     * 初始化分类过滤面板
     *
     */
    private void initCategoryFilterPanel() {
        // Rebuilds the category labels from the full cached result, de-duplicated by category
        // name, and refreshes the container.
        this.getPageCache().get(CACHE_PRODUCTLIST);
        List<GoodsInfo> productList = SerializationUtils.fromJsonStringToList(
                this.getPageCache().get(CACHE_PRODUCTLIST), GoodsInfo.class);
        createLabelAp(productList, CATEGORYFILTERCONTAINERKEY, false);
        this.getView().updateView(CATEGORYFILTERCONTAINERKEY);
    }

    // 为动态添加的分类、商城（来源）标签注册点击事件
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Keys without "_" are left to the default lookup.
        if (e.getKey().split("_").length > 1) {
            if (StringUtils.equals(PREFIXCATEGORYLB, e.getKey().split("_")[0])
                    || StringUtils.equals(PREFIXMALLB, e.getKey().split("_")[0])) {
                Label label = new Label();
                label.setKey(e.getKey());
                label.setView(this.getView());
                label.addClickListener(this);
                e.setControl(label);
            }
        }
    }

    /**
     * 刷新分录
     * 
     * @param searchContent
     * @param searchFields
     * @return
     */
    public int refreshSearchData(String searchContent, List<String> searchFields) {
        int size = 0;
        if (StringUtils.isNotEmpty(searchContent) && searchFields != null
                && searchFields.size() > 0) {
            // The entry is cleared and refilled between beginInit and endInit; showSearchList
            // opens and closes its own init inside this one.
            getModel().beginInit();
            this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
            List<GoodsInfo> productList;
            // 根据策略展示商品
            if (this.getView().getFormShowParameter().getCustomParam(SELECTBYSTRATEGY) != null) {
                switch (this.getView().getFormShowParameter().getCustomParam(SELECTBYSTRATEGY)
                        .toString()) {
                    // 按照新品策略
                    case "new":
                        SelectByNewStrategy selectByNewStrategy = new SelectByNewStrategy();
                        productList = selectByNewStrategy.loadGoods(-1, "");
                        break;
                    // 按照销量策略
                    case "sales":
                        SelectBySalesStrategy selectBySalesStrategy = new SelectBySalesStrategy();
                        productList = selectBySalesStrategy.loadGoods(-1, "");
                        break;
                    default:
                        productList = MalSearchUtils.search(searchContent, searchFields);
                }
            } else {
                productList = MalSearchUtils.search(searchContent, searchFields);
            }
            // 显示降价标识
            MainPageUtils.isPriceDown(productList);
            String productStr = SerializationUtils.toJsonString(productList);
            // The full list is cached and the shown list removed, so binding falls back to the
            // full list, which is exactly what is displayed now.
            this.getPageCache().put(CACHE_PRODUCTLIST, productStr);
            this.getPageCache().remove(CACHE_SHOWLIST);
            this.showSearchList(productList);
            // 临时缓存过滤条件
            Map<String, String> cacheMap = this.getFilterCache();
            size = productList.size();
            getModel().endInit();
            this.getView().updateView(SEARCH_ENTRYENTITY);
            this.getPageCache().put(CACHE_PRODUCTLIST, productStr);
            // 重新缓存过滤条件
            this.recache(cacheMap);
        }
        return size;
    }

    /**
     * 按商城（来源）刷新分录
     * 
     * @param searchContent
     * @param searchFields
     * @param source
     * @param orderBys
     * @param isOnlyShowQysp 只显示签约商品
     * @param priceRangeFilter
     * @return
     */
    private int refreshSearchData(String searchContent, List<String> searchFields, String source,
            String orderBys,
            boolean isOnlyShowQysp, QFilter... priceRangeFilter) {
        int size = 0;
        if (StringUtils.isNotEmpty(searchContent) && searchFields != null
                && searchFields.size() > 0) {
            this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
            List<GoodsInfo> productList = new ArrayList<>();
            if (source.equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                productList = MalSearchUtils.searchFromSelfByKey(searchContent, searchFields, orderBys,
                        isOnlyShowQysp, priceRangeFilter);
            } else if (source.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                productList = MalSearchUtils.searchFromJDByKey(searchContent, searchFields);
            }
            MainPageUtils.isPriceDown(productList);
            // The shown list is removed so that card binding uses the new full list.
            this.getPageCache().remove(CACHE_SHOWLIST);
            this.showSearchList(productList);
            size = productList.size();
            this.getPageCache().put(CACHE_PRODUCTLIST, SerializationUtils.toJsonString(productList));
            this.getView().updateView();
            // 显示降价标识
            MainPageUtils.isPriceDown(productList);
            this.getPageCache().put(CACHE_PRODUCTLIST, SerializationUtils.toJsonString(productList));
        }
        return size;
    }

    /**
     * 显示搜索结果
     *
     * @param productList
     */
    private void showSearchList(List<GoodsInfo> productList) {
        getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        CardEntry cardEntry = (CardEntry) this.getControl(SEARCH_ENTRYENTITY);
        for (int i = 0; i < productList.size(); i++) {
            vs.set(SEARCH_IMG, productList.get(i).getProductImgPath(), i);
            vs.set(SEARCH_PRICE, productList.get(i).getShopPrice(), i);
            vs.set(PRODUCT_SOURCE, productList.get(i).getProductSource(), i);
            vs.set(PRODUCT_SUPPLIER, productList.get(i).getSupplier(), i);
            // Name and model are joined with a tab; a null model is rendered as the text "null" by
            // string concatenation.
            vs.set(SEARCH_NAME, productList.get(i).getProductName() + "\t"
                    + productList.get(i).getProductModel(), i);
            vs.set(SEARCH_PK, productList.get(i).getProductId(), i);
            // 初始化自定义显示 签约商品 与 降价
            cardEntry.setChildVisible(false, i, "pricedown");
            cardEntry.setChildVisible(false, i, "qysp");
            if ("1".equals(productList.get(i).getCentralpurtype())
                    && this.getView().getControl("qysp") != null) {
                // The signed text is only set when the form has a qysp control, mirroring the
                // check in entryGridBindData.
                vs.set("qysp",
                        ResManager.loadKDString("签约商品", "MalSearchListPlugin_5", "scm-mal-formplugin"), i);
                cardEntry.setChildVisible(true, i, "qysp");
            }
            if (productList.get(i).isPriceDown()) {
                vs.set("pricedown",
                        ResManager.loadKDString("降价", "MalSearchListPlugin_6", "scm-mal-formplugin"), i);
                cardEntry.setChildVisible(true, i, "pricedown");
            }
        }
        model.batchCreateNewEntryRow(SEARCH_ENTRYENTITY, vs);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        // A new result always starts on the first page of the card entry.
        entryGrid.getEntryState().setCurrentPageIndex(1);
        getModel().endInit();
    }

    /**
     * 卡片点击后显示详情页面
     *
     * @param event
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The card entry's model points at the clicked row, so its id, source and name identify
        // the product whose detail page is opened.
        CardEntry cardEntry = (CardEntry) event.getSource();
        FormDataModel model = (FormDataModel) cardEntry.getModel();
        String productId = (String) model.getValue(SEARCH_PK);
        String source = (String) model.getValue(PRODUCT_SOURCE);
        MainPageUtils.showDetailPage(this.getView(), productId, source,
                (String) model.getValue(SEARCH_NAME),
                MainPageUtils.getShowType(this.getView().getFormShowParameter()));

    }

    /**
     * 搜索框回车搜索，并重置分类面板和商城（来源）过滤标签
     *
     * @param event
     */
    public void search(SearchEnterEvent event) {
        // Only enter events from the main search box with non-blank text trigger a search.
        Search search = (Search) event.getSource();
        if (StringUtils.equals(SEARCHAP, search.getKey())) {
            List<String> searchFields = event.getFieldNames();// 查询字段
            String searchText = event.getText();// 搜索内容
            if (StringUtils.isNotBlank(searchText)) {
                // 根据查询条件查询商品
                int size = this.refreshSearchData(searchText, searchFields);
                this.setFilterPanelSizeLabel(size);
                // 去掉旧的分类过滤标签
                if (StringUtils.isNotEmpty(this.getPageCache().get(CACHE_OLDCAT))) {
                    Container flexpanel =
                            (Container) this.getView().getControl("categoryfiltercontainer");
                    flexpanel.deleteControls(this.getPageCache().get(CACHE_OLDCAT).split("%"));
                    this.getPageCache().put(CACHE_OLDCAT, "");
                    this.getView().updateView(CATEGORYFILTERCONTAINERKEY);
                }

                // 初始化全部商城（来源）过滤标签
                this.getPageCache().put(CACHE_MAL, ALL);
                this.getPageCache().remove(CACHE_CATEGORY);
                // The "all" source label is highlighted and the self and external source labels
                // are reset to match the reset cache.
                StyleUtil.setControlerColor(this.getView(), FILTERMALALL, "#FFFFFF", "#FC8555");
                // 去掉自营和京东的样式
                StyleUtil.setControlerColor(this.getView(),
                        PREFIXMALLB + "_" + ProductSourceEnum.PRODUCTSOURCE_SELF.getVal(), "", "");
                StyleUtil.setControlerColor(this.getView(),
                        PREFIXMALLB + "_" + ProductSourceEnum.PRODUCTSOURCE_JD.getVal(), "", "");

                // 初始化分类过滤标签
                this.initCategoryFilterPanel();
            }
        }
    }

    // 操作前处理：加入购物车、进入购物车、查看订单、加入常购清单
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Handles the form operations by key; the add-to-cart, cart, order and often-buy cases run
        // their work before the operation proceeds, while addattention and other keys do nothing
        // here.
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            case "addcart":
                this.addToCart();
                break;
            case "entercart":
                this.showCart();
                break;
            case "enterorder":
                this.showOrder();
                break;
            case "add2oftenbuy":
                // Add to often-buy uses the first selected row's product id and source.
                int[] selectIndexs = this.getSelectIndex();
                String pk = (String) this.getModel().getValue(SEARCH_PK, selectIndexs[0]);
                String goodsource =
                        (String) this.getModel().getValue(PRODUCT_SOURCE, selectIndexs[0]);
                // Self-source products are added by id alone; products from the three
                // EcPlatformEnum platforms listed need a name and picture, which are fetched as
                // product detail first.
                if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsource)) {
                    MalAdd2OftenbuyUtil.add2OftenbuyFromSelf(pk, this.getView());
                } else if (EcPlatformEnum.ECPLATFORM_JD.getName().equals(goodsource)
                        || EcPlatformEnum.ECPLATFORM_SUNING.getName().equals(goodsource)
                        || EcPlatformEnum.ECPLATFORM_DL.getName().equals(goodsource)) {
                    Map<String, String> oftenbuyMap = new HashMap<>(1);
                    oftenbuyMap.put("often_goods", pk);

                    // JdApiUtil provides the detail for all three platforms, and only its name and
                    // image path are passed on.
                    GoodsInfo jdProdDetail = JdApiUtil.getJdProdDetail(pk, false);
                    oftenbuyMap.put("often_name", jdProdDetail.getProductName());
                    oftenbuyMap.put("often_pic", jdProdDetail.getProductImgPath());
                    MalAdd2OftenbuyUtil.add2OftenbuyFromJD(oftenbuyMap, this.getView());
                }
                break;
            case "addattention":
                break;
            default:
                break;
        }
    }

    /**
     * 点击我的订单或购物车
     * 
     * @param evt
     */
    public void beforeClick(BeforeClickEvent evt) {
        // The order and cart containers are handled before the click, by the same methods the
        // operations use.
        super.beforeClick(evt);
        Control source = (kd.bos.form.control.Control) evt.getSource();
        if (StringUtils.equals(MYORDER_FLEX, source.getKey())) {
            showOrder();
        }

        if (StringUtils.equals(MYCART_FLEX, source.getKey())) {
            showCart();
        }
    }

    private void showOrder() {
        MainPageUtils.jumpToOrder(this.getView(),
                MainPageUtils.getShowType(this.getView().getFormShowParameter()));
    }

    private void showCart() {
        // Opens the mal_shopcart form with a close callback to this plugin and the same show type
        // as this page.
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("mal_shopcart",
                null, new CloseCallBack(this, null),
                MainPageUtils.getShowType(this.getView().getFormShowParameter())));
    }

    private void addToCart() {
        // Uses only the first selected row; its id and source decide what MalAddToCartHelper adds.
        int[] selectedIndexs = this.getSelectIndex();
        DynamicObject selectDObject = this.getSelectedDyObject(selectedIndexs);
        String pk = String.valueOf(selectDObject.getString(SEARCH_PK));
        String source = String.valueOf(selectDObject.getString(PRODUCT_SOURCE));
        boolean isAddSuccess = MalAddToCartHelper.addCart(pk, source);
        // On success the cart count is re-read and shown; on failure the message states the
        // product is off the shelf.
        if (isAddSuccess) {
            this.updateCartNo();
            String msg = ResManager.loadKDString("添加购物车成功。", "MalSearchListPlugin_7", "scm-mal-formplugin");
            this.getView().showSuccessNotification(selectDObject.getString(SEARCH_NAME) + '\t' + msg);
        } else {
            String msg = ResManager.loadKDString("添加购物车失败，商品已下架。", "MalSearchListPlugin_8", "scm-mal-formplugin");
            this.getView().showErrorNotification(selectDObject.getString(SEARCH_NAME) + '\t' + msg);
        }
    }

    protected void updateCartNo() {
        // Queries the current cart count each time instead of incrementing the shown value.
        Label cartNo = (Label) this.getControl("cartno");
        int currNo = MalProductUtil.getCartNumber();
        cartNo.setText(String.valueOf(currNo));
    }

    protected int[] getSelectIndex() {
        EntryGrid grid = (kd.bos.form.control.EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        // Selected row indices come from the card entry's client state.
        return grid.getEntryState().getSelectedRows();
    }

    protected DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        EntryGrid grid = (kd.bos.form.control.EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();

        // Returns the entry row object for the first selected index only.
        DynamicObject entryObject = (DynamicObject) gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
        return entryObject;
    }

    // 选中事件，展示签约商品
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Reacts before the signed-goods checkbox value is applied, so the cache still holds the
        // previous state, and the new value is taken from the change set instead.
        if (CBQYSP.equals(e.getProperty().getName())) {
            List<GoodsInfo> productList =
                    SerializationUtils.fromJsonStringToList(this.getPageCache().get(CACHE_PRODUCTLIST),
                            GoodsInfo.class);
            productList = goodsFilterByMalFromCache(productList);
            productList = goodsFilterByCategoryFromCache(productList);
            productList = goodsShoppriceFilterFromCache(productList);
            // Here the price sort is applied before the signed filter, which keeps the sorted
            // order, so the result matches the other handlers.
            productList = goodsSortByShopPriceFromCache(productList);
            ChangeData[] changeData = e.getChangeSet();
            // The new checkbox value is passed in directly because goodsQyspFilterFromCache would
            // still see the old state.
            productList = goodsQyspFilter(productList, (boolean) changeData[0].getNewValue());
            this.setFilterPanelSizeLabel(productList.size());
            // 临时缓存过滤条件
            Map<String, String> filterMap = this.getFilterCache();
            refreshData(productList);
            // 重新缓存过滤条件
            this.recache(filterMap);
            // The new state is stored after recache so the restored snapshot does not bring back
            // the old flag.
            String isQysp = "";
            if ((boolean) changeData[0].getNewValue()) {
                isQysp = "1";
            } else {
                isQysp = "0";
            }
            this.getPageCache().put(CACHE_ISQYSP, isQysp);
        }
    }

    /**
     * 从缓存中获取搜索筛选条件
     *
     * @return
     */
    private Map<String, String> getFilterCache() {
        // Copies only these eight keys and only when non-empty; sort state, CACHE_SHOWLIST and
        // CACHE_OLDCAT are not included, and missing keys stay absent from the map.
        Map<String, String> map = new HashMap<>();
        IPageCache cache = this.getPageCache();
        if (StringUtils.isNotEmpty(cache.get(CACHE_ISQYSP))) {
            map.put(CACHE_ISQYSP, cache.get(CACHE_ISQYSP));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_STARTPRICE))) {
            map.put(CACHE_STARTPRICE, cache.get(CACHE_STARTPRICE));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_ENDPRICE))) {
            map.put(CACHE_ENDPRICE, cache.get(CACHE_ENDPRICE));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_PRODUCTLIST))) {
            map.put(CACHE_PRODUCTLIST, cache.get(CACHE_PRODUCTLIST));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_SEARCHCONTENT))) {
            map.put(CACHE_SEARCHCONTENT, cache.get(CACHE_SEARCHCONTENT));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_SEARCHFIELDSTR))) {
            map.put(CACHE_SEARCHFIELDSTR, cache.get(CACHE_SEARCHFIELDSTR));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_CATEGORY))) {
            map.put(CACHE_CATEGORY, cache.get(CACHE_CATEGORY));
        }
        if (StringUtils.isNotEmpty(cache.get(CACHE_MAL))) {
            map.put(CACHE_MAL, cache.get(CACHE_MAL));
        }
        return map;
    }

    /**
     * 根据提供的map，缓存搜索筛选条件。
     * 
     * @param filterMap
     */
    protected void recache(Map<String, String> filterMap) {
        // Writes every entry back into the page cache; keys absent from the map are not removed.
        for (Map.Entry<String, String> entry : filterMap.entrySet()) {
            this.getPageCache().put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 更新筛选面板的label供商品查询的数量
     * 
     * @param size 商品查询的数量
     */
    public void setFilterPanelSizeLabel(int size) {
        // Number of products after filtering, shown only when the label exists.
        Label labelNum = (Label) this.getView().getControl(LABELNUM);
        if (labelNum != null) {
            labelNum.setText(size + "");
        }
    }

    /**
     * <p>
     * 创建Label实体
     * </p>
     * 
     * @param goodsInfos 集合
     * @param containerKey 装Label对象的容器key
     * @param distinctByNumber true则按分类编码去重，false则按分类名称去重
     */
    public void createLabelAp(List<GoodsInfo> goodsInfos, String containerKey,
            boolean distinctByNumber) {
        // Builds one clickable category label per distinct category and records the label keys in
        // CACHE_OLDCAT so that search can delete them later.
        log.info("@@goodsInfos：" + net.sf.json.JSONArray.fromObject(goodsInfos));
        Container flexpanelap = (Container) this.getControl(containerKey);
        if (flexpanelap == null) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Set<String> distinctSet = new HashSet<>();
        LabelAp labelAp = new LabelAp();

        // A local copy of all page cache entries is edited during the loop and written back in one
        // put at the end.
        Map<String, String> cacheTempMap = this.getPageCache().getAll();

        for (GoodsInfo goodsInfo : goodsInfos) {
            String distinctStr = "";
            // Null entries and products whose category name is the text "null" get no label.
            if (goodsInfo == null || "null".equals(goodsInfo.getCategoryName())) {
                continue;
            }

            // Before the duplicate test the other attribute is also added to distinctSet, so a
            // value already seen in either role blocks the label; for example with false, a
            // product with number "A01" and name "Office" adds "A01", then adding "Office"
            // succeeds and a label is made, while a second "Office" product is skipped.
            if (distinctByNumber) {
                distinctSet.add(goodsInfo.getProductName());
                distinctStr = goodsInfo.getCategoryNumber();
            } else {
                distinctSet.add(goodsInfo.getCategoryNumber());
                distinctStr = goodsInfo.getCategoryName();
            }

            if (distinctSet.add(distinctStr)) {
                labelAp.setClickable(true);
                // The key uses the lower-cased category number, which is why goodsFilterByCategory
                // compares ignoring case; the id keeps the original number.
                labelAp.setKey(
                        PREFIXCATEGORYLB + "_" + goodsInfo.getCategoryNumber().toLowerCase());
                labelAp.setId(goodsInfo.getCategoryNumber());
                labelAp.setName(new LocaleString(goodsInfo.getCategoryName()));
                labelAp.setFontSize(12); // px
                Style style = new Style();
                Margin margin = new Margin();
                margin.setLeft("20px");
                style.setMargin(margin);

                // 设置 Padding
                Padding padding = new Padding();
                padding.setBottom("3px");
                padding.setLeft("3px");
                padding.setRight("3px");
                padding.setTop("3px");
                style.setPadding(padding);
                labelAp.setStyle(style);
                list.add(labelAp.createControl());

                // 设置旧分类
                String catCache = cacheTempMap.get(CACHE_OLDCAT);
                if (StringUtils.isNotEmpty(catCache)) {
                    String[] cats = catCache.split("%");
                    boolean isCache = true;
                    for (String cat : cats) {
                        String curCat =
                                PREFIXCATEGORYLB + "_" + goodsInfo.getCategoryNumber().toLowerCase();
                        if (curCat.equals(cat)) {
                            isCache = false;
                        }
                    }
                    if (isCache) {
                        catCache += "%" + PREFIXCATEGORYLB + "_"
                                + goodsInfo.getCategoryNumber().toLowerCase();
                        // Updating cacheTempMap keeps the next product's check in line with keys
                        // added earlier in this loop.
                        cacheTempMap.put(CACHE_OLDCAT, catCache);
                    }

                } else {
                    cacheTempMap.put(CACHE_OLDCAT, PREFIXCATEGORYLB + "_"
                            + goodsInfo.getCategoryNumber().toLowerCase());
                }
            }
        }
        // Writes the whole edited copy back, which also rewrites every other cache key with the
        // value it had on entry.
        this.getPageCache().put(cacheTempMap);
        // The labels are added to the container in one call; the caller refreshes the view.
        flexpanelap.addControls(list);
    }
}
