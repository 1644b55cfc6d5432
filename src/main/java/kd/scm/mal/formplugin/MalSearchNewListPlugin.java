/*
 * Runs a mall product search page: on creation it reads the show parameters to run a keyword,
 * category, strategy or recommendation query, fills a card entry with the goods and builds
 * clickable source, category and brand filter labels. Search state (the full result list, selected
 * filters, sort mode, price range, label maps and "more" keys) lives in a MalSearchModel stored as
 * fastjson text in the page cache under the page id. Handlers load it with getSearchModel, change
 * it and write it back with updateSearchModel; a change that is not written back is lost on the
 * next event. Sort and filter clicks re-filter the cached full list and rebuild the rows, while
 * compare checkboxes and operations update compare records, the cart and often-bought goods.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.search.MalSearchModel;
import kd.scm.mal.common.util.MalNewSearchUtils;
import kd.scm.mal.domain.model.compare.MalCompareRecord;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.goods.MalGoodsSelectStrategyParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.model.recommend.SearchParam;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalGoodsSelectService;
import kd.scm.mal.domain.service.MalSearchService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.formplugin.util.MalShopCartUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 商城搜索插件
 */
public class MalSearchNewListPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener, RowClickEventListener {

    /**
     * Shared by the page plugin and the static TimeTracer class, which logs elapsed times through
     * it.
     */
    private static final Log log = LogFactory.getLog(MalSearchNewListPlugin.class);
    /**
     * Custom parameter holding the fields to search: a URL-encoded JSON array string, an array
     * object, or, when a "source" parameter is present, a URL-encoded category long number.
     */
    private static final String SEARCHFIELDS = "searchFields";
    private static final String SEARCH_ENTRYENTITY = "search_entryentity"; // 搜索结果分录
    private static final String SEARCH_IMG = "searchgoods_img"; // 商品图片
    private static final String SEARCH_PRICE = "searchgoods_price"; // 价格
    private static final String SEARCH_NAME = "searchgoods_name"; // 商品名称
    /**
     * Entry field holding each row's product source; it is compared with the self-platform value
     * to choose between the self-goods and third-party paths.
     */
    private static final String PRODUCT_SOURCE = "productgoods_source";
    private static final String PRODUCT_SUPPLIER = "supplier";
    /**
     * Form id of the product detail page; when it is this page's parent, compare and cart changes
     * here also refresh the parent view.
     */
    private static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";
    private static final String SEARCH_PK = "searchgoods_pk"; // 商品id
    private static final String SEARCH_SKU = "searchgoods_sku";
    private static final String CART_NO = "cartno";

    /**
     * Page cache key set to "0" when every category label fits without a "more" toggle.
     */
    private static final String CACHE_CATEGORY_MORE="CACHE_CATEGORY_MORE";
    /**
     * Page cache key set to "0" when every brand label fits without a "more" toggle.
     */
    private static final String CACHE_BRAND_MORE="CACHE_BRAND_MORE";
    private static final String BUTTON_DEFAULT = "btncomplex"; // 综合
    private static final String BUTTON_PRICE = "btnprice"; // 价格
    private static final String BUTTON_SALES = "btnsales"; // 销量
    private static final String BUTTON_PRICE_RANGE = "btnconfirm"; // 确定价格范围

    private static final String CATEGORY_FILTER_CONTAINER = "categoryfiltercontainer"; // 分类标签容器
    private static final String BRAND_FILTER_CONTAINER = "brandfiltercontainer"; // 品牌标签容器
    private static final String SOURCE_FILTER_CONTAINER = "sourcefiltercontainer"; // 来源标签容器

    private static final String REFRESH_COMPARE = "refresh_compare"; // 右侧比价刷新
    /**
     * Dynamic label keys are built as prefix + "_" + source, plus "_" + id for categories and
     * brands; click and onGetControl split keys on "_" and test the first part against these
     * prefixes.
     */
    private static final String SOURCE_FILTER_PREFIX = "sourcefilter"; //  滤筛器来源前缀
    private static final String CATEGORY_FILTER_PREFIX = "categoryfilter"; //  滤筛器分类前缀
    private static final String BRAND_FILTER_PREFIX = "brandfilter"; //  滤筛器品牌前缀
    /**
     * Fixed "all" label keys; their second part "all" is treated as clearing that filter.
     */
    private static final String CATEGORY_FILTER_ALL = "categoryfilter_all"; // 分类全部key
    private static final String BRAND_FILTER_ALL = "brandfilter_all"; // 品牌全部key
    private static final String SOURCE_FILTER_ALL = "sourcefilter_all"; // 来源全部key

    private static final String ALL = "all"; // 全部

    /**
     * Custom parameter naming a goods-select strategy; when present the page loads goods through
     * MalGoodsSelectService instead of a text search.
     */
    private static final String SELECTBYSTRATEGY = "strategy";
    /**
     * Checkbox that limits the list to signed goods; handled in beforePropertyChanged.
     */
    private static final String CHECKBOX_QYSP = "cbqysp";
    private static final String LABELNUM = "labelnum";
    /**
     * Per-row checkbox that mirrors whether the goods are in the current user's compare list.
     */
    private static final String CB_COMPARE = "cb_compare";
    private static final String COMPARE_NUM = "compare_num";
    private static final String COMPARE_CLEAR = "compare_clear";
    private static final String CARD_IMG_CONTENT = "card_img_content"; // 点击图片事件
    private static final String COMPARE_ENTRYENTITY = "compare_entryentity";
    private static final String FOLD = "fold";
    private static final String UNFOLD = "unfold";
    /**
     * Model flag set true by the fold operation and false by unfold.
     */
    private static final String ISFOLD = "isfold";
    /**
     * Full-width colon placed between a filter caption and its chosen value in the folded summary.
     */
    private static final String DESC_SPRILT = "：";
    private static final String SPLIT = "_";
    // 已选过滤条件
    private static final String SELECTED_SOURCE = "selected_source";
    private static final String SELECTED_CATEGORY = "selected_category";
    private static final String SELECTED_BRAND = "selected_brand";

    /**
     * Operation key whose after-handler unchecks rows whose goods are no longer among the compare
     * records.
     */
    private static final String UPDATE_COMPARE_CHECKSTATUS = "update_compare_checkstatus";

    /**
     * 从缓存中得到模型
     *
     * @return
     */
    private MalSearchModel getSearchModel() {
        // A fresh copy is parsed on each call, so changes to the returned object only take effect
        // after updateSearchModel stores it again.
        String searchModelStr = getPageCache().get(getView().getPageId());
        if (StringUtils.isNotEmpty(searchModelStr)) {
            return JSON.parseObject(searchModelStr, MalSearchModel.class);

        }
        // When nothing is cached an empty model is returned but not stored.
        return new MalSearchModel();

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Rows are bound against the filtered and sorted list, the same order refreshData shows,
        // so row positions line up with list positions.
        MalSearchModel malSearchModel = getSearchModel();
        List<GoodsInfo> productList = malSearchModel.filterAndSortBySelected(malSearchModel.getProductList());
        CardEntry cardEntry = getControl(SEARCH_ENTRYENTITY);
        // i walks the list from the page's start index while index is the row position inside the
        // page; with start index 20, ten rows and a 25-item list, items 20 to 24 drive rows 0 to 4
        // and the loop stops.
        for (int i = e.getStartIndex(), index = 0; i < productList.size() && index < e.getRows().size(); i++, index++) {
            // Both badges are hidden first so a reused row does not keep a badge from the goods it
            // showed before.
            cardEntry.setChildVisible(false, index, "pricedown");
            cardEntry.setChildVisible(false, index, "qysp");
            // The signed badge is shown for central-purchase type "1" or any non-self source, and
            // only when the form has a qysp control.
            if (("1".equals(productList.get(i).getCentralpurtype()) || !productList.get(i).getProductSource().equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) && getView().getControl("qysp") != null) { // 集采商品
                cardEntry.setChildVisible(true, index, "qysp");
            }
            if (productList.get(i).isPriceDown()) { // 降价
                cardEntry.setChildVisible(true, index, "pricedown");

            }
        }
    }



    @Override
    public void registerListener(EventObject e) {
        // The card entry sends hyperlink, bind-data and row-click events here; it is used without
        // a null check, so the form must contain it.
        CardEntry grid = this.getView().getControl(SEARCH_ENTRYENTITY);
        grid.addHyperClickListener(this);
        grid.addDataBindListener(this);
        grid.addRowClickListener(this);

        // The image container is also used without a null check; clicks on it open the product
        // detail page.
        Container imgContainer = this.getControl(CARD_IMG_CONTENT);
        // 点击查看详情
        imgContainer.addClickListener(this);

        // The category and brand "more" containers are optional, so they are only wired when
        // present.
        Container categoryContainer = this.getControl("categorymoreflex");
        if(Objects.nonNull(categoryContainer)){
            categoryContainer.addClickListener(this);
        }

        Container brandContainer = this.getControl("brandmoreflex");
        if(Objects.nonNull(brandContainer)){
            brandContainer.addClickListener(this);
        }

        // Sort buttons and the price-range confirm button are optional; each is wired only if the
        // form has it.
        Button btncomplex = this.getView().getControl(BUTTON_DEFAULT);
        if (btncomplex != null) {
            btncomplex.addClickListener(this);

        }

        Button btnprice = this.getView().getControl(BUTTON_PRICE);
        if (btnprice != null) {
            btnprice.addClickListener(this);

        }

        Button btnsales = this.getView().getControl(BUTTON_SALES);
        if (btnsales != null) {
            btnsales.addClickListener(this);

        }

        Button btnconfirm = this.getView().getControl(BUTTON_PRICE_RANGE);
        if (btnconfirm != null) {
            btnconfirm.addClickListener(this);
        }
        // The fixed "all" labels for category, source and brand are wired here; dynamic filter
        // labels get their listener in onGetControl.
        Label labelCategory = this.getView().getControl(CATEGORY_FILTER_ALL);
        if (labelCategory != null) {
            labelCategory.addClickListener(this);
        }
        Label labelSourceAll = this.getView().getControl(SOURCE_FILTER_ALL);
        if (labelSourceAll != null) {
            labelSourceAll.addClickListener(this);
        }
        Label labelBrand = this.getView().getControl(BRAND_FILTER_ALL);
        if (labelBrand != null) {
            labelBrand.addClickListener(this);
        }

        // Hyperlinks in the compare entry are routed to hyperLinkClick as well.
        EntryGrid entryGrid = this.getControl(COMPARE_ENTRYENTITY);
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // The cart count label is refreshed each time listeners are registered.
        updateCartNo();
    }

    @Override
    public void click(EventObject evt) {
        // The source may be a container or a button; each branch below checks the key, so only the
        // branch whose key matches does anything.
        Container container = null;
        Button btn = null;
        if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();
        }
        if (evt.getSource() instanceof Button) {
            btn = (Button) evt.getSource();
        }
        MalSearchModel malSearchModel = getSearchModel();
        // This is the full unfiltered list from the last search; each branch re-applies all
        // selected filters and the sort to it, so filters combine instead of narrowing an already
        // narrowed list.
        List<GoodsInfo> productList = malSearchModel.getProductList();

        if (container != null && StringUtils.equals(CARD_IMG_CONTENT, container.getKey())) {
            showProdDetail((IDataModel) container.getModel());
        }

        // 点击综合
        if (btn != null && StringUtils.equals(BUTTON_DEFAULT, btn.getKey())) {
            // Switches the model to the default sort before filtering so the rows come back in
            // default order.
            malSearchModel.changeSortText(MalSearchModel.DEFALUT);
            //显示过滤筛选项目
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            updateSearchModel(malSearchModel);
            refreshData(productList);
            clikStyleChange(BUTTON_PRICE, false, MalSearchModel.PRICE);
            clikStyleChange(BUTTON_DEFAULT, true, null);
            clikStyleChange(BUTTON_SALES, false, MalSearchModel.SALES);
        }

        // 点击价格排序
        if (btn != null && StringUtils.equals(BUTTON_PRICE, btn.getKey())) {
            // The model's current price sort text is passed back as the new sort; the text is read
            // again below to label the button, so the model decides how repeated clicks change the
            // order.
            malSearchModel.changeSortText(malSearchModel.getPriceSortText());
            //显示过滤筛选项目
            productList = malSearchModel.filterAndSortBySelected(productList);
            updateSearchModel(malSearchModel);
            refreshData(productList);
            clikStyleChange(BUTTON_PRICE, true, malSearchModel.getPriceSortText());
            clikStyleChange(BUTTON_DEFAULT, false, null);
            clikStyleChange(BUTTON_SALES, false, MalSearchModel.SALES);
        }

        // 点击销量排序
        if (btn != null && StringUtils.equals(BUTTON_SALES, btn.getKey())) {
            // Same pattern as the price button, using the model's sales sort text.
            malSearchModel.changeSortText(malSearchModel.getSalesSortText());
            //显示过滤筛选项目
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            updateSearchModel(malSearchModel);
            refreshData(productList);
            clikStyleChange(BUTTON_PRICE, false, MalSearchModel.PRICE);
            clikStyleChange(BUTTON_DEFAULT, false, null);
            clikStyleChange(BUTTON_SALES, true, malSearchModel.getSalesSortText());
        }

        //价格过滤器确定
        if(btn!=null && StringUtils.equals(BUTTON_PRICE_RANGE,btn.getKey())){
            // Both price inputs are read as BigDecimal and stored on the model, which applies the
            // range when filtering.
            malSearchModel.setStartPrice((BigDecimal) this.getModel().getValue("textfieldprice0"));
            malSearchModel.setEndPrice((BigDecimal) this.getModel().getValue("textfieldprice1"));
            productList = malSearchModel.filterAndSortBySelected(malSearchModel.getProductList());
            setFilterPanelSizeLabel(productList.size());
            updateSearchModel(malSearchModel);
            refreshData(productList);
        }
        // 点击 分类过滤器
        if (btn != null && btn.getKey() != null && btn.getKey().split(SPLIT).length > 1&& StringUtils.equals(CATEGORY_FILTER_PREFIX, btn.getKey().split(SPLIT)[0])) {
            log.info("@@过滤面板分类点击事件开始------------");
            log.info("@@btn.getKey()：" + btn.getKey());
            String[] categorys = btn.getKey().split(SPLIT);
            // With three or more parts the source and category id are joined back, so
            // "categoryfilter_A_42" gives "A_42"; "categoryfilter_all" gives "all".
            String categoryStr = categorys.length > 2 ? categorys[1] + SPLIT + categorys[2] : categorys[1];
            // An empty part falls back to "all", which clears the category filter.
            String category = !StringUtils.isEmpty(categoryStr) && !categoryStr.equalsIgnoreCase(ALL) ? categoryStr : ALL; // 分类过滤器
            // The previous selection is kept so its label can be unhighlighted.
            String lastCategory = malSearchModel.getSelectedCategory(); // 上次点击的分类过滤器
            malSearchModel.setSelectedCategory(category);
            malSearchModel.filterAndSortBySelected(productList);
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            // If the last choice was "all" its label loses the highlight; otherwise the previous
            // label key is rebuilt from the prefix, and it is skipped when the same label is
            // clicked again so that label stays highlighted.
            if (ALL.equals(lastCategory)) {
                setClickingStyle("categoryfilter_all", false);
            } else if (!StringUtils.isEmpty(lastCategory) && !StringUtils.equals(categoryStr, lastCategory)) {
                setClickingStyle("categoryfilter_" + lastCategory, false);
            }
            // The clicked label is highlighted after the old one is cleared.
            setClickingStyle(btn.getKey(), true);
            updateSearchModel(malSearchModel);
            refreshData(productList);
            log.info("@@最后的productlist:" + productList.size());
            log.info("@@过滤面板分类点击事件结束------------");
        }

        // 点击 来源过滤器
        if (btn != null && btn.getKey() != null && btn.getKey().split(SPLIT).length > 1&& StringUtils.equals(SOURCE_FILTER_PREFIX, btn.getKey().split(SPLIT)[0])) {
            // Only the second part of "sourcefilter_X" is used, giving "X"; "sourcefilter_all"
            // gives "all".
            String source = btn.getKey().split(SPLIT)[1]; // 来源过滤器
            String lastSource = malSearchModel.getSelectedSource(); // 上次点击的来源过滤器
            malSearchModel.setSelectedSource(source);
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            // If no source or "all" was selected before, the fixed "all" label loses its
            // highlight.
            if (StringUtils.isEmpty(lastSource) || lastSource.equalsIgnoreCase(ALL)) {
                setClickingStyle(SOURCE_FILTER_ALL, false);
            } else if (null != source && StringUtils.isEmpty(lastSource) || !StringUtils.equals(source, lastSource)) {
                setClickingStyle("sourcefilter_" + lastSource, false);
            }
            setClickingStyle(btn.getKey(), true);
            updateSearchModel(malSearchModel);
            refreshData(productList);
            // Only the sort button styles go back to the default look here; their texts are left
            // as they are because null is passed.
            clikStyleChange(BUTTON_PRICE, false, null);
            clikStyleChange(BUTTON_DEFAULT, true, null);
            clikStyleChange(BUTTON_SALES, false, null);
        }

        // 点击 品牌过滤器
        if (btn != null && btn.getKey() != null && btn.getKey().split(SPLIT).length > 1&& StringUtils.equals(BRAND_FILTER_PREFIX, btn.getKey().split(SPLIT)[0])) {
            log.info("@@过滤面板品牌点击事件开始------------");
            log.info("@@btn.getKey()：" + btn.getKey());
            // Brand keys follow the category layout, so "brandfilter_A_7" gives "A_7".
            String[] brands = btn.getKey().split(SPLIT);
            String brandStr = brands.length > 2 ? brands[1] + SPLIT + brands[2] : brands[1];
            String brand = !StringUtils.isEmpty(brandStr) && !brandStr.equalsIgnoreCase(ALL) ? brandStr : ALL; // 品牌过滤器
            String lastBrand = malSearchModel.getSelectedBrand(); // 上次点击的品牌过滤器
            malSearchModel.setSelectedBrand(brand);
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            // An empty or "all" previous brand clears the fixed "all" label; otherwise the
            // previous brand label is unhighlighted unless it is the one clicked again.
            if (StringUtils.isEmpty(lastBrand) || lastBrand.equalsIgnoreCase(ALL)) {
                setClickingStyle(BRAND_FILTER_ALL, false);
            } else if (!StringUtils.isEmpty(lastBrand) && !StringUtils.equals(brandStr, lastBrand)) {
                setClickingStyle("brandfilter_" + lastBrand, false);
            }
            setClickingStyle(btn.getKey(), true);
            updateSearchModel(malSearchModel);
            refreshData(productList);
            log.info("@@最后的productlist:" + productList.size());
            log.info("@@过滤面板品牌点击事件结束------------");
        }
    }

    /**
     * 请求商品详情
     *
     * @param model
     */
    private void showProdDetail(IDataModel model) {
        // Id, source, name and sku are read from the model the clicked card passes in, so the
        // values belong to the clicked goods.
        String productId = String.valueOf(model.getValue(SEARCH_PK));
        String sourceFrom = String.valueOf(model.getValue(PRODUCT_SOURCE));
        String origin = (String) this.getView().getFormShowParameter().getCustomParam("origin");
        CloseCallBack closeCallBack = null;
        ShowType showType = ShowType.NewWindow;
        String caption = String.valueOf(model.getValue(SEARCH_NAME));
        // Inside the pick-goods form the detail opens as a modal with a callback to
        // MalPickGoodsPlugin, an empty caption and that form id as origin; otherwise it opens in a
        // new window with the goods name as caption.
        if ("mal_pickgoods".equals(getView().getEntityId())) {
            origin = getView().getEntityId();
            closeCallBack = new CloseCallBack(new MalPickGoodsPlugin(), "mal_pickgoods");
            showType = ShowType.Modal;
            caption = "";
        }
        getView().showForm(MalProductDetail.getDetailPageFormShowParam(productId,
                String.valueOf(model.getValue(SEARCH_SKU)), sourceFrom, caption, origin, showType, null, closeCallBack));
    }

    private void updateSearchModel(MalSearchModel malSearchModel) {
        // Keyed by the page id so each open search page keeps its own model.
        getPageCache().put(getView().getPageId(), JSON.toJSONString(malSearchModel));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 清空比较列表后同步勾选状态
        if (COMPARE_CLEAR.equals(afterDoOperationEventArgs.getOperateKey())) {
            updateCompareCheckStatus();
        }
        if (FOLD.equals(afterDoOperationEventArgs.getOperateKey())) {
            // Folding sets the flag and fills the one-line summary of the selected source,
            // category and brand.
            this.getModel().setValue(ISFOLD, true);
            showSelectedFilter();
        }
        if (UNFOLD.equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getModel().setValue(ISFOLD, false);
        }
        if (UPDATE_COMPARE_CHECKSTATUS.equals(afterDoOperationEventArgs.getOperateKey())) {
            updateCompareCheckStatus();
        }
    }

    private void showSelectedFilter() {
        MalSearchModel searchModel = getSearchModel();
        // The tag maps are keyed by full label key, so selected source "X" is looked up as
        // "sourcefilter_X"; "all" or no selection finds nothing and the caption shows the
        // localized "no limit" text.
        String descSource = searchModel.getSourceTagsMap().get(SOURCE_FILTER_PREFIX + "_" + searchModel.getSelectedSource());
        this.getModel().setValue(SELECTED_SOURCE, descSource() + DESC_SPRILT + (StringUtils.isEmpty(descSource) ? descAll() : descSource));
        // Selected category "A_42" is looked up as "categoryfilter_A_42", the same key
        // createCategoryLabelAp stored.
        String descCategory = searchModel.getCategoryTagsMap().get(CATEGORY_FILTER_PREFIX + "_" + searchModel.getSelectedCategory());
        this.getModel().setValue(SELECTED_CATEGORY, descCategory() + DESC_SPRILT + (StringUtils.isEmpty(descCategory) ? descAll() : descCategory));
        String descBrand = searchModel.getBrandTagsMap().get(BRAND_FILTER_PREFIX + "_" + searchModel.getSelectedBrand());
        this.getModel().setValue(SELECTED_BRAND, descBrand() + DESC_SPRILT + (StringUtils.isEmpty(descBrand) ? descAll() : descBrand));
    }

    /**
     * Localized captions for the folded summary, loaded from the plugin's resource bundle by id.
     */
    private static String descAll() {
        return ResManager.loadKDString("不限", "MalSearchNewListPlugin_14", "scm-mal-formplugin");
    }

    private static String descSource() {
        return ResManager.loadKDString("商品来源", "MalSearchNewListPlugin_15", "scm-mal-formplugin");
    }

    private static String descCategory() {
        return ResManager.loadKDString("商品分类", "MalSearchNewListPlugin_16", "scm-mal-formplugin");
    }

    private static String descBrand() {
        return ResManager.loadKDString("品牌", "MalSearchNewListPlugin_17", "scm-mal-formplugin");
    }

    private void updateCompareCheckStatus() {
        IFormController srv = (IFormController) getView().getService(IFormController.class);
        srv.registerListener();

        // 取消已不在比价列表中的商品的勾选
        List<MalCompareRecord> malCompareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();
        int row = this.getModel().getEntryRowCount(SEARCH_ENTRYENTITY);
        // Changes are made between beginInit and endInit so these unchecks are written as initial
        // values rather than user edits that would reach propertyChanged.
        this.getModel().beginInit();
        boolean change = false;
        for (int i = 0; i < row; i++) {
            boolean isCheck = (boolean) this.getModel().getValue(CB_COMPARE, i);
            if (isCheck) {
                // The row key is stored as a string product id and parsed to Long; a non-numeric
                // id throws NumberFormatException.
                Long goodsId = Long.valueOf((String) this.getModel().getValue(SEARCH_PK, i));
                if (malCompareRecords.stream().noneMatch(malCompareRecord -> goodsId.equals(malCompareRecord.getGoodsId()))) {
                    this.getModel().setValue(CB_COMPARE, false, i);
                    change = true;
                }
            }
        }
        this.getModel().endInit();
        // The entry is redrawn only when at least one checkbox was cleared.
        if (change) {
            this.getView().updateView(SEARCH_ENTRYENTITY);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Clicks on the image, price, name or supplier of a card open that goods' detail page.
        if (Stream.of(CARD_IMG_CONTENT, SEARCH_PRICE, SEARCH_NAME, PRODUCT_SUPPLIER).anyMatch(key -> key.equals(event.getFieldName()))) {
            CardEntry cardEntry = (CardEntry) event.getSource();
            showProdDetail(cardEntry.getModel());
        }
    }

    private void refreshData(List<GoodsInfo> productList) {
        // 刷新数据
        this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
        this.showSearchList(productList);
        this.getView().updateView();
    }

    /**
     * 排序按钮样式的改变
     *
     * @param key
     * @param isClicking
     * @param changeText
     */
    private void clikStyleChange(String key, boolean isClicking, String changeText) {
        // The client action takes a list of the control key followed by a map of changes; "fc"
        // sets the fore color, "bc" the back color and "text" the caption.
        List list = new ArrayList<>();
        Map dataMap = new HashMap<>();
        list.add(key);
        // The active button gets light text on the theme color; inactive buttons get theme-colored
        // text on an empty background.
        if (isClicking) {
            dataMap.put("fc", "#FFFFFF");
            dataMap.put("bc", "themeColor");
        } else {
            dataMap.put("fc", "themeColor");
            dataMap.put("bc", "");
        }
        // A null text leaves the button caption unchanged.
        if (changeText != null) {
            dataMap.put("text", new LocaleString(changeText));
        }

        list.add(dataMap);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new empty model replaces any cached one, so each new data starts with no products,
        // filters or labels.
        initMalSearchModel();
        MalSearchModel malSearchModel = getSearchModel();
        // The page caption is set only when the form is shown in a new window or inside a
        // container.
        if (ShowType.NewWindow == getView().getFormShowParameter().getOpenStyle().getShowType()
                || ShowType.InContainer == getView().getFormShowParameter().getOpenStyle().getShowType()) {
            this.getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("商城搜索", "MalSearchNewListPlugin_12", "scm-mal-formplugin")});
        }
        this.getPageCache().put("refreshSearch", "0");

        // The default currency is looked up and written only when it is not blank.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }

        // 购物车数量
        Label cartNo = (Label) this.getControl(CART_NO);
        // The cart count is looked up even when there is no label to show it.
        int cartNumber = MalProductUtil.getCartNumber();
        if (cartNo != null) {
            cartNo.setText(String.valueOf(cartNumber));
        }

        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        log.info("@@showParameterMap:" + showParameterMap);
        String searchContent = null;
        this.getModel().getEntryEntity(SEARCH_ENTRYENTITY);
        // A search runs only when searchText and searchFields are both given, a strategy is given
        // or a searchParam is given; otherwise the page stays empty.
        if (showParameterMap != null
                && (showParameterMap.containsKey("searchText") && showParameterMap.containsKey(SEARCHFIELDS)
                || null != this.getView().getFormShowParameter().getCustomParam(SELECTBYSTRATEGY)
                || null != showParameterMap.get("searchParam"))) {
            if (null != showParameterMap.get("searchText")) {
                searchContent = showParameterMap.get("searchText").toString();
            }
            Object searchFieldList = new ArrayList<>();
            try {

                // A serialized SearchParam means the page shows recommendations; it returns early,
                // skipping the size label and filter labels, and the finally block still hides
                // loading.
                if (null != showParameterMap.get("searchParam")) {
                    // 详情的参数
                    SearchParam searchParam = SerializationUtils.fromJsonString(String.valueOf(showParameterMap.get("searchParam")), SearchParam.class);
                    queryRecommendData(searchParam);
                    return;
                }

                this.getView().showLoading(new LocaleString(ResManager.loadKDString("搜索中", "MalSearchNewListPlugin_5", "scm-mal-formplugin")));
                // Without a "source", both text and fields are URL-decoded; a string field list is
                // decoded and parsed as a JSON array, another non-null value is parsed directly,
                // and a null one keeps the empty list.
                if (null == showParameterMap.get("source") && StringUtils.isNotEmpty(searchContent)) {
                    // 搜索文本和搜索字段需要经过URLDecode解码
                    if (showParameterMap.get(SEARCHFIELDS) instanceof String) {
                        searchContent = decode(searchContent, "UTF-8");
                        String searchFieldsStr = (String) showParameterMap.get(SEARCHFIELDS);
                        String decodeSearchFieldsStr = decode(searchFieldsStr, "UTF-8");
                        searchFieldList = JSONArray.fromObject(decodeSearchFieldsStr);
                    } else if (null != showParameterMap.get(SEARCHFIELDS)) {
                        searchContent = decode(searchContent, "UTF-8");
                        searchFieldList = JSONArray.fromObject(showParameterMap.get(SEARCHFIELDS));
                    }
                } else {
                    // With a "source" only the text is decoded here; searchFields is decoded later
                    // as a category long number.
                    searchContent = decode(searchContent, "UTF-8");
                }
                // 去掉前后空格
                if (null != searchContent) {
                    searchContent = searchContent.trim();
                }

                malSearchModel.setSearchText(searchContent);
                // The JSON array is used as a list of strings without element checks.
                malSearchModel.setSearchFields((List<String>) searchFieldList);

                // searchType records the path: "3" category browse, "2" strategy pick, "1" keyword
                // search.
                int size = 0;
                if (null != showParameterMap.get("source")) {
                    List<String> categoryLongNumnberList = new ArrayList<>(10);
                    malSearchModel.setSearchType("3");
                    String longNumber = decode((String) showParameterMap.get(SEARCHFIELDS), "UTF-8");//此时的searchFields为类别长号
                    String level = (String) showParameterMap.get("level");
                    // A blank level counts as "1"; a non-numeric level shows a count of 0 and
                    // stops without searching.
                    if (StringUtils.isBlank(level)) {
                        level = "1";
                    }
                    if (!StringUtils.isNumeric(level)) {
                        this.setFilterPanelSizeLabel(0);
                        return;
                    }
                    // Levels below 3 are expanded by MalProductDetailUtil into a list of category
                    // long numbers; level "3" or higher searches the given long number alone.
                    if (Integer.parseInt(level) < 3) {
                        categoryLongNumnberList = MalProductDetailUtil.getLongNumber(showParameterMap.get("source").toString(), level, longNumber);
                    } else {
                        categoryLongNumnberList.add(longNumber);
                    }
                    // The model with the search type and text is cached before refreshSearchData,
                    // which reloads the model from the cache and would otherwise lose these
                    // values.
                    updateSearchModel(malSearchModel);
                    size = refreshSearchData(searchContent, (List<String>) searchFieldList, showParameterMap.get("source"), categoryLongNumnberList);
                } else if (this.getView().getFormShowParameter().getCustomParam(SELECTBYSTRATEGY) != null) {
                    // 按照策略选择商品
                    malSearchModel.setSearchType("2");
                    MalGoodsSelectService malGoodsSelectService = DomainServiceFactory.serviceOf(MalGoodsSelectService.class, (String) this.getView().getFormShowParameter().getCustomParam(SELECTBYSTRATEGY));
                    if (malGoodsSelectService != null) {
                        // The strategy param uses the "platform" and "promotionId" parameters; a
                        // missing or non-numeric promotionId makes Long.valueOf throw.
                        List<GoodsInfo> productList = MalGoodsConverter.convert2GoodsInfoByGoodsIds(malGoodsSelectService.loadMalGoods(new MalGoodsSelectStrategyParam((String) this.getView().getFormShowParameter().getCustomParam("platform"), -1, "", Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("promotionId")), "pmm_promotion")));
                        updateSearchModel(malSearchModel);
                        // If no service is found for the strategy, size stays 0 and no rows are
                        // added.
                        size = refreshSearchData(productList);
                    }
                } else {
                    malSearchModel.setSearchType("1");
                    updateSearchModel(malSearchModel);
                    size = refreshSearchData(searchContent, (List<String>) searchFieldList, null, null);
                }
                // After loading, the count label is set, filter labels are built from the cached
                // list and all three "all" labels start highlighted.
                setFilterPanelSizeLabel(size);
                initFilterPanel();
                setClickingStyle("sourcefilter_all", true);
                setClickingStyle("categoryfilter_all", true);
                setClickingStyle("brandfilter_all", true);
            } catch (UnsupportedEncodingException e1) {
                log.error(ExceptionUtil.getStackTrace(e1));
            } finally {
                this.getView().hideLoading();
            }
        }

    }

    /**
     * 初始化搜索模块
     */
    private void initMalSearchModel() {
        // Stores an empty model under the page id, discarding any earlier search state.
        MalSearchModel malSearchModel = new MalSearchModel();
        getPageCache().put(getView().getPageId(), JSON.toJSONString(malSearchModel));
    }

    private String decode(String keyWords, String encode) throws UnsupportedEncodingException {
        // Blank input, including null, is returned unchanged.
        if (StringUtils.isNotBlank(keyWords)) {
            try {
                keyWords = URLDecoder.decode(keyWords, encode);
            } catch (IllegalArgumentException e) {
                // URLDecoder rejects a "%" not followed by two hex digits, such as "50%".
                log.warn("decode:" + keyWords + "\n" + e.getMessage(), e);
                //加了URLDecoder.decode后，符号%也会被认为是加码字符,所以要将此符号再加码一遍，
                // 再由decode解码成%，不然报IllegalArgumentException
                keyWords = URLDecoder.decode(keyWords.replaceAll("%", "%25"), encode);
            }
        }
        return keyWords;
    }

    /**
     * 初始化过滤面板的来源、分类、品牌标签
     */
    private void initFilterPanel() {
        // TimeTracer logs the elapsed time when the try block ends.
        try (TimeTracer tracer = new TimeTracer("initFilterPanel")) {
            // Labels are built from the full cached list, so they cover all results and not only
            // the rows that pass the current filters.
            List<GoodsInfo> productList = getSearchModel().getProductList();
            createSourceLabelAp(productList, SOURCE_FILTER_CONTAINER);
            // Each container is redrawn right after its labels are added.
            this.getView().updateView(SOURCE_FILTER_CONTAINER);
            createCategoryLabelAp(productList, CATEGORY_FILTER_CONTAINER);
            this.getView().updateView(CATEGORY_FILTER_CONTAINER);
            createBrandLabelAp(productList, BRAND_FILTER_CONTAINER);
            this.getView().updateView(BRAND_FILTER_CONTAINER);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Any key with at least one "_" whose first part is a filter prefix gets a Label bound to
        // this view with this plugin as click listener, which is how clicks on dynamically added
        // labels reach click.
        if (e.getKey().split(SPLIT).length > 1 && (StringUtils.equals(CATEGORY_FILTER_PREFIX, e.getKey().split(SPLIT)[0]) || StringUtils.equals(SOURCE_FILTER_PREFIX, e.getKey().split(SPLIT)[0]) || StringUtils.equals(BRAND_FILTER_PREFIX, e.getKey().split(SPLIT)[0]))) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 为您推荐
     */
    private void queryRecommendData(SearchParam searchParam) {
        MalSearchService malSearchService = DomainServiceFactory.serviceOf(MalSearchService.class);
        List<GoodsInfo> productList = malSearchService.searchGoods(searchParam);
        // The goods the recommendation is for is removed from its own list.
        List<GoodsInfo> filterProductList = productList.stream().filter(item -> !item.getProductId().equals(searchParam.getProductId())).collect(Collectors.toList());
        List<GoodsInfo> res = MalNewSearchUtils.getSales(filterProductList);
        //sales desc, shopPrice asc
        Comparator<GoodsInfo> bySales = Comparator.comparing(GoodsInfo::getSales).reversed();
        Comparator<GoodsInfo> byPrice = Comparator.comparing(GoodsInfo::getShopPrice);
        res.sort(bySales.thenComparing(byPrice));
        // At most ten recommendations are kept.
        List<GoodsInfo> goodsInfoList = res.stream().limit(10).collect(Collectors.toList());
        MalSearchModel malSearchModel = getSearchModel();
        // Stored as the model's product list so later sort and filter clicks work on these ten
        // goods.
        malSearchModel.setProductList(goodsInfoList);
        updateSearchModel(malSearchModel);
        showSearchList(goodsInfoList);
    }

    /**
     * 刷新搜索列表数据
     *
     * @param searchContent
     * @param searchFields
     * @param sourceFromParam 商品来源
     */
    private int refreshSearchData(String searchContent, List<String> searchFields, Object sourceFromParam, List<String> categoryLongNumnberList) {
        try (TimeTracer tracer = new TimeTracer("refreshSearchData1")) {
            // Deleting and refilling happen inside beginInit/endInit; only the entry is redrawn
            // afterwards.
            this.getModel().beginInit();
            try (TimeTracer deleteTracer = new TimeTracer("refreshSearchData1-deleteEntryData")) {
                this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
            }
            List<GoodsInfo> productList;
            try (TimeTracer searchTracer = new TimeTracer("refreshSearchData1-search")) {
                // The per-step TimeTracer blocks log the delete, search and display times
                // separately.
                productList = MalNewSearchUtils.search(searchContent, searchFields, sourceFromParam, categoryLongNumnberList);
            }
            MalSearchModel malSearchModel = getSearchModel();
            //保存听的productlist，过滤时再用
            malSearchModel.setProductList(productList);
            updateSearchModel(malSearchModel);
            try (TimeTracer showTracer = new TimeTracer("refreshSearchData1-showSearchList")) {
                showSearchList(productList);
            }
            // The returned count is the unfiltered result size shown in the count label.
            int size = productList.size();
            this.getModel().endInit();
            this.getView().updateView(SEARCH_ENTRYENTITY);
            return size;
        }
    }

    /**
     * 刷新搜素数据
     */
    private int refreshSearchData(List<GoodsInfo> productList) {
        try (TimeTracer tracer = new TimeTracer("refreshSearchData2")) {
            this.getModel().beginInit();
            // 刷新数据
            this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
            for (GoodsInfo goodsInfo : productList) {
                // Every non-self goods is marked central-purchase type "1" in place, so both the
                // rows and the cached list show it as signed.
                if (!goodsInfo.getProductSource().equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                    goodsInfo.setCentralpurtype("1");
                }
            }
            showSearchList(productList);
            int size = productList.size();
            this.getModel().endInit();
            this.getView().updateView(SEARCH_ENTRYENTITY);
            // Unlike the other overload, the model is loaded and saved after the rows are shown.
            MalSearchModel malSearchModel = getSearchModel();
            //保存听的productlist，过滤时再用
            malSearchModel.setProductList(productList);
            updateSearchModel(malSearchModel);
            return size;

        }
    }

    /**
     * 刷新搜索列表数据
     */
    private void showSearchList(List<GoodsInfo> productList) {
        // The cast gives access to batchCreateNewEntryRow, which adds all rows in one call.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        CardEntry cardEntry = this.getControl(SEARCH_ENTRYENTITY);

        // Compare records are fetched once for the whole list.
        List<MalCompareRecord> malCompareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();

        // Values are set by list position, and badge visibility by the same index, so this expects
        // the entry to be empty before the call.
        for (int i = 0; i < productList.size(); i++) {
            GoodsInfo goodsInfo = productList.get(i);
            vs.set(SEARCH_IMG, goodsInfo.getProductImgPath(), i);
            vs.set(SEARCH_PRICE, goodsInfo.getShopPrice(), i);
            vs.set(PRODUCT_SOURCE, goodsInfo.getProductSource(), i);
            vs.set("supplier", goodsInfo.getSupplier(), i);
            // Name and model are joined with a tab in one display field.
            vs.set(SEARCH_NAME, goodsInfo.getProductName() + "\t" + goodsInfo.getProductModel(), i);
            vs.set("searchgoods_pk", goodsInfo.getProductId(), i);
            vs.set("searchgoods_sku", goodsInfo.getProductNumber(), i);

            cardEntry.setChildVisible(false, i, "pricedown");
            cardEntry.setChildVisible(false, i, "qysp");

            // The signed badge text is set and shown for central-purchase type "1" or any non-self
            // source, only when the form has a qysp control.
            if (getView().getControl("qysp") != null && ("1".equals(goodsInfo.getCentralpurtype()) || !goodsInfo.getProductSource().equalsIgnoreCase(EcPlatformEnum.ECPLATFORM_SELF.getVal()))) { // 集采商品或者三方商品
                vs.set("qysp", ResManager.loadKDString("签约商品", "MalSearchNewListPlugin_6", "scm-mal-formplugin"), i);
                cardEntry.setChildVisible(true, i, "qysp");
            }

            if (goodsInfo.isPriceDown()) { // 降价
                vs.set("pricedown", ResManager.loadKDString("降价", "MalSearchNewListPlugin_7", "scm-mal-formplugin"), i);
                cardEntry.setChildVisible(true, i, "pricedown");
            }

            // Goods whose id, compared as a string, matches a compare record start with the
            // compare box checked.
            if (malCompareRecords.stream().anyMatch(malCompareRecord -> StringUtils.equals(String.valueOf(malCompareRecord.getGoodsId()), goodsInfo.getProductId()))) { // 在对比列表中
                vs.set(CB_COMPARE, true, i);
            }
        }
        // Rows are created inside beginInit/endInit so the preset checkbox values are loaded as
        // initial data.
        this.getModel().beginInit();
        model.batchCreateNewEntryRow(SEARCH_ENTRYENTITY, vs);
        this.getModel().endInit();
        EntryGrid entryGrid = this.getView().getControl(SEARCH_ENTRYENTITY);
        // The grid is set back to its first page after new rows are loaded.
        entryGrid.getEntryState().setCurrentPageIndex(1);
    }

    private void updateCompareNum(int compareNum) {
        // A negative count is shown as 0.
        this.getModel().setValue(COMPARE_NUM, Math.max(compareNum, 0));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only the custom event named "click" is handled; its arguments are JSON with "select"
        // (the single search field) and "input" (the URL-encoded text).
        String key = e.getEventName();
        switch (key) {
            case "click":
                try {
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("搜索中", "MalSearchNewListPlugin_5", "scm-mal-formplugin")));
                    // The previous labels, rows, styles and model are cleared first, so the new
                    // search starts with no filters.
                    resetSearch();
                    // This reads the fresh model that resetSearch just stored.
                    MalSearchModel malSearchModel = getSearchModel();
                    String eventArgs = e.getEventArgs();
                    JSONObject jo = JSONObject.fromObject(eventArgs);
                    String select = jo.getString("select");
                    List<String> list = new ArrayList<>();
                    list.add(select);
                    String input = jo.getString("input");
                    // 按UTF-8进行URL解码
                    input = URLDecoder.decode(input, "UTF-8");
                    input = input.trim();
                    malSearchModel.setSearchType("1");
                    malSearchModel.setSearchText(input);
                    malSearchModel.setSearchFields(list);
                    // The data entity is loaded before the two price fields are read.
                    this.getModel().getDataEntity(true);
                    BigDecimal startPrice=(BigDecimal) this.getModel().getValue("textfieldprice0");
                    BigDecimal endPrice=(BigDecimal) this.getModel().getValue("textfieldprice1");
                    List<GoodsInfo> result;
                    // When both price fields are zero no price range is sent; otherwise both are
                    // converted from BigDecimal to Float through their plain text.
                    if (BigDecimal.ZERO.compareTo(startPrice) == 0 && BigDecimal.ZERO.compareTo(endPrice) == 0) {
                        result = MalNewSearchUtils.searchMallGoods(input, list, null,  null, null, null, 1, 1000);
                    } else {
                        result = MalNewSearchUtils.searchMallGoods(input, list, Float.valueOf(startPrice.toPlainString()), Float.valueOf(endPrice.toPlainString()), null, null, 1, 1000);
                    }
                    // The full result is cached, while the rows show the result filtered and
                    // sorted by the fresh model's settings.
                    malSearchModel.setProductList(result);
                    showSearchList(malSearchModel.filterAndSortBySelected(result));
                    int size=result.size();
                    this.getModel().endInit();
                    this.getView().updateView(SEARCH_ENTRYENTITY);
                    // The count label shows the unfiltered result size.
                    this.setFilterPanelSizeLabel(size);
                    // The model is stored before initFilterPanel, which reads the product list
                    // from the cache.
                    updateSearchModel(malSearchModel);
                    initFilterPanel();
                } catch (Exception exception) {
                    log.error(ExceptionUtil.getStackTrace(exception));
                } finally {
                    this.getView().hideLoading();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 重置搜索条件
     */
    protected void resetSearch() {
        MalSearchModel malSearchModel = getSearchModel();
        // 移除所有过滤器标签
        if (!malSearchModel.getCategoryTagsMap().isEmpty()) {
            Container flexpanel = this.getView().getControl(CATEGORY_FILTER_CONTAINER);
            flexpanel.deleteControls(malSearchModel.getCategoryTagsMap().keySet().toArray(new String[0]));
            malSearchModel.getCategoryTagsMap().clear();
            this.getView().updateView(CATEGORY_FILTER_CONTAINER);
        }
        if (!malSearchModel.getBrandTagsMap().isEmpty()) {
            Container flexpanel = this.getView().getControl(BRAND_FILTER_CONTAINER);
            flexpanel.deleteControls(malSearchModel.getBrandTagsMap().keySet().toArray(new String[0]));
            malSearchModel.getBrandTagsMap().clear();
            this.getView().updateView(BRAND_FILTER_CONTAINER);
        }
        if (!malSearchModel.getSourceTagsMap().isEmpty()) {
            Container flexpanel = this.getView().getControl(SOURCE_FILTER_CONTAINER);
            flexpanel.deleteControls(malSearchModel.getSourceTagsMap().keySet().toArray(new String[0]));
            malSearchModel.getSourceTagsMap().clear();
            this.getView().updateView(SOURCE_FILTER_CONTAINER);
        }
        // All result rows are removed in init mode.
        this.getModel().beginInit();
        //移除列表中所有内容
        this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
        this.getModel().endInit();
        //全部选择恢复
        setClickingStyle(CATEGORY_FILTER_ALL, true);
        setClickingStyle(SOURCE_FILTER_ALL, true);
        setClickingStyle(BRAND_FILTER_ALL, true);
        // 排序按钮恢复
        clikStyleChange(BUTTON_DEFAULT, true, null);
        clikStyleChange(BUTTON_PRICE, false, MalSearchModel.PRICE);
        clikStyleChange(BUTTON_SALES, false, MalSearchModel.SALES);
        // A new empty model overwrites the cached one, dropping the product list, selections, tag
        // maps and "more" keys.
        updateSearchModel(new MalSearchModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // One model copy is used for every operation and written back at the end of the method.
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        MalSearchModel malSearchModel = getSearchModel();
        switch (operateKey) {
            case "categorymore": // 分类更多
                final int lastCategoryMore = malSearchModel.getCategoryMore();
                List<String> categoryMoreKeys = malSearchModel.getCategoryMoreKeys();
                // A category value of 0 hides the extra labels, shows the "more" toggle and sets
                // 1; any other value shows them, shows the "cut" toggle and sets 0.
                if (lastCategoryMore == 0) {
                    this.getView().setVisible(Boolean.FALSE, categoryMoreKeys.toArray(new String[0]));
                    malSearchModel.setCategoryMore(1);
                    this.getView().setVisible(Boolean.FALSE, "categorycut");
                    this.getView().setVisible(Boolean.FALSE, "categorycuttap");
                    this.getView().setVisible(Boolean.TRUE, "categorymore");
                    this.getView().setVisible(Boolean.TRUE, "categorymoretap");
                } else {
                    this.getView().setVisible(Boolean.TRUE, categoryMoreKeys.toArray(new String[0]));
                    malSearchModel.setCategoryMore(0);
                    this.getView().setVisible(Boolean.TRUE, "categorycut");
                    this.getView().setVisible(Boolean.TRUE, "categorycuttap");
                    this.getView().setVisible(Boolean.FALSE, "categorymore");
                    this.getView().setVisible(Boolean.FALSE, "categorymoretap");
                }
                break;
            case "brandmore":
                final int lastBrandMore = malSearchModel.getBrandMore();
                List<String> brandMoreKeys = malSearchModel.getBrandMoreKeys();
                // A brand value of 1 hides the extra labels, shows the "more" toggle and sets 0;
                // any other value shows them, shows the "cut" toggle and sets 1.
                if (lastBrandMore == 1) {
                    this.getView().setVisible(Boolean.FALSE, brandMoreKeys.toArray(new String[0]));
                    malSearchModel.setBrandMore(0);
                    this.getView().setVisible(Boolean.FALSE, "brandcut");
                    this.getView().setVisible(Boolean.FALSE, "brandcuttap");
                    this.getView().setVisible(Boolean.TRUE, "brandmore");
                    this.getView().setVisible(Boolean.TRUE, "brandmoretap");
                } else {
                    this.getView().setVisible(Boolean.TRUE, brandMoreKeys.toArray(new String[0]));
                    malSearchModel.setBrandMore(1);
                    this.getView().setVisible(Boolean.TRUE, "brandcut");
                    this.getView().setVisible(Boolean.TRUE, "brandcuttap");
                    this.getView().setVisible(Boolean.FALSE, "brandmore");
                    this.getView().setVisible(Boolean.FALSE, "brandmoretap");
                }
                break;
            case "addcart":
                // checkStock either adds at once or asks for confirmation, and a confirmed add
                // happens later in confirmCallBack.
                checkStock();
                // When opened from the product detail page, the parent is asked to update its view
                // right away, before any confirmation answer.
                if (MAL_NEWPRODUCTDETAIL.equals(this.getView().getFormShowParameter().getParentFormId())) {
                    this.getView().getParentView().invokeOperation("updateview");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            case "addattention": {

            }
            break;
            case "add2oftenbuy": // 加入常买
                // Only the first selected row is used; with no selection the index lookup throws.
                int[] selectIndexs = getSelectIndex();
                DynamicObject selectDObject = getSelectedDyObject(selectIndexs);
                String pk = (String) this.getModel().getValue(SEARCH_PK, selectIndexs[0]);
                String source = (String) this.getModel().getValue(PRODUCT_SOURCE, selectIndexs[0]);
                List<String> goodsIdList = new ArrayList<>(1);
                goodsIdList.add(pk);

                boolean success = false;
                // Self-platform goods are added directly; other goods are added only when a mall
                // price is found for them.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
                    success = MalAddToOftenBuyUtil.add(goodsIdList);
                } else {
                    Map<String, BigDecimal> malPrice = MalShopCartUtil.getMalPrice(goodsIdList);
                    if (!malPrice.isEmpty()) {
                        success = MalAddToOftenBuyUtil.add(goodsIdList);
                    }
                }
                if (success) {
                    String msg = ResManager.loadKDString("加入常买成功。", "MalSearchNewListPlugin_8", "scm-mal-formplugin");
                    this.getView().showSuccessNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
                } else {
                    String msg = ResManager.loadKDString("加入常买失败。", "MalSearchNewListPlugin_9", "scm-mal-formplugin");
                    this.getView().showErrorNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
                }
                break;
            default:
                break;
        }
        // The model is written back after every operation, including those that did not change it.
        updateSearchModel(malSearchModel);
    }

    private void addToCart(){
        // Works on the first selected row of the search entry.
        int[] selectedIndexs = getSelectIndex();
        DynamicObject selectDObject = getSelectedDyObject(selectedIndexs);
        long pk = Long.parseLong(selectDObject.getString(SEARCH_PK));
        String source = String.valueOf(selectDObject.getString(PRODUCT_SOURCE));
        boolean isAddSuccess = false;
        String errmsg = "";
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            List<Long> prodIds = new ArrayList<>(1);
            prodIds.add(Long.valueOf(pk));
            // Self goods are checked for status and organization against the current org; any
            // message keeps the add from running.
            Map<String, String> msgMap = kd.scm.mal.common.util.MalProductUtil.checkProdStatusAndOrg(prodIds, "addcart", RequestContext.get().getOrgId());
            if (msgMap.size() > 0) {
                // The map keys are the messages, and only the last one is kept to show.
                for (Map.Entry<String, String> errMap : msgMap.entrySet()) {
                    errmsg = errMap.getKey();
                }
                if (!errmsg.isEmpty()) {
                    isAddSuccess = false;
                }
            } else {
                isAddSuccess = MalAddToCartHelper.addCartNew(pk, source);
            }
        } else {
            // Third-party goods are added only if a mall price is returned for them.
            Map<String, BigDecimal> malPrice = MalShopCartUtil.getMalPrice(Collections.singletonList(String.valueOf(pk)));
            if (!malPrice.isEmpty()) {
                isAddSuccess = MalAddToCartHelper.addCartNew(pk, source);
            }
        }
        // On success the cart count label is refreshed before the notice is shown.
        if (isAddSuccess) {
            updateCartNo();
            String msg = ResManager.loadKDString("添加购物车成功。", "MalSearchNewListPlugin_10", "scm-mal-formplugin");
            this.getView().showSuccessNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
        } else {
            // A status message from the check is shown as is; otherwise a generic failure text
            // follows the goods name.
            if (!errmsg.isEmpty()) {
                this.getView().showErrorNotification(errmsg);
            } else {
                String msg = ResManager.loadKDString("添加购物车失败。", "MalSearchNewListPlugin_11", "scm-mal-formplugin");
                this.getView().showErrorNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
            }
        }
    }
    /**
     * 校验库存后添加购物车
     *
     */
    private void checkStock() {
        int[] selectedIndexs = getSelectIndex();
        DynamicObject selectDObject = getSelectedDyObject(selectedIndexs);
        long pk = Long.parseLong(selectDObject.getString(SEARCH_PK));

        // Stock is read from the stored goods record for the selected id.
        MalGoods malGoods = MalGoods.of(pk);
        String stockDesc = malGoods.getStockDesc();
        String soldOut = StockEnum.SOLDOUT.getName();
        // Only non-self goods are checked; a stock text equal to the sold-out name or "0" asks the
        // user to confirm, and all other goods are added at once.
        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && (null != stockDesc && (stockDesc.equals(soldOut) || stockDesc.equals("0")))) {
            // The callback id "add_cart" ties the answer to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
            String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？", "MalSearchNewListPlugin_19", "scm-mal-formplugin");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            this.addToCart();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the low-stock question adds the goods.
        if (StringUtils.equals("add_cart",messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addToCart();
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before the signed-only checkbox commits, so the filter uses the new value from the
        // change set.
        if (CHECKBOX_QYSP.equals(e.getProperty().getName())) { // 勾选了事件
            MalSearchModel malSearchModel = getSearchModel();
            List<GoodsInfo> productList = malSearchModel.getProductList();
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read, since a header checkbox change carries one
            // entry.
            malSearchModel.setQysp((Boolean) changeData[0].getNewValue());
            productList = malSearchModel.filterAndSortBySelected(productList);
            setFilterPanelSizeLabel(productList.size());
            updateSearchModel(malSearchModel);
            refreshData(productList);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (CB_COMPARE.equals(e.getProperty().getName())) {
            // The goods id is taken from the row whose checkbox changed.
            Long goodsId = Long.valueOf(String.valueOf(this.getModel().getValue(SEARCH_PK, e.getChangeSet()[0].getRowIndex())));
            IPageCache pageCache = getPageCache();
            // A cb_compare page cache entry marks a pending state from an earlier check; while it
            // is absent the goods are validated before being added.
            String compareValue = pageCache.get(CB_COMPARE);
            if ((boolean) e.getChangeSet()[0].getNewValue()) {
                // 勾选
                if (null == compareValue) {
                    List<Long> prodIds = new ArrayList<>(1);
                    prodIds.add(goodsId);
                    // The purchase_org parameter, when given, replaces the current user's org for
                    // the check.
                    String purchaseOrg = (String) this.getView().getFormShowParameter().getCustomParam("purchase_org");
                    long orgId = RequestContext.get().getOrgId();
                    if (purchaseOrg != null) {
                        orgId = Long.parseLong(purchaseOrg);
                    }
                    Boolean isView = kd.scm.mal.common.util.MalProductUtil.setMsgView(this.getView(), prodIds, "addcompare", orgId);
                    // When the check reports a problem, the box is unchecked in init mode with the
                    // data-changed flag cleared, the marker removed and the compare panel
                    // refreshed.
                    if (isView) {
                        this.getModel().beginInit();
                        this.getModel().setDataChanged(false);
                        this.getModel().setValue(CB_COMPARE, false, e.getChangeSet()[0].getRowIndex());
                        pageCache.remove(CB_COMPARE);
                        this.getModel().endInit();
                        this.getView().invokeOperation(REFRESH_COMPARE);
                        return;
                    }
                }
                // A "0" marker means an earlier check was blocked; the marker is removed and the
                // box unchecked, which fires this handler again on the uncheck path.
                if ("0".equals(pageCache.get(CB_COMPARE))) {
                    // 此前勾选被拦截，清除标记并取消勾选
                    pageCache.remove(CB_COMPARE);
                    this.getModel().setValue(CB_COMPARE, false, e.getChangeSet()[0].getRowIndex());
                    return;
                }
                try {
                    // The service returns the new compare count, which is shown through
                    // updateCompareNum.
                    updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(goodsId, RequestContext.get().getCurrUserId(), 0));
                } catch (KDBizException exception) {
                    // On a business error the box is unchecked in init mode so the uncheck does
                    // not try to delete a record; the error is shown and the compare panel
                    // refreshed.
                    this.getModel().beginInit();
                    this.getModel().setValue(CB_COMPARE, false, e.getChangeSet()[0].getRowIndex());
                    this.getModel().endInit();
                    this.getView().showErrorNotification(exception.getMessage());
                    this.getView().invokeOperation(REFRESH_COMPARE);
                }
            } else {
                // 取消勾选
                DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(Stream.of(goodsId).collect(Collectors.toSet()), RequestContext.get().getCurrUserId());
                updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords().size());
            }
            // When opened from the product detail page, that page's compare panel is refreshed as
            // well.
            if (MAL_NEWPRODUCTDETAIL.equals(this.getView().getFormShowParameter().getParentFormId())) {
                this.getView().getParentView().invokeOperation(REFRESH_COMPARE);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 创建货源标签
     *
     * @param goodsInfos
     */
    private void createSourceLabelAp(List<GoodsInfo> goodsInfos, String sourceContainerKey) {
        Container sourceContainer = getControl(sourceContainerKey);
        // Without the container no labels are created and the tag map is left unchanged.
        if (sourceContainer == null) {
            return;
        }
        MalSearchModel malSearchModel = getSearchModel();
        List<Map<String, Object>> sourceLabelList = new ArrayList<>();
        Set<String> sourceSet = new HashSet<>(2);
        // One LabelAp is reused; createControl takes a snapshot of its current settings each time.
        LabelAp labelAp = new LabelAp();
        for (GoodsInfo goodsInfo : goodsInfos) {
            // The set keeps one label per distinct non-empty source, in first-seen order.
            if (goodsInfo != null && !StringUtils.isEmpty(goodsInfo.getProductSource()) && sourceSet.add(goodsInfo.getProductSource())) {
                labelAp.setClickable(true);
                labelAp.setKey(SOURCE_FILTER_PREFIX + "_" + goodsInfo.getProductSource());
                labelAp.setId(SOURCE_FILTER_PREFIX + "_" + goodsInfo.getProductSource());
                labelAp.setName(new LocaleString(EcPlatformEnum.fromVal(goodsInfo.getProductSource()).getName()));
                labelAp.setFontSize(12);
                labelAp.setStyle(getFilterStyle());
                labelAp.setRadius("2px");
                sourceLabelList.add(labelAp.createControl());
                // The stored name feeds the folded summary, and the key lets resetSearch delete
                // the label later.
                malSearchModel.getSourceTagsMap().put(SOURCE_FILTER_PREFIX + SPLIT + goodsInfo.getProductSource(), labelAp.getName().toString());
            }
        }
        updateSearchModel(malSearchModel);
        sourceContainer.addControls(sourceLabelList);
    }

    private static Style getFilterStyle() {
        // Filter labels get a 24px left margin and 3px padding on every side.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("24px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setBottom("3px");
        padding.setLeft("3px");
        padding.setRight("3px");
        padding.setTop("3px");
        style.setPadding(padding);
        return style;
    }

    /**
     * 创建分类标签
     *
     * @param goodsInfos
     */
    private void createCategoryLabelAp(List<GoodsInfo> goodsInfos, String categoryContainerKey) {
        Container categoryContainer = getControl(categoryContainerKey);
        if (categoryContainer == null) {
            return;
        }
        MalSearchModel malSearchModel = getSearchModel();
        List<Map<String, Object>> categoryLabelList = new ArrayList<>();
        Map<String, Set<String>> categoryFilterMap = new HashMap<>();
        LabelAp labelAp = new LabelAp();
        int categoryCount = 0;
        List<String> categoryMoreKeys = malSearchModel.getCategoryMoreKeys();
        for (GoodsInfo goodsInfo : goodsInfos) {
            // Only goods with both a category name and number get a label; categories are kept
            // apart per source, so the same category id under two sources gives two labels.
            if (goodsInfo != null && !StringUtils.isEmpty(goodsInfo.getCategoryName()) && !StringUtils.isEmpty(goodsInfo.getCategoryNumber())) {
                Set<String> categorySet = categoryFilterMap.get(goodsInfo.getProductSource());
                if (null == categorySet) {
                    categorySet = new HashSet<String>();
                    categoryFilterMap.put(goodsInfo.getProductSource(), categorySet);
                }
                if (categorySet.add(goodsInfo.getCategoryId())) {
                    categoryCount++;
                    labelAp.setClickable(true);
                    labelAp.setKey(CATEGORY_FILTER_PREFIX + SPLIT + goodsInfo.getProductSource() + SPLIT + goodsInfo.getCategoryId());
                    // The id leaves out the prefix while the key includes it; click handling and
                    // the tag map use the key.
                    labelAp.setId(goodsInfo.getProductSource() + SPLIT + goodsInfo.getCategoryId());
                    labelAp.setName(new LocaleString(goodsInfo.getCategoryName()));
                    labelAp.setFontSize(12);
                    labelAp.setRadius("2px");
                    labelAp.setStyle(getFilterStyle());
                    categoryLabelList.add(labelAp.createControl());
                    // 大于12个就隐藏
                    if (categoryCount > 12) {
                        this.getView().setVisible(Boolean.FALSE, labelAp.getKey());
                        categoryMoreKeys.add(labelAp.getKey());
                    }
                    malSearchModel.getCategoryTagsMap().put(CATEGORY_FILTER_PREFIX + SPLIT + goodsInfo.getProductSource() + SPLIT + goodsInfo.getCategoryId(), labelAp.getName().toString());

                }
            }
        }
        updateSearchModel(malSearchModel);
        // Any hidden label shows the "more" area with its "more" toggle; none hides the area and
        // marks the cache key "0".
        if (CollectionUtils.isNotEmpty(categoryMoreKeys)) {
            this.getView().setVisible(Boolean.TRUE, "categorymoreflex");
            this.getView().setVisible(Boolean.TRUE, "categorymore");
            this.getView().setVisible(Boolean.TRUE, "categorymoretap");
            this.getView().setVisible(Boolean.FALSE, "categorycut");
            this.getView().setVisible(Boolean.FALSE, "categorycuttap");
        } else {
            this.getPageCache().put(CACHE_CATEGORY_MORE, "0");
            this.getView().setVisible(Boolean.FALSE, "categorymoreflex");
        }
        categoryContainer.addControls(categoryLabelList);
    }

    /**
     * 创建品牌标签
     *
     * @param goodsInfos
     */
    private void createBrandLabelAp(List<GoodsInfo> goodsInfos, String brandContainerKey) {
        Container brandContainer = getControl(brandContainerKey);
        if (brandContainer == null) {
            return;
        }
        MalSearchModel malSearchModel = getSearchModel();
        List<Map<String, Object>> brandLabelList = new ArrayList<>();
        Map<String, Set<String>> brandFilterMap = new HashMap<>();
        LabelAp labelAp = new LabelAp();
        int brandCount = 0;
        List<String> brandMoreKeys = malSearchModel.getBrandMoreKeys();
        for (GoodsInfo goodsInfo : goodsInfos) {
            // Only goods with both a brand name and number get a label; brands are kept apart per
            // source like categories.
            if (goodsInfo != null && !StringUtils.isEmpty(goodsInfo.getBrandName()) && !StringUtils.isEmpty(goodsInfo.getBrandNumber())) {
                Set<String> brandSet = brandFilterMap.get(goodsInfo.getProductSource());
                if (null == brandSet) {
                    brandSet = new HashSet<String>();
                    brandFilterMap.put(goodsInfo.getProductSource(), brandSet);
                }
                if (brandSet.add(goodsInfo.getBrandId())) {
                    brandCount++;
                    labelAp.setClickable(true);
                    labelAp.setKey(BRAND_FILTER_PREFIX + SPLIT + goodsInfo.getProductSource() + SPLIT + goodsInfo.getBrandId());
                    labelAp.setId(goodsInfo.getProductSource() + SPLIT + goodsInfo.getBrandId());
                    labelAp.setName(new LocaleString(goodsInfo.getBrandName()));
                    labelAp.setFontSize(12);
                    labelAp.setRadius("2px");
                    labelAp.setStyle(getFilterStyle());
                    brandLabelList.add(labelAp.createControl());
                    // 大于8个就隐藏
                    if (brandCount > 8) {
                        this.getView().setVisible(Boolean.FALSE, labelAp.getKey());
                        brandMoreKeys.add(labelAp.getKey());
                    }
                    malSearchModel.getBrandTagsMap().put(BRAND_FILTER_PREFIX + SPLIT + goodsInfo.getProductSource() + SPLIT + goodsInfo.getBrandId(), labelAp.getName().toString());
                }
            }
        }
        updateSearchModel(malSearchModel);
        // Any hidden brand label shows the "more" area; none hides it and marks the cache key "0".
        if (CollectionUtils.isNotEmpty(brandMoreKeys)) {
            this.getView().setVisible(Boolean.TRUE, "brandmoreflex");
            this.getView().setVisible(Boolean.TRUE, "brandmore");
            this.getView().setVisible(Boolean.TRUE, "brandmoretap");
            this.getView().setVisible(Boolean.FALSE, "brandcut");
            this.getView().setVisible(Boolean.FALSE, "brandcuttap");
        } else {
            this.getPageCache().put(CACHE_BRAND_MORE, "0");
            this.getView().setVisible(Boolean.FALSE, "brandmoreflex");
        }
        brandContainer.addControls(brandLabelList);
    }

    /**
     * 设置点击过滤标签面板点击样式
     *
     * @param key         过滤标签key
     * @param isClicking  是否点击
     */
    private void setClickingStyle(String key, boolean isClicking) {
        Map<String, Object> uiParam = new HashMap<>();
        String foreColor = "#666666"; // 普通通过滤标签字体颜色
        String borderColor = "#FFFFFF";
        // The active label gets theme-colored text and border; other labels get the fixed plain
        // text color and border color.
        if (isClicking) { // 当前点击的过滤标签
            foreColor = "themeColor";
            borderColor = "themeColor";
        }
        Map<String, Object> b = new HashMap<>();
        // All four border sides get the same 1px solid border in the chosen color.
        b.put("b", "1px_solid_" + borderColor);
        b.put("l", "1px_solid_" + borderColor);
        b.put("r", "1px_solid_" + borderColor);
        b.put("t", "1px_solid_" + borderColor);
        Map<String, Object> style = new HashMap<>();
        style.put("b", b);
        uiParam.put("s", style);
        uiParam.put("fc", foreColor);
        // The change is sent by control key, so it works for dynamic labels as well as the fixed
        // "all" labels.
        this.getView().updateControlMetadata(key, uiParam);
    }

    /**
     * 更新购物车数量
     */
    protected void updateCartNo() {
        Label cartNo = (Label) this.getControl(CART_NO);
        // The count is looked up only when the form has the cart label.
        if (Objects.nonNull(cartNo)) {
            int currNo = MalProductUtil.getCartNumber();
            cartNo.setText(String.valueOf(currNo));
        }
    }



    /**
     * 设置搜索结果商品个数
     *
     * @param size
     */
    public void setFilterPanelSizeLabel(int size) {
        Label labelNum = (Label) this.getView().getControl(LABELNUM);
        // The form may lack the count label, in which case nothing is shown.
        if (labelNum != null) {
            labelNum.setText(size + "");
        }
    }

    /**
     * 获取分录当前选中行
     *
     * @return
     */
    protected int[] getSelectIndex() {
        EntryGrid grid = this.getView().getControl(SEARCH_ENTRYENTITY);
        // The returned array is empty when no row is selected.
        return grid.getEntryState().getSelectedRows();
    }

    /**
     * 获取选中行的动态对象
     *
     * @param selectedIndexs
     * @return
     */
    protected DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        EntryGrid grid = this.getView().getControl(SEARCH_ENTRYENTITY);
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        // Only the first selected index is used; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return (DynamicObject) gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
    }

    /**
     * 时间记录
     */
    public static class TimeTracer implements AutoCloseable {
        /**
         * Used with try-with-resources: the constructor records the start and close logs the
         * elapsed time.
         */
        private String methodName;
        private long startTime;

        public TimeTracer(String methodName) {
            this.methodName = methodName;
            // Start time comes from TimeServiceHelper, the same clock close reads.
            this.startTime = TimeServiceHelper.getTimeStamp();
        }

        @Override
        public void close() {
            // The log shows the tracer name and the difference between the two timestamps,
            // labelled in milliseconds.
            log.info("@@@[" + this.methodName + "] cost:" + (TimeServiceHelper.getTimeStamp() - this.startTime) + "ms");
        }
    }

}
