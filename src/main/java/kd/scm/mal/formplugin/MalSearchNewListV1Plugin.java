/*
 * Runs a mall product search page. It reads the starting conditions from the form's custom
 * parameters and builds a MalSearchParam from model fields and page-cache entries. A
 * MalSearchService, chosen by the external-search source, turns that parameter into a
 * MalSearchResult, which fills the header fields, the result card entry, the generated filter
 * bars, the selected-filter chips and the pager. The page cache is the shared state: sort flag,
 * search key, cached initial parameter, selected filter values, and comma-joined lists of
 * generated control keys that onGetControl uses to rebuild clickable controls on later requests.
 * Click and operation handlers change that cache and then call reSearch, which rebuilds the
 * parameter from it.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsFuzzinessEnum;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.compare.MalCompareRecord;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSelectStrategyParam;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalSaleAttr;
import kd.scm.mal.domain.model.goods.MalSimilarGoods;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.model.recommend.SearchParam;
import kd.scm.mal.domain.model.search.MalFilterBar;
import kd.scm.mal.domain.model.search.MalFilterItem;
import kd.scm.mal.domain.model.search.MalFilterItemValue;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalEsSearchService;
import kd.scm.mal.domain.service.MalGoodsSelectService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

import net.sf.json.JSONArray;

/**
 * 商城搜索列表
 */
public class MalSearchNewListV1Plugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener, RowClickEventListener,
        SearchEnterListener {

    /**
     * Static so that the nested TimeTracer can also write its elapsed-time lines through it.
     */
    private final static Log log = LogFactory.getLog(MalSearchNewListV1Plugin.class);

    /**
     * 分类树维度字段
     */
    public static final String SEARCHFIELDS                    = "searchFields";
    /**
     * 搜索字段
     */
    public static final String SEARCH_FIELD                  = "searchfield";
    /**
     * 新搜索框的值
     */
    public static final String SEARCH_TEXT                     = "searchText";

    /**
     * 前端展示的 类目的 长编码 ，可以 关联 维度字段，也可能是自定义的类目 长编码
     */
    public static final String CLASS_LONGNUMBER                = "classlongnumber";
    /**
     * 商城查询商品属性属性Key前缀
     */
    private static final String ATTRVALE_FIELDAP                 = "attrvalue";
    /**
     * 页面属性过滤选中 属性 缓存 Key
     */
    private static final String ATTRVALUEIDSELECT_CACHE          = "attrvalueselect_cache";
    /**
     * 搜索结果分录
     */
    private static final String SEARCH_ENTRYENTITY               = "search_entryentity";
    /**
     * searchgoods_price
     */
    private static final String SEARCH_PRICE                     = "searchgoods_price";
    /**
     * searchgoods_name
     */
    private static final String SEARCH_NAME                      = "searchgoods_name";
    /**
     * productgoods_source
     */
    private static final String PRODUCT_SOURCE                  = "productgoods_source";
    /**
     * supplier
     */
    private static final String PRODUCT_SUPPLIER                 = "supplier";
    /**
     * 商品详情页面
     */
    private static final String MAL_NEWPRODUCTDETAIL             = "mal_newproductdetail";
    /**
     * searchgoods_pk
     */
    private static final String SEARCH_PK                        = "searchgoods_pk";
    /**
     * searchgoods_sku
     */
    private static final String SEARCH_SKU                       = "searchgoods_sku";
    /**
     * 购物车
     */
    private static final String CART_NO                          = "cartno";
    /**
     * 默认排序按钮
     */
    private static final String BUTTON_DEFAULT                   = "btncomplex";
    /**
     * 价格排序按钮
     */
    private static final String BUTTON_PRICE                     = "btnprice";
    /**
     * 销量排序按钮
     */
    private static final String BUTTON_SALES                     = "btnsales";
    /**
     * 价格区间 确定按钮
     */
    private static final String BUTTON_PRICE_RANGE               = "btnconfirm";

    /**
     * 策略查询的商品
     */
    private static final String SELECTBYSTRATEGY                 = "strategy";

    /**
     * 过滤字段
     */
    public static final String ESFILTER                        = "esfilter";
    /**
     * refresh_compare
     */
    private static final String REFRESH_COMPARE                  = "refresh_compare";
    /**
     * cb_compare
     */
    private static final String CB_COMPARE                       = "cb_compare";
    /**
     * compare_num
     */
    private static final String COMPARE_NUM                      = "compare_num";
    /**
     * 清空全部
     */
    private static final String COMPARE_CLEAR                  = "compare_clear";
    /**
     * 商品图片
     */
    private static final String CARD_IMG_CONTENT                = "card_img_content";
    /**
     * 商品对比分录
     */
    private static final String COMPARE_ENTRYENTITY              = "compare_entryentity";
    /**
     * 收起
     */
    private static final String FOLD                           = "fold";
    /**
     * 展开
     */
    private static final String UNFOLD                         = "unfold";
    /**
     * 高级查询折叠”字段
     */
    private static final String ISFOLD                         = "isfold";
    /**
     * 分割标志
     */
    private static final String SPLIT                          = "_";
    /**
     * 更新对比按钮 事件
     */
    private static final String UPDATE_COMPARE_CHECKSTATUS       = "update_compare_checkstatus";
    /**
     * 更多事件
     */
    private static final String MORE_FLEX_KEYS                   = "more_flex_keys";
    /**
     * 更多
     */
    private static final String MORE                           = "more";
    /**
     * 更多 字符串 label
     */
    private static final String MORE_LABEL_KEYS                  = "more_label_keys";
    /**
     * 更多 图标
     */
    private static final String MORE_VECTOR_KEYS                 = "more_vector_keys";
    /**
     * ，
     */
    private static final String DOT                            = ",";
    /**
     * 旧筛选bar控件key
     */
    private static final String OLD_FILTERBAR_KEYS               = "old_filterbar_keys";
    /**
     * 过滤项列表父容器
     */
    private static final String FILTER_CONTAINER               = "filter_container";
    /**
     * _more
     */
    private static final String SPLITMORE                       = "_more";
    /**
     * 主题颜色
     */
    private static final String THEME_COLOR                     = "themeColor";
    /**
     * _cutlabel
     */
    private static final String SPLIT_CUTLABEL                  = "_cutlabel";
    /**
     * _morevector
     */
    private static final String SPLIT_MOREVECTOR                = "_morevector";
    /**
     * _morelabel
     */
    private static final String SPLIT_MORELABEL                 = "_morelabel";
    /**
     * _filtervalueflex
     */
    private static final String SPLIT_FILTERVALUEFLEX           = "_filtervalueflex";
    /**
     * _filtertitileflex
     */
    private static final String SPLIT_FILTERTITILEFLEX          = "_filtertitileflex";
    /**
     * _titlelabel
     */
    private static final String SPLIT_TITLELABEL                = "_titlelabel";
    /**
     * _filterbarflex
     */
    private static final String SPLIT_FILTERBARFLEX             = "_filterbarflex";
    /**
     * _cutvector
     */
    private static final String SPLIT_CUTVECTOR                 = "_cutvector";
    /**
     * filter_value_label_keys
     */
    private static final String FILTER_VALUE_LABEL_KEYS          = "filter_value_label_keys";
    /**
     * selected_item_value
     */
    private static final String SELECTED_ITEM_VALUES             = "selected_item_value";
    /**
     * selected_filter_container
     */
    private static final String SELECTED_FILTER_CONTAINER        = "selected_filter_container";
    /**
     * _selecteditemflex
     */
    private static final String SELECTEDITEMFLEX                = "_selecteditemflex";
    /**
     * _selectedvaluelabel
     */
    private static final String SELECTEDVALUELABEL              = "_selectedvaluelabel";
    /**
     * _selectedclosebtn
     */
    private static final String SELECTEDCLOSEBTN                = "_selectedclosebtn";
    /**
     * selected_closebtn_keys
     */
    private static final String SELECTED_CLOSEBTN_KEYS           = "selected_closebtn_keys";
    /**
     * attritem_flex
     */
    private static final String ATTRITEM_FLEX                   = "attritem_flex";
    /**
     * attritem_label
     */
    private static final String ATTRITEM_LABEL                  = "attritem_label";
    /**
     * 下拉箭头
     */
    private static final String XIALA                          = "xiala";
    /**
     * 上拉箭头
     */
    private static final String SHANGLA                        = "shangla";
    /**
     * attrvalue_container
     */
    private static final String ATTRVALUE_CONTAINER              = "attrvalue_container";
    /**
     * max_attritem_num
     */
    private static final String MAX_ATTRITEM_NUM                 = "max_attritem_num";
    /**
     * 属性过滤父flex
     */
    private static final String  ATTRFILTERITEMS_FLEX            ="attrfilteritems_flex";
    /**
     * old_attr_item_flex_keys
     */
    private static final String OLD_ATTR_ITEM_FLEX_KEYS          = "old_attr_item_flex_keys";
    /**
     * 上一页
     */
    private static final String PRE_PAGE                       = "pre_page";
    /**
     * 下一页
     */
    private static final String NEXT_PAGE                      = "next_page";
    /**
     * current_page
     */
    private static final String CURRENT_PAGE                   = "current_page";
    /**
     * pagesize
     */
    private static final String PAGESIZE                       = "pagesize";
    /**
     * total_page
     */
    private static final String TOTAL_PAGE                     = "total_page";
    /**
     * footer_total_page
     */
    private static final String FOOTER_TOTAL_PAGE              = "footer_total_page";
    /**
     * footer_current_page
     */
    private static final String FOOTER_CURRENT_PAGE            = "footer_current_page";
    /**
     * page_btn_flex
     */
    private static final String PAGE_BTN_FLEX                  = "page_btn_flex";
    /**
     * page_btn_keys
     */
    private static final String PAGE_BTN_KEYS                  = "page_btn_keys";
    /**
     * page_order_keys
     */
    private static final String PAGE_ORDER_KEYS                = "page_order_keys";
    /**
     * footer_pre
     */
    private static final String FOOTER_PRE                     = "footer_pre";
    /**
     * footer_next
     */
    private static final String FOOTER_NEXT                    = "footer_next";
    /**
     * page_confirm
     */
    private static final String PAGE_CONFIRM                   = "page_confirm";
    /**
     * sort
     */
    private static final String SORT                           = "sort";
    /**
     * textfieldprice0
     */
    private static final String TEXTFIELDPRICE_0                = "textfieldprice0";
    /**
     * textfieldprice1
     */
    private static final String TEXTFIELDPRICE_1                = "textfieldprice1";
    /**
     * price排序标识
     */
    private static final String SORT_PRICE_TRUE                 = "price_true";
    /**
     * price排序标识
     */
    private static final String SORT_PRICE_FALSE                = "price_false";
    /**
     * sales排序标识
     */
    private static final String SORT_SALES                      = "sales_false";
    /**
     * to_search_flex
     */
    private static final String TO_SEARCH_FLEX                  = "to_search_flex";
    /**
     * searchap
     */
    private static final String SEARCHAP                        = "searchap";
    /**
     * search
     */
    private static final String OP_SEARCH                       = "search";
    /**
     * search_key
     */
    private static final String SEARCH_KEY                      = "search_key";

    /**
     * 搜索建议
     */
    private static final String ESCONFIG_SUGGEST                ="esconfig_suggest";

    /**
     * source
     */
    private static final String SOURCE                         = "source";

    /**
     * switch_card
     */
    private static final String SWITCH_CARD                      = "switch_card";
    /**
     * switch_list
     */
    public static final String OP_SWITCH_LIST                  = "switch_list";
    /**
     * selectview
     */
    private static final String SELECTVIEW                      = "selectview";
    /**
     * list
     */
    private static final String VIEW_LIST              = "list";

    /**
     * Value written to the selectview field by switchCard; switchList writes VIEW_LIST instead.
     */
    private static final String VIEW_CARD              = "card";
    /**
     * listentryviewap
     */
    private static final String LISTENTRYVIEWAP                 = "listentryviewap";
    /**
     * cardentryviewap
     */
    private static final String CARDENTRYVIEWAP                 = "cardentryviewap";
    /**
     * centralpurtype
     */
    private static final String  CENTRALPURTYPE                ="centralpurtype";
    /**
     * add_compare
     */
    private static final String ADD_COMPARE                     ="add_compare";
    /**
     * sales_flex
     */
    private static final String SALES_FLEX                      ="sales_flex";
    /**
     * attr_root_flex
     */
    private static final String ATTR_ROOT_FLEX                  ="attr_root_flex";
    /**
     * MAIN_ENTITY_TYPE
     */
    private static final String MAIN_ENTITY_TYPE                ="MAIN_ENTITY_TYPE";


    /**
     * Operation key handled in beforeDoOperation: it sends the focused row's goods id and qty1 to
     * the often-buy list and shows a success or error notice with the goods name.
     */
    private static final String ADD_2_OFTENBUY                  = "add2oftenbuy";

    /**
     * Used both as a custom-parameter name and as a page-cache key. While the cache holds it,
     * buildCommonSearchParam adds the scheme id to every search; reset removes it so a typed
     * search no longer uses it.
     */
    private static final String PRODUCT_OBTAIN_ID               = "productObtainId";
    /**
     * configId
     */
    private static final String CONFIG_ID                       = "configId";

    /**
     * 是否 源隔离
     */
    private static final String SOURCE_ISOLATION                = "source_isolation";
    /**
     * 是否销量字段可见
     */
    private static final String WITH_SALES                      = "with_sales";

    /**
     * Clear icon beside the search box. getSearchList shows it only while the typed text is
     * non-empty; afterCreateNewData hides it at the end and clicking it hides it again.
     */
    private static final String VECTOR_CLEAR                    = "vector_clear";

    /**
     * Custom-parameter name and model field at once. A non-empty value makes serviceSearch request
     * the MalSearchService variant registered under that value instead of the default one.
     */
    public static final String EC_SEARCH_SOURCE                  = "ec_search_source";

    /**
     * Custom parameter that carries a complete MalSearchParam, either as a JSON string or as an
     * object that afterCreateNewData serializes to JSON.
     */
    public static final String PARAM_SEARCH = "param_search";

    /**
     * Page-cache key for a single EsFilterField in JSON; buildMalSearchParamInCurPage appends it
     * to the custom ES filters and reset drops it.
     */
    public static final String CACHE_CUSTOM_ES_FILTER_FIELD     = "custom_es_filter_field";

    /**
     * Operation key that removes the selected-filter chips and reruns the search with the current
     * page state.
     */
    public static final String OP_RESEARCH                      = "research";

    /**
     * Serves both as the operation key that opens the search-parameter page and as the
     * close-callback id that closedCallBack matches when that page returns.
     */
    private static final String EC_SEARCH                      = "ec_search";

    private static final String MAL_SEARCH_PARAMPAGE           = "mal_search_parampage";

    /**
     * Page-cache key holding the starting MalSearchParam as JSON. buildMalSearchParamInCurPage
     * layers it under the current conditions, and doSearch and the clear icon rerun it when there
     * is no search text.
     */
    private static final String CACHE_PARAM_SEARCH              = "cache_param_search";

    /**
     * Goods id that fillView moves to the first result row; read from the custom parameters and
     * kept in the page cache until reset removes it.
     */
    private static final String CACHE_FIRSTGOODSID              = "firstgoodsid";
    /**
     * Aggregation record id used only by the source-isolation start: it forms the selected value
     * "<id>_<source>" and loads the pbd_esaggregation record whose name becomes the chip caption.
     */
    private static final long SOURCE_AGG_ID = 1575581956186615808L;

    /**
     * Panel holding the normal results; doRefreshSearchView swaps it with the not-found panels
     * depending on the total.
     */
    private static final String FLEX_SEARCH_CONTENT = "flex_search_content";

    /**
     * Shown together with FLEX_EMPTY_CONTENT when a search on mal_newsearch_v1 returns no goods.
     */
    private static final String FLEX_GOODS_NOT_FOUND = "flex_goods_not_found";

    /**
     * Target container into which the MAL_EMPTYSEARCH form is embedded when nothing is found.
     */
    private static final String FLEX_EMPTY_CONTENT = "flex_empty_content";

    private static final String MAL_EMPTYSEARCH = "mal_emptysearch";
    /**
     * Custom parameter treated like productObtainId in afterCreateNewData, except that the value
     * "0" is ignored.
     */
    private static final String SCENESE_ID = "sceneseid";

    /**
     * Registers listeners only for controls declared in the form layout; controls generated at run
     * time are wired in onGetControl instead. The card entry and both image containers are used
     * without a null check, so any form using this plugin must declare them, while the sort,
     * pager, search and clear controls are optional.
     */
    @Override
    public void registerListener(EventObject e) {

        CardEntry grid = this.getView().getControl(SEARCH_ENTRYENTITY);
        grid.addHyperClickListener(this);
        grid.addDataBindListener(this);
        // 监听卡片行点击事件
        grid.addRowClickListener(this);

        // The goods image in both card layouts uses keys that begin with CARD_IMG_CONTENT, and
        // click matches them by prefix to open the product detail.
        Container imgContainer = (Container) this.getControl(CARD_IMG_CONTENT);
        imgContainer.addClickListener(this);

        Container imgContainer1 = (Container) this.getControl(CARD_IMG_CONTENT + "1");
        imgContainer1.addClickListener(this);

        // 综合排序按钮
        Button btncomplex = (Button) this.getView().getControl(BUTTON_DEFAULT);
        if (btncomplex != null) {
            btncomplex.addClickListener(this);
        }
        // 价格排序按钮
        Button btnprice = (Button) this.getView().getControl(BUTTON_PRICE);
        if (btnprice != null) {
            btnprice.addClickListener(this);
        }
        // 销量排序按钮
        Button btnsales = (Button) this.getView().getControl(BUTTON_SALES);
        if (btnsales != null) {
            btnsales.addClickListener(this);
        }
        // 价格区间确定按钮
        Button btnconfirm = (Button) this.getView().getControl(BUTTON_PRICE_RANGE);
        if (btnconfirm != null) {
            btnconfirm.addClickListener(this);
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl(COMPARE_ENTRYENTITY);
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }

        Button prePage = (Button) this.getControl(PRE_PAGE);
        if (prePage != null) {
            prePage.addClickListener(this);
        }

        Button nextPage = (Button) this.getControl(NEXT_PAGE);
        if (nextPage != null) {
            nextPage.addClickListener(this);
        }

        Button footerPre = (Button) this.getControl(FOOTER_PRE);
        if (footerPre != null) {
            footerPre.addClickListener(this);
        }
        Button footerNext = (Button) this.getControl(FOOTER_NEXT);
        if (footerNext != null) {
            footerNext.addClickListener(this);
        }
        Button pageConfirm = (Button) this.getControl(PAGE_CONFIRM);
        if (pageConfirm != null) {
            pageConfirm.addClickListener(this);
        }

        Search search = (Search) this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }

        Vector clearVector = (Vector) this.getControl(VECTOR_CLEAR);
        if (clearVector != null) {
            clearVector.addClickListener(this);
        }
        Container toSearchFlex = (Container) this.getControl(TO_SEARCH_FLEX);
        if (toSearchFlex != null) {
            toSearchFlex.addClickListener(this);
        }
    }

    /**
     * The sales panels are shown when the current sort is by sales or when the with_sales field is
     * set; the sort test comes first so a sales sort shows them even with with_sales off.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 绑定数据完成后，设置显隐
        CardEntry cardEntry = (CardEntry) this.getControl(SEARCH_ENTRYENTITY);
        String sort = this.getPageCache().get(SORT);
        cardEntry.setChildVisible(SORT_SALES.equals(sort) || (Boolean) getModel().getValue(WITH_SALES), -1, new String[] { SALES_FLEX, "sales_container" });
        this.getView().setVisible(SORT_SALES.equals(sort) || (Boolean) getModel().getValue(WITH_SALES), new String[] { "fixrowpanelap_sales" });

        // 设置阶梯价显隐
        this.setEnableLadprice();
    }

    /**
     * 阶梯价显隐
     */
    private void setEnableLadprice() {
        // 是否查询阶梯价参数
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // 获取单据数据包
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(SEARCH_ENTRYENTITY);
        // When the latestladderprice system parameter is not "true", every row hides its
        // ladder-price link and no price lookup is made. Row indexes come from seq, which is
        // 1-based, so seq 3 is row 2.
        CardEntry cardEntry = (CardEntry) this.getControl(SEARCH_ENTRYENTITY);
        if (!Boolean.parseBoolean(param)) {
            for (DynamicObject row : entrys) {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[] { "viewladderprice" });
            }
            return;
        }
        // Only goods from the self-operated platform are collected, so one batch call covers all
        // rows that can carry ladder prices.
        List<Long> goodsIdSet = new ArrayList<>(1024);
        for (DynamicObject row : entrys) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(PRODUCT_SOURCE))) {
                goodsIdSet.add(row.getLong(SEARCH_PK));
            }
        }
        Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIdSet, getOrgId());
        // A self-platform row shows the link only if the batch result has an entry for its goods
        // id; all other rows hide it. For example, a self row with id 100 found in the map shows
        // the link, and an external row beside it never does.
        for (DynamicObject row : entrys) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(row.getString(PRODUCT_SOURCE))) {
                cardEntry.setChildVisible(null != goodsMap.get(row.getLong(SEARCH_PK)), row.getInt("seq") - 1, new String[] { "viewladderprice" });

            } else {
                cardEntry.setChildVisible(false, row.getInt("seq") - 1, new String[] { "viewladderprice" });
            }
        }
    }



    /**
     * Runs before click. When the clicked Button's key is one of the generated filter-value keys,
     * the existing chips are deleted first; click then adds the value and rebuilds the chips from
     * the cache.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button btn = null;
        if (evt.getSource() instanceof Button) {
            btn = (Button) evt.getSource();
        }

        // 清空选中项
        String filterValueLabelKeys = this.getPageCache().get(FILTER_VALUE_LABEL_KEYS);
        if (btn != null && StringUtils.isNotBlank(filterValueLabelKeys)) {
            // FILTER_VALUE_LABEL_KEYS is a JSON array accumulated by the label builders, not a
            // comma-joined string like the other key lists.
            JSONArray filterValueLabelKeyJa = JSONArray.fromObject(filterValueLabelKeys);
            String selectedItemValues = this.getView().getPageCache().get(SELECTED_ITEM_VALUES);
            for (int i = 0; i < filterValueLabelKeyJa.size(); i++) {
                if (btn.getKey().equals(filterValueLabelKeyJa.getString(i))) {
                    clearSelectedItem(selectedItemValues);
                    break;
                }
            }
        }
    }

    /**
     * Single dispatcher for fixed and generated controls, matched by key. The pager branches and
     * the filter-value and chip branches return early; the others fall through, but their keys
     * differ, so at most one branch acts on a click.
     */
    @Override
    public void click(EventObject evt) {
        Container container = null;
        Button btn = null;
        if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();
        }
        if (evt.getSource() instanceof Button) {
            btn = (Button) evt.getSource();
        }
        // Clicking this panel runs the search operation; afterDoOperation then calls doSearch with
        // the key cached by getSearchList.
        if (container != null && StringUtils.equals(TO_SEARCH_FLEX, container.getKey())) {
            this.getView().invokeOperation(OP_SEARCH);
        }
        // Clearing empties the search box and the cached key, then reruns the cached starting
        // parameter unchanged, including its own search text. Without a cached parameter the
        // results are left as they are.
        if (btn != null && VECTOR_CLEAR.equals(btn.getKey())) {
            Search search = (Search) this.getControl(SEARCHAP);
            search.setSearchKey("");
            getPageCache().put(SEARCH_KEY, "");
            this.getView().setVisible(false, new String[] { VECTOR_CLEAR });
            //查询全部数据
            String malSearchStr = this.getPageCache().get(CACHE_PARAM_SEARCH);
            if (StringUtils.isNotEmpty(malSearchStr)) {
                MalSearchParam malSearchParam = JSON.parseObject(malSearchStr, MalSearchParam.class);
                this.refreshSearchView(serviceSearch(malSearchParam));
            }

        }

        // Prefix matching covers both image containers. The container's model is handed to
        // showProdDetail, which reads the goods id, sku, source and name of the current entry row
        // from it.
        if (container != null && StringUtils.startsWith(container.getKey(), CARD_IMG_CONTENT)) {
            showProdDetail(container.getModel());
        }
        // 综合排序
        if ((null != btn) && StringUtils.equals(BUTTON_DEFAULT, btn.getKey())) {
            // Default sort removes the SORT flag and restyles all three buttons; getSort then
            // falls back to the orderby field.
            resetSortBtn();
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }
        // 价格排序按钮
        if ((null != btn) && StringUtils.equals(BUTTON_PRICE, btn.getKey())) {
            // Price sort toggles: any state other than price_true becomes price_true with the
            // up-arrow caption, and price_true becomes price_false with the down arrow. So the
            // first click gives price_true, the second price_false, the third price_true again.
            String sort = this.getPageCache().get(SORT);
            if (!SORT_PRICE_TRUE.equals(sort)) {
                this.getView().getPageCache().put(SORT, SORT_PRICE_TRUE);
                clikStyleChange(BUTTON_PRICE, true, getLanPriceUp());
            } else {
                this.getView().getPageCache().put(SORT, SORT_PRICE_FALSE);
                clikStyleChange(BUTTON_PRICE, true, getLanPriceDown());
            }
            this.clikStyleChange(BUTTON_DEFAULT, false, null);
            this.clikStyleChange(BUTTON_SALES, false, getLanSales());
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }
        // 销量排序按钮
        if ((null != btn) && StringUtils.equals(BUTTON_SALES, btn.getKey())) {
            String sort = this.getPageCache().get(SORT);
            // Sales sort toggles off: a second click removes the flag and highlights the default
            // button. Either way the price button returns to its plain caption.
            if (SORT_SALES.equals(sort)) {
                this.clikStyleChange(BUTTON_SALES, false, getLanSales());
                this.clikStyleChange(BUTTON_DEFAULT, true, null);
                this.getView().getPageCache().remove(SORT);
            } else {
                this.clikStyleChange(BUTTON_SALES, true, getLanSalesDown());
                this.clikStyleChange(BUTTON_DEFAULT, false, null);
                this.getView().getPageCache().put(SORT, SORT_SALES);
            }
            this.clikStyleChange(BUTTON_PRICE, false, getLanPrice());
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }
        // 价格区间的确定按钮
        if ((null != btn) && StringUtils.equals(BUTTON_PRICE_RANGE, btn.getKey())) {
            // The range itself is read from textfieldprice0 and textfieldprice1 by
            // buildCommonSearchParam during reSearch; the current page is kept.
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }
        // 上一页
        if ((null != btn) && (PRE_PAGE.equals(btn.getKey()) || FOOTER_PRE.equals(btn.getKey()))) {
            int currentPage = (int) this.getModel().getValue(CURRENT_PAGE);
            // At page 1 nothing happens, but the method still returns so the page-number branch
            // below is not tried.
            if (currentPage > 1) {
                currentPage--;
                setCurrentPage(currentPage);
                clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
                this.reSearch();
            }
            return;
        }
        // 下一页
        if ((null != btn) && (NEXT_PAGE.equals(btn.getKey()) || FOOTER_NEXT.equals(btn.getKey()))) {
            int currentPage = (int) this.getModel().getValue(CURRENT_PAGE);
            // Bounded by total_page, which refreshPageInfo sets after every search, so the last
            // page cannot be passed.
            if (currentPage < (int) this.getModel().getValue(TOTAL_PAGE)) {
                currentPage++;
                setCurrentPage(currentPage);
                clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
                this.reSearch();
            }
            return;
        }
        // Generated page buttons are keyed "page_<n>", and the number is the part after the
        // underscore: "page_7" gives "7". The current-page button is listed under PAGE_ORDER_KEYS
        // instead, so clicking it matches nothing here.
        String pageBtnKeys = this.getPageCache().get(PAGE_BTN_KEYS);
        if (StringUtils.isNotBlank(pageBtnKeys)) {
            String[] btnKeySplit = pageBtnKeys.split(",");
            String clickPageBtnKey = "";
            for (String pageBtnKey : btnKeySplit) {
                if (null != btn && StringUtils.equals(pageBtnKey, btn.getKey())) {
                    clickPageBtnKey = pageBtnKey.split(SPLIT)[1];
                    break;
                }
            }
            if (StringUtils.isNotBlank(clickPageBtnKey)) {
                this.getModel().setValue(CURRENT_PAGE, clickPageBtnKey);
                this.getModel().setValue(FOOTER_CURRENT_PAGE, clickPageBtnKey);
                clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
                this.reSearch();
                return;
            }
        }
        // 页码确定按钮
        if ((null != btn) && StringUtils.equals(PAGE_CONFIRM, btn.getKey())) {

            // A typed page is clamped into 1..total before searching. With 12 pages, 20 becomes 12
            // and 0 becomes 1; with 0 pages the value ends at 1.
            int currentPage = (int) this.getModel().getValue(FOOTER_CURRENT_PAGE);
            int totalPage = (int) this.getModel().getValue(FOOTER_TOTAL_PAGE);
            if (currentPage > totalPage) {
                currentPage = totalPage;
            }
            if (currentPage < 1) {
                currentPage = 1;
            }
            this.getModel().setValue(CURRENT_PAGE, currentPage);
            this.getModel().setValue(FOOTER_CURRENT_PAGE, currentPage);
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }

        // 点击缓存中的筛选项
        String filterValueLabelKeys2 = this.getPageCache().get(FILTER_VALUE_LABEL_KEYS);

        // A clicked filter value is appended to the comma-terminated selection string unless that
        // string already contains it, and both page fields return to 1. Starting empty, "101_5"
        // gives "101_5,"; then "101_6" gives "101_5,101_6,".
        if ((null != btn) && StringUtils.isNotBlank(filterValueLabelKeys2)) {
            JSONArray filterValueLabelKeyJa = JSONArray.fromObject(filterValueLabelKeys2);
            String clickBtnKey = "";
            for (int i = 0; i < filterValueLabelKeyJa.size(); i++) {
                if (btn.getKey().equals(filterValueLabelKeyJa.getString(i))) {
                    clickBtnKey = btn.getKey();
                    break;
                }
            }
            if (StringUtils.isNotBlank(clickBtnKey)) {
                String selectedItemValues = this.getView().getPageCache().get(SELECTED_ITEM_VALUES);
                if (StringUtils.isNotBlank(selectedItemValues)) {
                    if (!selectedItemValues.contains(clickBtnKey)) {
                        selectedItemValues += clickBtnKey + DOT;
                    }
                } else {
                    selectedItemValues = clickBtnKey + DOT;
                }
                getModel().setValue(CURRENT_PAGE, 1);
                getModel().setValue(FOOTER_CURRENT_PAGE, 1);
                this.getView().getPageCache().put(SELECTED_ITEM_VALUES, selectedItemValues);
                clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
                this.reSearch();
                return;
            }
        }

        // 已选项列表中 点击关闭按钮时
        String selectedCloseBtnKeys = this.getPageCache().get(SELECTED_CLOSEBTN_KEYS);
        // A close-button key is "<itemId>_selectedclosebtn". Every selected value whose text
        // contains that item id is dropped, so "101_5,202_9," with item 101 closed leaves
        // "202_9,". Only the header page field is reset here.
        if ((null != btn) && StringUtils.isNotBlank(selectedCloseBtnKeys)) {
            String clickSelectedCloseBtnKey = "";
            for (String selectedCloseBtnKey : selectedCloseBtnKeys.split(",")) {
                if (StringUtils.equals(selectedCloseBtnKey, btn.getKey())) {
                    clickSelectedCloseBtnKey = selectedCloseBtnKey;
                    break;
                }
            }
            if (StringUtils.isNotBlank(clickSelectedCloseBtnKey)) {
                String selectedItemValues = this.getView().getPageCache().get(SELECTED_ITEM_VALUES);
                StringBuilder newSelectedItemValues = new StringBuilder();
                if (StringUtils.isNotBlank(selectedItemValues)) {
                    for (String selectedItemValue : selectedItemValues.split(",")) {
                        if (!selectedItemValue.contains(clickSelectedCloseBtnKey.split(SPLIT)[0])) {
                            newSelectedItemValues.append(selectedItemValue).append(",");
                        }
                    }
                    clearSelectedItem(selectedItemValues);
                    this.getView().getPageCache().put(SELECTED_ITEM_VALUES, newSelectedItemValues.toString());
                    this.getModel().setValue(CURRENT_PAGE, 1);
                    this.reSearch();
                }
                return;
            }
        }
        // 更多事件
        String moreflexEventKeys = this.getPageCache().get(MORE_FLEX_KEYS);
        // Each of the three "more" control kinds keeps its own key list in the cache; any of them
        // toggles the same hidden values through moreClick.
        if (StringUtils.isNotBlank(moreflexEventKeys)) {
            String clickMoreFlexEventKey = "";
            for (String moreflexEventKey : moreflexEventKeys.split(DOT)) {
                if (null != container && StringUtils.equals(moreflexEventKey, container.getKey())) {
                    clickMoreFlexEventKey = moreflexEventKey;
                    break;
                }
            }
            if (StringUtils.isNotEmpty(clickMoreFlexEventKey)) {
                moreClick(clickMoreFlexEventKey);
                return;
            }
        }
        // 更多事件 label
        String moreLabelEventKeys = this.getPageCache().get(MORE_LABEL_KEYS);
        if (StringUtils.isNotBlank(moreLabelEventKeys)) {
            String clickMoreLabelEventKey = "";
            for (String moreLabelEventKey : moreLabelEventKeys.split(DOT)) {
                if (null != btn && StringUtils.equals(moreLabelEventKey, btn.getKey())) {
                    clickMoreLabelEventKey = moreLabelEventKey;
                    break;
                }
            }
            if (StringUtils.isNotEmpty(clickMoreLabelEventKey)) {
                moreClick(clickMoreLabelEventKey);

            }
        }
        // 更多事件 vector
        String moreVectorEventKeys = this.getPageCache().get(MORE_VECTOR_KEYS);
        if (StringUtils.isNotBlank(moreVectorEventKeys)) {
            String clickMoreVectorEventKey = "";
            for (String moreVectorEventKey : moreVectorEventKeys.split(DOT)) {
                if (null != btn && StringUtils.equals(moreVectorEventKey, btn.getKey())) {
                    clickMoreVectorEventKey = moreVectorEventKey;
                    break;
                }
            }
            if (StringUtils.isNotEmpty(clickMoreVectorEventKey)) {
                moreClick(clickMoreVectorEventKey);

            }

        }
    }

    /**
     * The header and footer page fields must always hold the same number, since each pager branch
     * reads one or the other.
     */
    private void setCurrentPage(int currentPage) {
        this.getModel().setValue(CURRENT_PAGE, currentPage);
        this.getModel().setValue(FOOTER_CURRENT_PAGE, currentPage);
    }

    /**
     * Sort-button captions come from the resource bundle, with the Chinese text as default; the
     * arrow shows the direction that clikStyleChange is displaying.
     */
    private static String getLanPriceDown() {
        return ResManager.loadKDString("价格↓", "MalSearchNewListV1Plugin_0", "scm-mal-formplugin", new Object[0]);
    }

    private static String getLanPriceUp() {
        return ResManager.loadKDString("价格↑", "MalSearchNewListV1Plugin_1", "scm-mal-formplugin", new Object[0]);
    }

    private static String getLanSalesDown() {
        return ResManager.loadKDString("销量↓", "MalSearchNewListV1Plugin_2", "scm-mal-formplugin", new Object[0]);
    }

    private static String getLanSales() {
        return ResManager.loadKDString("销量", "MalSearchNewListV1Plugin_3", "scm-mal-formplugin", new Object[0]);
    }

    private static String getLanPrice() {
        return ResManager.loadKDString("价格", "MalSearchNewListV1Plugin_4", "scm-mal-formplugin", new Object[0]);
    }

    /**
     * 获取排序标识
     *
     * @return
     */
    private String getSort() {
        //缓存的优先级高
        String sort = getPageCache().get(SORT);
        // The cached SORT flag, set by the sort buttons, wins; the orderby field, which
        // afterCreateNewData may fill from a custom parameter, is used only while no flag is
        // cached. For example, no flag and orderby "sales_false" return "sales_false".
        String orderby = (String) getModel().getValue("orderby");
        if (StringUtils.isBlank(sort) && StringUtils.isNotBlank(orderby)) {
            sort = orderby;
        }
        return sort;
    }

    /**
     * 刷新搜索
     */
    private void reSearch() {
        // The full view update is needed because doReSearch replaces entry rows and generated
        // controls; afterCreateNewData calls doReSearch alone while the form is still being built.
        doReSearch();
        this.getView().updateView();
    }

    /**
     * 刷新搜索
     */
    private void doReSearch() {
        // Clears every cache key whose second underscore part is "more": both "<itemId>_more"
        // value lists and "<itemId>_more_more" expanded flags, so every filter bar starts
        // collapsed. Keys such as "selected_item_value" survive because their second part differs.
        Map<String, String> cacheMap = this.getPageCache().getAll();
        List<String> removeKeys = new ArrayList<>();
        cacheMap.forEach((key, value) -> {
            if (key.split(SPLIT).length > 1 && SPLITMORE.equals("_" + key.split(SPLIT)[1])) {
                removeKeys.add(key);
            }
        });
        this.getPageCache().batchRemove(removeKeys);
        // The parameter is built from the cache, so selected filters are kept; only
        // doRefreshSearchView removes them.
        MalSearchParam malSearchParam = buildMalSearchParamInCurPage();
        MalSearchResult malSearchResult = serviceSearch(malSearchParam);
        fillView(malSearchResult);
        // Runs before refreshSelectedItem because the filter bars hide items already present in
        // SELECTED_ITEM_VALUES.
        this.refreshFilterBar(malSearchResult.getMalFilterBars());
        refreshSelectedItem();
        this.refreshPageInfo(malSearchResult);
        fieldHandle();
    }

    /**
     * Ids are compared as strings. A row is only ever set to checked here; clearing stale checks
     * is left to updateCompareCheckStatus.
     */
    private void checkCompare(List<MalCompareRecord> malCompareRecords, DynamicObject searchEntry) {
        if (malCompareRecords.stream().anyMatch(malCompareRecord -> StringUtils.equals(String.valueOf(malCompareRecord.getGoodsId()), searchEntry.getString(SEARCH_PK)))) {
            searchEntry.set(CB_COMPARE, Boolean.TRUE);
        }
    }

    /**
     * 刷新已选项
     */
    private void refreshSelectedItem() {
        // One chip is built per selected value. A trailing comma yields no empty element, since
        // split drops trailing empty strings, so "101_5," gives exactly one chip.
        String selectedItemValues = this.getView().getPageCache().get(SELECTED_ITEM_VALUES);
        if (StringUtils.isBlank(selectedItemValues)) {
            return;
        }
        Container container = (Container) this.getControl(SELECTED_FILTER_CONTAINER);
        String[] split = selectedItemValues.split(",");
        List<Map<String, Object>> items = new ArrayList<>(split.length);
        StringBuilder closeBtnKeys = new StringBuilder();
        for (String selectedItemValue : split) {
            FlexPanelAp selectedFlex = createSelectedItem(selectedItemValue);
            for (ControlAp<?> item : selectedFlex.getItems()) {
                if (item instanceof ButtonAp) {
                    // Close-button keys are cached so onGetControl can rebuild those buttons and
                    // route their clicks back to click.
                    closeBtnKeys.append(item.getKey()).append(",");
                }
            }
            items.add(selectedFlex.createControl());
        }
        container.addControls(items);
        this.getPageCache().put(SELECTED_CLOSEBTN_KEYS, closeBtnKeys.toString());
    }

    /**
     * 清空已选项中的消息
     *
     * @param selectedItemValues
     */
    private void clearSelectedItem(String selectedItemValues) {
        // Chips are keyed only by filter item id, so every value of one item maps to the same key,
        // and deleting it removes that item's chip.
        if (StringUtils.isBlank(selectedItemValues)) {
            return;
        }
        Container container = (Container) this.getControl(SELECTED_FILTER_CONTAINER);
        String[] split = selectedItemValues.split(",");
        List<String> controlKeys = new ArrayList<>(split.length);

        for (String selectedItemValue : split) {
            controlKeys.add(selectedItemValue.split(SPLIT)[0] + SELECTEDITEMFLEX);
        }
        container.deleteControls(controlKeys.toArray(new String[0]));
        this.getView().updateView(SELECTED_FILTER_CONTAINER);
    }

    /**
     * 生成已选项
     *
     * @param selectedItemValueStr
     * @return
     */
    private FlexPanelAp createSelectedItem(String selectedItemValueStr) {
        // Id, key and name all come from the item-id part of "<itemId>_<valueId>[_<aggId>]"; two
        // selected values of one item therefore yield chips with the same key.
        String[] arr = selectedItemValueStr.split(SPLIT);
        FlexPanelAp res = new FlexPanelAp();

        res.setId(arr[0] + SELECTEDITEMFLEX);
        res.setKey(arr[0] + SELECTEDITEMFLEX);
        res.setRadius("2px");
        res.setHeight(new LocaleString("24px"));
        res.setAlignItems("center");
        res.setJustifyContent("center");
        res.setBackColor("#FFF");
        res.setName(new LocaleString(arr[0]));
        res.setWrap(false);
        Border border = new Border();
        border.setTop("1px_solid_#cccccc");
        border.setLeft("1px_solid_#cccccc");
        border.setBottom("1px_solid_#cccccc");
        border.setRight("1px_solid_#cccccc");
        Style style = new Style();
        style.setBorder(border);
        Padding padding = new Padding();
        padding.setLeft("5px");
        padding.setRight("5px");
        style.setPadding(padding);

        Margin margin = new Margin();
        margin.setTop("0px");
        margin.setLeft("7px");
        margin.setBottom("0px");
        margin.setRight("0px");
        style.setMargin(margin);
        res.setStyle(style);

        LabelAp valueLabelAp = createSelectedValueLabelAp(selectedItemValueStr);
        ButtonAp closeBtnAp = createSelectedCloseBtnAp(selectedItemValueStr);
        res.getItems().add(valueLabelAp);
        res.getItems().add(closeBtnAp);

        return res;
    }

    /**
     * 生成已选择 中的关闭按钮
     *
     * @param selectedItemValueStr
     * @return
     */
    private ButtonAp createSelectedCloseBtnAp(String selectedItemValueStr) {
        String[] arr = selectedItemValueStr.split(SPLIT);

        // Key "<itemId>_selectedclosebtn", which click splits again to find the item whose
        // selections to drop.
        ButtonAp res = new ButtonAp();
        res.setId(arr[0] + SELECTEDCLOSEBTN);
        res.setKey(arr[0] + SELECTEDCLOSEBTN);
        res.setfontClass("kdfont kdfont-guanbi6");
        res.setShrink(0);
        res.setButtonStyle(4);
        res.setForeColor("#666666");
        res.setBackColor("#ffffff");
        res.setCustomeStyles(
                "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgZGl2Pml7Zm9udC1zaXplOjEzcHggIWltcG9ydGFudDt9In0=");
        res.setName(new LocaleString("closebtn"));
        res.setWidth(new LocaleString("1px"));
        res.setHeight(new LocaleString("1px"));

        Style style = new Style();
        Border border = new Border();
        border.setTop("0px_solid_#000000");
        border.setRight("0px_solid_#000000");
        border.setLeft("0px_solid_#000000");
        border.setBottom("0px_solid_#000000");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setLeft("4px");
        margin.setRight("0px");
        style.setMargin(margin);
        res.setStyle(style);

        return res;
    }

    /**
     * 创建已选项值的标签
     *
     * @param selectedItemValueStr
     * @return
     */
    private LabelAp createSelectedValueLabelAp(String selectedItemValueStr) {
        String[] arr = selectedItemValueStr.split(SPLIT);
        LabelAp res = new LabelAp();
        res.setKey(arr[0] + SELECTEDVALUELABEL);
        res.setId(arr[0] + SELECTEDVALUELABEL);
        res.setForeColor("#666");
        res.setLineHeight("22px");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("2px");
        style.setMargin(margin);
        res.setStyle(style);

        // The caption comes from the cache entry keyed by the full selected value, stored as
        // "<itemName>_<valueName>" by the filter-label builders and shown as "itemName：valueName".
        // If that entry is missing, the label has no caption.
        String itemValueNameStr = this.getPageCache().get(selectedItemValueStr);
        if (StringUtils.isNotBlank(itemValueNameStr)) {
            res.setName(new LocaleString(itemValueNameStr.split(SPLIT)[0] + "：" + itemValueNameStr.split(SPLIT)[1]));
        }
        return res;
    }

    /**
     * 构建查询参数
     *
     * @return
     */
    private MalSearchParam buildMalSearchParamInCurPage() {
        // Layers the conditions in a fixed order: current model fields, then category navigation,
        // then a strategy search that replaces everything so far, then the cached starting
        // parameter, the typed key, the search field, the cached custom filter, the selected
        // filter values and the cached ES filters.
        MalSearchParam res = buildCommonSearchParam();

        MalSearchParam navSearchParam = buildNavSearchParam();
        if (navSearchParam != null) {//标准分类查询
            res.setSources(navSearchParam.getSources());
            res.setCategoryNumber(navSearchParam.getCategoryNumber());
            res.setCategoryLevel(navSearchParam.getCategoryLevel());
        }

        MalSearchParam strategyEsSearchParam = buildStrategySearchParam();
        if (strategyEsSearchParam != null) {//策略查询
            // The strategy parameter is built afresh from buildCommonSearchParam, so navigation
            // sources and category set above are discarded.
            res = strategyEsSearchParam;
        }
        String malSearchStr = this.getPageCache().get(CACHE_PARAM_SEARCH);
        if (StringUtils.isNotEmpty(malSearchStr)) {
            MalSearchParam malSearchParam = JSON.parseObject(malSearchStr, MalSearchParam.class);
            //设置价格
            if (res.getStartPrice().compareTo(BigDecimal.ZERO) <= 0 && res.getEndPrice().compareTo(BigDecimal.ZERO) <= 0) {
                res.setStartPrice(malSearchParam.getStartPrice());
                res.setEndPrice(malSearchParam.getEndPrice());
            }
            //设置类目
            res.setCategoryNumber1(malSearchParam.getCategoryNumber1());
            res.setCategoryNumber2(malSearchParam.getCategoryNumber2());
            res.setCategoryNumber(malSearchParam.getCategoryNumber());
            res.setCategoryLevel(malSearchParam.getCategoryLevel());
            //设置品牌信息
            res.setBrandNumbers(malSearchParam.getBrandNumbers());
            //设置分页
            if (malSearchParam.getPageSize() > 0) {
                res.setPageSize(malSearchParam.getPageSize());
            }
            //设置排序
            if (!StringUtils.isBlank(malSearchParam.getSort())) {
                res.setSort(malSearchParam.getSort());
            }
            // A non-blank cached filter list replaces the current one, including a goods-id filter
            // that the strategy search added.
            if (!StringUtils.isBlank(malSearchParam.getCustomEsFilterFields())) {
                res.setCustomEsFilterFields(malSearchParam.getCustomEsFilterFields());
            }
            res.setSearchText(malSearchParam.getSearchText());
        }
        // A non-blank typed key overrides the cached text; with no cached parameter the key is
        // always applied, even when blank. Cached "pen" with key "" stays "pen"; key "ink" gives
        // "ink".
        String searchKey = this.getPageCache().get(SEARCH_KEY);
        if (StringUtils.isNotBlank(searchKey) || StringUtils.isEmpty(malSearchStr)) {
            res.setSearchText(searchKey);
        }
        String searchField = (String) this.getModel().getValue(SEARCH_FIELD);
        res.setSearchField(searchField);

        //定制的es查询条件
        String customEsFilterFieldStr = this.getPageCache().get(CACHE_CUSTOM_ES_FILTER_FIELD);
        if (StringUtils.isNotEmpty(customEsFilterFieldStr)) {
            EsFilterField customEsFilterField = JSON.parseObject(customEsFilterFieldStr, EsFilterField.class);
            res.getCustomEsFilterFields().add(customEsFilterField);
        }
        String selectedItemValues = this.getPageCache().get(SELECTED_ITEM_VALUES);
        if (!StringUtils.isBlank(selectedItemValues)) {
            // Each selected value becomes a filter item: part 1 is the value id, and the
            // aggregation id is part 2 when there are three parts, otherwise part 0. "101_5_900"
            // gives value 5 with aggregation 900; "101_5" gives value 5 with aggregation 101.
            for (String itemIdSplitItemValueStr : selectedItemValues.split(",")) {
                MalFilterItem malFilterItem = new MalFilterItem();
                malFilterItem.setFilterItemValueId(itemIdSplitItemValueStr.split(SPLIT)[1]);
                if (itemIdSplitItemValueStr.split(SPLIT).length > 2) {
                    malFilterItem.setAggId(Long.valueOf((itemIdSplitItemValueStr.split(SPLIT)[2])));
                } else {
                    malFilterItem.setAggId(Long.valueOf(itemIdSplitItemValueStr.split(SPLIT)[0]));
                }
                res.getMalFilterItemList().add(malFilterItem);
            }
        }


        // Filters passed in by the esfilter custom parameter stay in the cache, so every later
        // page or sort keeps them until reset removes them.
        if ((null!=this.getPageCache().get(ESFILTER)) && !StringUtils.isEmpty(String.valueOf(this.getPageCache().get(ESFILTER)))) {
            List<EsFilterField> srcEsfilters = SerializationUtils.fromJsonStringToList(
                    String.valueOf(this.getPageCache().get(ESFILTER)), EsFilterField.class);

            res.getCustomEsFilterFields().addAll(srcEsfilters);
        }
        return res;
    }

    /**
     * 更多点击事件
     *
     * @param clickEventKey
     */
    private void moreClick(String clickEventKey) {
        // The part before the first underscore is the filter item id. "<id>_more" lists the value
        // keys hidden beyond the first eight, and the flag "<id>_more_more" holds "1" while they
        // are shown. With no hidden values nothing happens.
        String moreValueStr = this.getPageCache().get(clickEventKey.split(SPLIT)[0] + SPLITMORE);
        if (StringUtils.isBlank(moreValueStr)) {
            return;
        }
        // When expanded: hide the extra values and the collapse controls, show "more" and clear
        // the flag. Otherwise the reverse, setting the flag.
        if (StringUtils.equals(this.getView().getPageCache().get(clickEventKey.split(SPLIT)[0] + SPLITMORE + SPLIT + MORE), "1")) {
            this.getView().setVisible(Boolean.FALSE, moreValueStr.split(","));
            this.getView().setVisible(Boolean.FALSE, new String[] { clickEventKey.split(SPLIT)[0] + SPLIT_CUTLABEL, clickEventKey.split(SPLIT)[0] + SPLIT_CUTVECTOR });
            this.getView().setVisible(Boolean.TRUE, new String[] { clickEventKey.split(SPLIT)[0] + SPLIT_MORELABEL, clickEventKey.split(SPLIT)[0] + SPLIT_MOREVECTOR });
            this.getView().getPageCache().remove(clickEventKey.split(SPLIT)[0] + SPLITMORE + SPLIT + MORE);
        } else {
            this.getView().setVisible(Boolean.TRUE, moreValueStr.split(","));
            this.getView().setVisible(Boolean.TRUE, new String[] { clickEventKey.split(SPLIT)[0] + SPLIT_CUTLABEL, clickEventKey.split(SPLIT)[0] + SPLIT_CUTVECTOR });
            this.getView().setVisible(Boolean.FALSE, new String[] { clickEventKey.split(SPLIT)[0] + SPLIT_MORELABEL, clickEventKey.split(SPLIT)[0] + SPLIT_MOREVECTOR });
            this.getView().getPageCache().put(clickEventKey.split(SPLIT)[0] + SPLITMORE + SPLIT + MORE, "1");
        }
    }

    /**
     * 点击商品图片 显示商品详情
     *
     * @param model
     */
    private void showProdDetail(IDataModel model) {
        String productId = String.valueOf(model.getValue(SEARCH_PK));
        String sourceFrom = String.valueOf(model.getValue(PRODUCT_SOURCE));
        // The origin passed to the detail page is the origin custom parameter, falling back to
        // this form's entity id.
        String origin = (String) this.getView().getFormShowParameter().getCustomParam("origin");
        if (StringUtils.isBlank(origin)) {
            origin = this.getView().getEntityId();
        }

        CloseCallBack closeCallBack = null;
        ShowType showType = ShowType.NewWindow;
        String caption = String.valueOf(model.getValue(SEARCH_NAME));
        Map<String, Object> customParamMap = new HashMap<>();

        MalVersionSwitchService versionSwitchService = DomainServiceFactory.serviceOf(MalVersionSwitchService.class);
        // On the pick-goods form the detail opens as a modal without caption, carries the header
        // purchase org, and reports closing to a fresh MalPickGoodsPlugin; everywhere else it
        // opens in a new window without callback.
        if (versionSwitchService.getMalPickGoodsKey().equals(this.getView().getEntityId())) {//选品分析标识
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("header_org");
            if (orgDyn != null) {
                customParamMap.put("purchase_org", orgDyn.getString("id"));
            }

            origin = this.getView().getEntityId();
            closeCallBack = new CloseCallBack(new MalPickGoodsPlugin(), versionSwitchService.getMalPickGoodsKey());
            showType = ShowType.Modal;
            caption = "";
        }


        this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(
                productId,
                String.valueOf(model.getValue(SEARCH_SKU)),
                sourceFrom,
                caption,
                origin, showType, customParamMap, closeCallBack
        ));


    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Routes form operations by key; several run after the framework has already performed the
        // operation.
        super.afterDoOperation(afterDoOperationEventArgs);
        if (COMPARE_CLEAR.equals(afterDoOperationEventArgs.getOperateKey())) {
            // After the compare list is cleared, rows whose goods left the list are unchecked, and
            // ladder-price links are recomputed.
            updateCompareCheckStatus();
            setEnableLadprice();
        }
        if (FOLD.equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getModel().setValue(ISFOLD, Boolean.TRUE);
        }
        if (UNFOLD.equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getModel().setValue(ISFOLD, Boolean.FALSE);
        }
        if (UPDATE_COMPARE_CHECKSTATUS.equals(afterDoOperationEventArgs.getOperateKey())) {
            updateCompareCheckStatus();
        }

        if (OP_SEARCH.equals(afterDoOperationEventArgs.getOperateKey())) {

            // Uses the key cached by getSearchList or the clear icon, not the text in the search
            // box.
            doSearch(this.getPageCache().get(SEARCH_KEY));
            this.getView().updateView();


        }
        if (OP_RESEARCH.equals(afterDoOperationEventArgs.getOperateKey())) {
            clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            this.reSearch();
        }
        if (SWITCH_CARD.equals(afterDoOperationEventArgs.getOperateKey())) {
            switchCard();
        }
        if (OP_SWITCH_LIST.equals(afterDoOperationEventArgs.getOperateKey())) {
            switchList();
        }

        // Skipped on the add-compare-goods form. The check box of the current row is read without
        // a row index; setting it to true lets propertyChanged add the compare record.
        if (ADD_COMPARE.equals(afterDoOperationEventArgs.getOperateKey()) && !"mal_addcomparegoods_v1".equals(this.getView().getEntityId())) {
            Boolean isCheck = (Boolean) this.getModel().getValue(CB_COMPARE);
            if (isCheck) {
                this.getView().showTipNotification(ResManager.loadKDString("该商品已在对比记录中。", "MalSearchNewListV1Plugin_24", "scm-mal-formplugin", new Object[0]));
                return;
            }
            this.getModel().setValue(CB_COMPARE, true);
        }

        //选源
        if(EC_SEARCH.equals(afterDoOperationEventArgs.getOperateKey())){
            // Opens the parameter page as a modal seeded with the cached starting parameter;
            // closedCallBack handles what it returns.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(MAL_SEARCH_PARAMPAGE);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("malSearchParam", this.getPageCache().get(CACHE_PARAM_SEARCH));
            fsp.setCloseCallBack(new CloseCallBack(this, EC_SEARCH));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Returned data is re-serialized to JSON, cached as the new starting parameter and parsed
        // back into a MalSearchParam.
        if(EC_SEARCH.equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            if(!ObjectUtils.isEmpty(returnData)){
                String malSearchStr = JSON.toJSONString(returnData);
                this.getPageCache().put(CACHE_PARAM_SEARCH,malSearchStr);
                MalSearchParam malSearchParam = JSON.parseObject(malSearchStr, MalSearchParam.class);
                //当前页面不是单独的搜索页，需要打开一个新的搜索页面
                if (!"mal_ecsearch_v1".equals(this.getView().getEntityId())) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("mal_ecsearch_v1");
                    fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                    fsp.setCustomParam(PARAM_SEARCH, malSearchParam);
                    if (StringUtils.isNotBlank(malSearchParam.getSources())) {
                        fsp.setCustomParam(EC_SEARCH_SOURCE, malSearchParam.getSources().split(",")[0]);
                    }
                    this.getView().showForm(fsp);
                } else {
                    if (StringUtils.isNotBlank(malSearchParam.getSources())) {
                        this.getModel().setValue(EC_SEARCH_SOURCE, malSearchParam.getSources().split(",")[0]);
                    }
                    this.refreshSearchView(serviceSearch(malSearchParam));
                }
            }
        }
    }

    /**
     * 列表加载视图
     */
    private void switchList() {
        // Shows the list entry view, records the choice in selectview and highlights the list
        // icon; propertyChanged answers a selectview change by recomputing ladder-price links.
        this.getView().setVisible(true, new String[] { LISTENTRYVIEWAP });
        this.getView().setVisible(false, new String[] { CARDENTRYVIEWAP });
        this.getModel().setValue(SELECTVIEW, VIEW_LIST. toString());
        this.vectorSwitchStyleChange( "list_view", true);
        this.vectorSwitchStyleChange( "card_view", false);
        this.getView().updateView("switchflex");
    }

    /**
     * 卡片加载视图
     */
    private void switchCard() {
        // Mirror of switchList for the card view.
        this.getView().setVisible(false, new String[] { LISTENTRYVIEWAP });
        this.getView().setVisible(true, new String[] { CARDENTRYVIEWAP });
        this.getModel().setValue(SELECTVIEW, VIEW_CARD. toString());
        this.vectorSwitchStyleChange("list_view", false);
        this.vectorSwitchStyleChange( "card_view", true);

        this.getView().updateView("switchflex");
    }



    /**
     * 视图切换 图表样式修改
     *
     * @param isClicking
     */
    private void vectorSwitchStyleChange(String key,boolean isClicking) {
        // Sends an updateControlMetadata client action of the form [key, {fc, bc}]; the active
        // icon gets the theme colour as foreground, the inactive one has both colours cleared.
        List<Object> list = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        list.add(key);
        if (isClicking) {
            dataMap.put("fc", THEME_COLOR);
            dataMap.put("bc", "");
        } else {
            dataMap.put("fc", "");
            dataMap.put("bc", "");
        }
        list.add(dataMap);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }
    /**
     * 执行搜索
     *
     * @param searchKey
     */
    private void doSearch(String searchKey) {
        // With a non-blank key: cache it, reset the other conditions, search and refresh, timing
        // the whole run and each stage through nested TimeTracers. Any failure is logged and
        // rethrown as KDBizException carrying the stack trace; the loading mask is hidden in every
        // case.
        if (StringUtils.isNotBlank(searchKey)) {
            try (TimeTracer tracer = new TimeTracer("doSearch")) {
                try {
                    this.getView().getPageCache().put(SEARCH_KEY, searchKey);
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("搜索中", "MalSearchNewListV1Plugin_5", "scm-mal-formplugin", new Object[0])));
                    //重置标准分类下的 source
                    reset();
                    //构建搜索条件
                    MalSearchParam malSearchParam = buildMalSearchParam(searchKey);
                    try (TimeTracer searchTracer = new TimeTracer("search")) {
                        MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                        try (TimeTracer refreshTracer = new TimeTracer("refreshSearchView")) {
                            doRefreshSearchView(malSearchResult);
                        }
                    }
                } catch (Exception exception) {
                    log.warn(ExceptionUtil.getStackTrace(exception));
                    throw new KDBizException(ExceptionUtil.getStackTrace(exception));
                } finally {
                    this.getView().hideLoading();
                }
            }
        } else {//没搜索关键字则进行缓存进入页面的默认查询
            // With a blank key the cached starting parameter is rerun; if none is cached the page
            // is left unchanged.
            String malSearchStr = this.getPageCache().get(CACHE_PARAM_SEARCH);
            if (StringUtils.isNotEmpty(malSearchStr)) {
                MalSearchParam malSearchParam = JSON.parseObject(malSearchStr, MalSearchParam.class);
                this.doRefreshSearchView(serviceSearch(malSearchParam));
            }

        }

    }

    /**
     * Drops every condition that came from entry parameters or earlier clicks — source, strategy,
     * ES filters, custom filter, first goods id, sort, price range and query scheme — and returns
     * to page 1, so a typed search starts clean.
     */
    private void reset() {
        // 重置source
        this.getView().getPageCache().remove("source");
        // 重置策略查询标识
        this.getView().getPageCache().remove("strategy");
        this.getView().getPageCache().remove(ESFILTER);
        // 重置自定义ES查询条件
        this.getView().getPageCache().remove(CACHE_CUSTOM_ES_FILTER_FIELD);
        this.getPageCache().remove(CACHE_FIRSTGOODSID);
        resetSortBtn();
        resetPriceRange();
        resetProductObtain();
        this.getModel().setValue(CURRENT_PAGE, 1);
    }

    /**
     * 重置查询方案
     */
    private void resetProductObtain() {
        this.getPageCache().remove(PRODUCT_OBTAIN_ID);
    }

    /**
     * 刷新搜索视图
     *
     * @param malSearchResult 搜索结果数据
     */
    private void refreshSearchView(MalSearchResult malSearchResult) {
        // updateView is skipped for a null result, since doRefreshSearchView then changes nothing.
        doRefreshSearchView(malSearchResult);
        if (malSearchResult == null) {
            return;
        }
        this.getView().updateView();
    }

    /**
     * Order matters: refreshFilterBar still sees the old selections and hides those items, and
     * SELECTED_ITEM_VALUES is removed only at the end, so a fresh search starts without selected
     * filters.
     */
    private void doRefreshSearchView(MalSearchResult malSearchResult) {
        if (malSearchResult == null) {
            return;
        }
        // 刷新筛选器
        this.refreshFilterBar(malSearchResult.getMalFilterBars());
        // 刷新查询结果
        this.fillView(malSearchResult);
        // 刷新页码
        this.setCurrentPage(1);
        //刷新精准查询折叠标识
        this.getModel().setValue("isfold", Boolean.FALSE);

        // Only mal_newsearch_v1 swaps to the not-found panels and embeds the empty-search form
        // with the cached keyword; other forms keep the results panel even when empty.
        if(malSearchResult.getTotals()==0 && "mal_newsearch_v1".equals(this.getView().getEntityId())){
            this.getModel().setValue("isfold", Boolean.TRUE);
            this.getView().setVisible(false,new String[] {FLEX_SEARCH_CONTENT});
            this.getView().setVisible(true,new String[] {FLEX_GOODS_NOT_FOUND,FLEX_EMPTY_CONTENT});
            // 搜索失败提示
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("keyword", this.getPageCache().get(SEARCH_KEY));
            fsp.setFormId(MAL_EMPTYSEARCH);
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(FLEX_EMPTY_CONTENT);
            this.getView().showForm(fsp);
        }else{
            this.getView().setVisible(true,new String[] {FLEX_SEARCH_CONTENT});
            this.getView().setVisible(false,new String[] {FLEX_GOODS_NOT_FOUND,FLEX_EMPTY_CONTENT});
        }

        // 刷新页面信息
        this.refreshPageInfo(malSearchResult);
        // 刷新已选项
        this.clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
        this.getPageCache().remove(SELECTED_ITEM_VALUES);
        // 处理字段值
        this.fieldHandle();
    }

    /**
     * Writes a search result into the model: header fields from the result object, and result rows
     * into the search entry in one batch.
     */
    private void fillView(MalSearchResult malSearchResult) {
        if (malSearchResult == null) {
            return;
        }
        if (malSearchResult.getMalNewSearchDyn() == null) {
            return;
        }
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        // Between beginInit and endInit the many setValue calls count as initialization rather
        // than user edits.
        this.getModel().beginInit();
        //setValue之前将模型映射表记录在上下文，加速后续效率
        MainEntityType mainEntityType = (MainEntityType) getModel().getContextVariable(MAIN_ENTITY_TYPE);
        if (null == mainEntityType) {
            mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            getModel().putContextVariable(MAIN_ENTITY_TYPE, mainEntityType);
        }

        StringBuilder logStr = new StringBuilder();
        for (Map.Entry<String, EntityType> typeEntry : mainEntityType.getAllEntities().entrySet()) {
            EntityType entityType = typeEntry.getValue();
            if (this.getView().getEntityId().equals(typeEntry.getKey())) {
                for (IDataEntityProperty property : entityType.getFields().values()) {

                    try {

                        // Base-data fields take the referenced id stored under "<name>_id"; other
                        // fields take the value under their own name.
                        if (property instanceof BasedataProp) {
                            this.getModel().setValue(property.getName(), malSearchResult.getMalNewSearchDyn().get(property.getName() + "_id"));
                        } else {
                            this.getModel().setValue(property.getName(), malSearchResult.getMalNewSearchDyn().get(property.getName()));
                        }
                    } catch (Exception e) {
                        // A failing field does not stop the loop; all failures are collected and
                        // logged once after the loop.
                        logStr.append(ResManager.loadKDString("kd.scm.mal.formplugin.MalSearchNewListV1Plugin.fillView属性{0}设值{1}失败:{2}",
                                "", "scm-mal-formplugin",
                                new Object[] {property.getName(), malSearchResult.getMalNewSearchDyn().get(property.getName()), ExceptionUtil.getStackTrace(e) }));
                    }

                }
            } else if (SEARCH_ENTRYENTITY.equals(typeEntry.getKey())) {

                // Rows are copied out and the result's own collection is cleared before the rows
                // are handed to the batch setter.
                DynamicObjectCollection entryCol = malSearchResult.getMalNewSearchDyn().getDynamicObjectCollection(typeEntry.getKey());
                DynamicObjectCollection entryColCopy = new DynamicObjectCollection();
                entryColCopy.addAll(entryCol);
                entryCol.clear();
                TableValueSetter vs = new TableValueSetter();
                int rowIndex = 0;
                long firstGoodsid = 0L;
                if (null != this.getPageCache().get(CACHE_FIRSTGOODSID)) {
                    firstGoodsid = Long.parseLong(this.getPageCache().get(CACHE_FIRSTGOODSID));
                }
                int firstRowIndex = 0;
                int firstGoodsIndex = -1;
                for (DynamicObject dynamicObject : entryColCopy) {
                    long goodsId = dynamicObject.getLong(SEARCH_PK);
                    if (firstGoodsid != 0 && goodsId == firstGoodsid) {
                        firstGoodsIndex = firstRowIndex;
                    }
                    firstRowIndex++;

                }

                // The row with the cached first goods id moves to the top only when it exists and
                // is not already first. Ids [7, 3, 9] with first id 9 give index 2 and become [9,
                // 7, 3].
                if (firstGoodsIndex > 0) {
                    entryColCopy.add(0, entryColCopy.remove(firstGoodsIndex));
                }
                for (DynamicObject dynamicObject : entryColCopy) {
                    for (IDataEntityProperty property : entityType.getFields().values()) {
                        if (property instanceof BasedataProp) {
                            vs.set(property.getName(), dynamicObject.get(property.getName() + "_id"), rowIndex);
                        } else {
                            vs.set(property.getName(), dynamicObject.get(property.getName()), rowIndex);
                        }
                        // When the self-operated inventory is unlimited, every row is marked as
                        // not inventory-limited.
                        if (selfInventoryUnlimited) {
                            vs.set("isinventorylimited", false, rowIndex);
                        }
                    }
                    rowIndex++;
                }
                ((FormDataModel) this.getModel()).batchCreateNewEntryRow(entityType.getName(), vs);
            }
        }

        if (logStr.length() > 0) {
            log.error(logStr.toString());
        }

        this.getModel().endInit();
    }

    /**
     * Marks rows already in the user's compare list and sets default quantities. The compare
     * records are loaded once before any rewrite below, so goods added below are marked through
     * goodsIds instead.
     */
    private void fieldHandle() {
        List<MalCompareRecord> malCompareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();

        DynamicObjectCollection searchEntryCol = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection(SEARCH_ENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Set<Long> goodsIds = new HashSet<>(1024);
        // Only when opened from the product-detail page, and only once per page through the
        // gooddetail_isfirist flag: the user's compare list is replaced by at most ten unchecked
        // result goods. With twelve unchecked rows, the first ten are taken.
        if (null!=customParams.get(SOURCE) &&MAL_NEWPRODUCTDETAIL.equals(customParams.get(SOURCE)) && null == this.getPageCache().get("gooddetail_isfirist")) {
            int index = 1;
            for (DynamicObject searchEntry : searchEntryCol) {
                if (searchEntry.getBoolean(CB_COMPARE) || index > 10) {
                    continue;
                }
                goodsIds.add(searchEntry.getLong(SEARCH_PK));
                index++;
            }
            if (goodsIds.size() > 0) {
                // A null id set deletes all of the user's records, so the list holds exactly the
                // goods collected above.
                DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(null, RequestContext.get().getCurrUserId());
                DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecords(goodsIds, RequestContext.get().getCurrUserId(), 0);
            }
            this.getPageCache().put("gooddetail_isfirist", "0");
            this.updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords().size());
        }

        for (DynamicObject searchEntry : searchEntryCol) {
            this.checkCompare(malCompareRecords, searchEntry);
            if (goodsIds.size() > 0 && goodsIds.contains(searchEntry.getLong(SEARCH_PK))) {
                searchEntry.set(CB_COMPARE, Boolean.TRUE);
            }
            this.setQtyByMinOrderQty(searchEntry);
        }
    }

    /**
     * A positive minimum order quantity becomes the row quantity, truncated to a whole number: 2.5
     * gives 2. Zero or a negative minimum leaves qty1 unchanged.
     */
    private void setQtyByMinOrderQty(DynamicObject searchEntry) {
        BigDecimal minOrderQty = searchEntry.getBigDecimal("minorderqty1");
        if (BigDecimal.ZERO.compareTo(minOrderQty) < 0) {
            searchEntry.set("qty1", minOrderQty.toBigInteger());
        }
    }

    private void updateCompareCheckStatus() {
        IFormController srv = (IFormController) this.getView().getService(IFormController.class);
        srv.registerListener();
        // Only unchecks rows whose goods no longer appear in the compare records; rows are never
        // checked here. The entry is refreshed only when something changed.
        List<MalCompareRecord> malCompareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();
        int row = this.getModel().getEntryRowCount(SEARCH_ENTRYENTITY);
        this.getModel().beginInit();
        boolean change = false;
        for (int i = 0; i < row; i++) {
            boolean isCheck = (boolean) this.getModel().getValue(CB_COMPARE, i);
            if (isCheck) {
                // The goods id field holds a string, so it is parsed before comparing with the
                // record's Long id.
                Long goodsId = Long.valueOf((String) this.getModel().getValue(SEARCH_PK, i));
                if (malCompareRecords.stream().noneMatch(malCompareRecord -> goodsId.equals(malCompareRecord.getGoodsId()))) {
                    this.getModel().setValue(CB_COMPARE, Boolean.FALSE, i);
                    change = true;
                }
            }
        }
        this.getModel().endInit();

        if (change) {
            getView().updateView(SEARCH_ENTRYENTITY);
        }
    }

    /**
     * 进入详情页
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Prefix matching lets suffixed fields of the second card layout, such as
        // searchgoods_price1, open the detail page too.
        if (Stream.of(CARD_IMG_CONTENT, SEARCH_PRICE, SEARCH_NAME, PRODUCT_SUPPLIER, CENTRALPURTYPE).anyMatch(fieldName::startsWith)) {
            CardEntry cardEntry = (CardEntry) event.getSource();
            this.showProdDetail(cardEntry.getModel());
        }
        if ("viewladderprice".equals(fieldName)) {
            this.showPbdLadPrice();
        }

    }

    /**
     * 显示阶梯价详情信息
     */
    private void showPbdLadPrice() {
        // Only self-platform goods can have ladder prices; they are reloaded for the current org
        // and shown in a pbd_ladderprice modal. When no ladder exists, no form opens.
        String goodsId = String.valueOf(this.getModel().getValue(SEARCH_PK));
        String source = String.valueOf(this.getModel().getValue(PRODUCT_SOURCE));
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            List<Long> goodsIds = new ArrayList<>(1);
            goodsIds.add(Long.parseLong(goodsId));
            Map<Long, List<LadderPriceInfo>> goodsMap = MalGoods.batchGetLadderPrice(goodsIds, this.getOrgId());
            if (null != goodsMap.get(Long.parseLong(goodsId))) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice".toString());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 参数缓存
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("status", "1");
                detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(goodsMap.get(Long.parseLong(goodsId))));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * The org picked in header_org overrides the org of the request context.
     */
    private long getOrgId() {
        long orgId = RequestContext.get().getOrgId();
        if (this.getModel().getValue("header_org") != null) {
            DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue("header_org");
            orgId = purchaseOrg.getLong("id");
        }
        return orgId;
    }

    /**
     * 排序按钮 样式的更改
     *
     * @param key        按钮的key
     * @param isClicking 是否点击
     */
    private void clikStyleChange(String key, boolean isClicking, String changeText) {
        // Active buttons get white text on the theme colour; inactive ones theme-coloured text and
        // no background. The caption changes only when changeText is given, so the default button
        // keeps its own text.
        List<Object> list = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        list.add(key);
        if (isClicking) {
            dataMap.put("fc", "#FFFFFF");
            dataMap.put("bc", THEME_COLOR);
        } else {
            dataMap.put("fc", THEME_COLOR);
            dataMap.put("bc", "");
        }
        if (changeText != null) {
            dataMap.put("text", new LocaleString(changeText));
        }
        list.add(dataMap);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the first result from whatever the opener passed. Common setup runs first; then
        // one start path is taken: query scheme (sceneseid or productObtainId) or recommendation,
        // each of which returns early, otherwise category navigation, strategy, ES filter or
        // search text. The loading mask is hidden on every exit.
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("搜索中", "MalSearchNewListV1Plugin_5", "scm-mal-formplugin", new Object[0])));
            Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getCustomParams();
            log.info("@@showParameterMap:" + showParameterMap);
            //商城管理员--勾选启用外部搜索显示外部搜索按钮
            Map<Object, DynamicObject> ecAdminDynMap = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit", new QFilter[] { new QFilter("openstatus", "=", "2") });
            boolean ecSearchVisible = false;
            for (DynamicObject ecAdminDyn : ecAdminDynMap.values()) {
                if (ecAdminDyn.getBoolean("external_search")) {
                    ecSearchVisible = true;
                    break;
                }
            }
            this.getView().setVisible(ecSearchVisible, new String[]{"btn_ec_search"});
            Object ecSearchSource = this.getView().getFormShowParameter().getCustomParam(EC_SEARCH_SOURCE);
            if (!ObjectUtils.isEmpty(ecSearchSource)) {
                this.getModel().setValue(EC_SEARCH_SOURCE, ecSearchSource);
            }
            // The external search form and the goods selection forms always start in list view.
            if("mal_ecsearch_v1".equals(this.getView().getEntityId()) || this.getView().getEntityId().startsWith("mal_selectgoods")){
                this.switchList();
            }
            if(!ObjectUtils.isEmpty(showParameterMap.get("searchfield"))){
                this.getModel().setValue("searchfield",showParameterMap.get("searchfield"));
            }
            // 设置默认币别
            if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
                this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
            }


            Map<String, Object> newWindowCustomParams = this.getView().getFormShowParameter().getCustomParams();
            // The window caption is set only for new-window opens not coming from the product
            // detail.
            if (ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType() && (null == newWindowCustomParams.get(SOURCE) || !"productDetail".equals(newWindowCustomParams.get(SOURCE)))) {
                this.getView().executeClientCommand("setCaption", new Object[] { ResManager.loadKDString("商城搜索", "MalSearchNewListV1Plugin_6", "scm-mal-formplugin", new Object[0]) });
            }
            this.getPageCache().put("refreshSearch", "0");
            setCartNum();

            Object paramSearch = this.getView().getFormShowParameter().getCustomParam(PARAM_SEARCH);
            // A passed parameter is cached and searched at once; the start paths below may still
            // run another search afterwards.
            if (!ObjectUtils.isEmpty(paramSearch)) {
                String malSearchParamStr = "";
                if(paramSearch instanceof String) {
                    malSearchParamStr = (String) paramSearch;
                }else{
                    malSearchParamStr = JSON.toJSONString(paramSearch);
                }
                this.getView().getPageCache().put(CACHE_PARAM_SEARCH, malSearchParamStr);

                MalSearchParam malSearchParam = JSON.parseObject(malSearchParamStr, MalSearchParam.class);


                if(malSearchParam.getPageSize()>0){
                    getModel().setValue(PAGESIZE,malSearchParam.getPageSize());
                }
                if (null != showParameterMap.get(CACHE_FIRSTGOODSID)) {
                    this.getPageCache().put(CACHE_FIRSTGOODSID, String.valueOf(showParameterMap.get(CACHE_FIRSTGOODSID)));
                }
                //商城搜索的参数
                MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                this.doRefreshSearchView(malSearchResult);

            }


            Object sceneseid = showParameterMap.get(SCENESE_ID);
            // A string "0" counts as no scheme.
            if (!ObjectUtils.isEmpty(sceneseid)  && !sceneseid.equals("0")) {
                this.getView().getPageCache().put(PRODUCT_OBTAIN_ID, sceneseid.toString());
                searchByProductObtain(Long.valueOf(sceneseid.toString()));
                return;

            }
            // 选品查询方案
            Object productObtainId = showParameterMap.get(PRODUCT_OBTAIN_ID);
            if (!ObjectUtils.isEmpty(productObtainId)) {
                this.getView().getPageCache().put(PRODUCT_OBTAIN_ID, String.valueOf(productObtainId));
                searchByProductObtain(Long.valueOf(String.valueOf(productObtainId)));
                return;


            }

            // 推荐搜索条件
            if (null != showParameterMap.get("searchParam")) {
                MalSearchParam malSearchParam = buildRecommendSearchParam();
                MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                this.fillView(malSearchResult);
                this.fieldHandle();
                return;
            }


            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (null!=customParams.get("orderby")) {
                this.getModel().setValue("orderby",customParams.get("orderby"));
            }

            if (null != customParams.get(CACHE_FIRSTGOODSID)) {
                this.getPageCache().put(CACHE_FIRSTGOODSID, String.valueOf(customParams.get(CACHE_FIRSTGOODSID)));
            }

            // && binds tighter than ||: the navigation path runs when source and searchFields are
            // both given, or when classlongnumber alone is given.
            if (StringUtils.isNotBlank(showParameterMap.get(SOURCE)) && StringUtils.isNotBlank(showParameterMap.get(SEARCHFIELDS)) || StringUtils.isNotBlank(showParameterMap.get(CLASS_LONGNUMBER))) {
                this.getView().getPageCache().put(SOURCE, (String) showParameterMap.get(SOURCE));
                MalSearchParam malSearchParam = buildNavSearchParam();
                MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                this.doRefreshSearchView(malSearchResult);
            } else if (StringUtils.isNotBlank(showParameterMap.get(SELECTBYSTRATEGY))) {//选品分析搜索
                this.getView().getPageCache().put(SELECTBYSTRATEGY, (String) showParameterMap.get(SELECTBYSTRATEGY));
                MalSearchParam malSearchParam = buildStrategySearchParam();
                if (malSearchParam != null) {
                    MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                    this.doRefreshSearchView(malSearchResult);
                }
            } else if(StringUtils.isNotBlank(showParameterMap.get(ESFILTER))){
                this.getView().getPageCache().put(ESFILTER, (String) showParameterMap.get(ESFILTER));
                MalSearchParam malSearchParam = buildEsFilterSearchParam();
                MalSearchResult malSearchResult = serviceSearch(malSearchParam);
                this.doRefreshSearchView(malSearchResult);
            }else if(StringUtils.isNotBlank(showParameterMap.get(SEARCH_TEXT))){

                // Text arrives URL-encoded; it is decoded, trimmed and shown in the search box.
                String searchText = decode(showParameterMap.get(SEARCH_TEXT).toString()).trim();
                this.setSearchText(searchText);
                //支持配置是否源隔离
                if (!ObjectUtils.isEmpty(showParameterMap.get(CONFIG_ID)) && (boolean) this.getModel().getValue(SOURCE_ISOLATION)) {
                    Long configId = Long.valueOf(String.valueOf(showParameterMap.get(CONFIG_ID)));
                    DynamicObject compConfigDyn = BusinessDataServiceHelper.loadSingleFromCache(configId, "pmm_compconfig");
                    if (compConfigDyn != null) {
                        String source = compConfigDyn.getString("goodsclass");
                        if (StringUtils.isNotBlank(source)) {
                            this.getView().getPageCache().put(SELECTED_ITEM_VALUES, SOURCE_AGG_ID + "_" + source + ",");
                            DynamicObject esaggregationDyn = BusinessDataServiceHelper.loadSingleFromCache(SOURCE_AGG_ID, "pbd_esaggregation");
                            if (esaggregationDyn != null) {
                                this.getPageCache().put(SOURCE_AGG_ID + "_" + source, esaggregationDyn.getString("name") + "_" + EcPlatformEnum.fromVal(source).getName());
                                this.getPageCache().put(SEARCH_KEY, searchText);
                                doReSearch();
                            } else {
                                doSearch(searchText);
                            }
                        } else {
                            doSearch(searchText);
                        }
                    }

                } else {
                    doSearch(searchText);
                }
            }

            this.getView().setVisible(false, new String[] { VECTOR_CLEAR });
        } catch (UnsupportedEncodingException e1) {
            log.error(ExceptionUtil.getStackTrace(e1));
        }finally {
            this.getView().hideLoading();
        }
    }

    /**
     * The external-search source field decides which service variant answers. The data entity is
     * passed along with the parameter; an empty result comes back when no service is registered.
     */
    private MalSearchResult serviceSearch(MalSearchParam malSearchParam){
        Object ecSearchSource = this.getModel().getValue(EC_SEARCH_SOURCE);
        MalSearchService malSearchService;
        if(!ObjectUtils.isEmpty(ecSearchSource)){
            malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class, String.valueOf(ecSearchSource));
        }else{
            malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        }
        if (malSearchService != null) {
            return malSearchService.search(malSearchParam,this.getModel().getDataEntity(true));
        }
        return new MalSearchResult();
    }

    /**
     * Reads the filters from the custom parameter, not from the cache, so later searches rely on
     * the cached copy that afterCreateNewData stored.
     */
    private MalSearchParam buildEsFilterSearchParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        List<EsFilterField> srcEsfilters = SerializationUtils.fromJsonStringToList(
                String.valueOf(customParams.get(ESFILTER)), EsFilterField.class);

        MalSearchParam malSearchParam = buildCommonSearchParam();
        malSearchParam.getCustomEsFilterFields().addAll(srcEsfilters);
        return malSearchParam;
    }

    private void setSearchText(String searchText) {
        Search search = this.getControl(SEARCHAP);
        if (search != null) {
            search.setSearchKey(searchText);
        }
    }

    /**
     * Searches only within the given query scheme, on top of the common model conditions.
     */
    private void searchByProductObtain(Long productObtainId) {


        MalSearchParam malSearchParam = buildCommonSearchParam();
        malSearchParam.setProductObtainId(productObtainId);
        MalSearchResult malSearchResult = this.serviceSearch(malSearchParam);


        if(malSearchParam.getPageSize()>0){
            getModel().setValue(PAGESIZE,malSearchParam.getPageSize());
        }
        this.refreshSearchView(malSearchResult);
    }

    private MalSearchParam buildStrategySearchParam() {
        // The service is looked up by the cached strategy key; when none is found, null lets
        // callers keep the normal parameter. Goods ids come from the platform and promotionId
        // custom parameters and become a goodsid "in" filter.
        MalGoodsSelectService malGoodsSelectService = DomainServiceFactory.serviceOf(MalGoodsSelectService.class, this.getView().getPageCache().get(SELECTBYSTRATEGY));
        if (malGoodsSelectService != null) {

            List<Long> goodsIds = malGoodsSelectService.loadMalGoods(new MalGoodsSelectStrategyParam((String) this.getView().getFormShowParameter().getCustomParam("platform"), -1, "", (Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("promotionId"))), "pmm_promotion"));
            MalSearchParam malSearchParam = buildCommonSearchParam();

            EsFilterField goodsIdEsFilter = new EsFilterField("goodsid", "in", goodsIds.toArray(new Object[0]));
            malSearchParam.getCustomEsFilterFields().add(goodsIdEsFilter);
            return malSearchParam;
        }
        return null;
    }

    /**
     * 构建标准分类的搜索
     *
     * @param
     * @return
     */
    private MalSearchParam buildNavSearchParam() {
        // Returns null when no source is cached, which tells buildMalSearchParamInCurPage that
        // this is not a category search.
        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getCustomParams();

        String source = this.getView().getPageCache().get(SOURCE);
        if (StringUtils.isBlank(source)) {
            return null;
        }
        MalSearchParam res = buildCommonSearchParam();
        try {

            // The category long number comes from classlongnumber, falling back to searchFields,
            // both URL-decoded; the level custom parameter is parsed as an int.
            String longNumber = decode((String) showParameterMap.get(CLASS_LONGNUMBER));
            if (StringUtils.isBlank(longNumber)) {
                longNumber = decode((String) showParameterMap.get(SEARCHFIELDS));
            }

            res.setSources(source);
            res.setCategoryLevel(Integer.parseInt((String) showParameterMap.get("level")));
            res.setCategoryNumber(longNumber);

        } catch (UnsupportedEncodingException e) {
            log.warn(ExceptionUtil.getStackTrace(e));
        }
        return res;
    }

    private MalSearchParam buildCommonSearchParam() {

        // Every parameter build clears the result rows of the data entity, so the entry stays
        // empty until fillView refills it.
        MalSearchParam res = new MalSearchParam();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.getDynamicObjectCollection(SEARCH_ENTRYENTITY).clear();
        String productObtainId = this.getPageCache().get(PRODUCT_OBTAIN_ID);
        if (StringUtils.isNotBlank(productObtainId)) {
            res.setProductObtainId(Long.valueOf(productObtainId));
        }

        res.setSources((String) this.getModel().getValue("source"));
        // The search page number is 0-based while the field is 1-based: page 3 is sent as 2.
        res.setPageNum((Integer) this.getModel().getValue(CURRENT_PAGE) - 1);
        res.setPageSize((Integer) this.getModel().getValue(PAGESIZE));
        BigDecimal startPrice = (BigDecimal) this.getModel().getValue(TEXTFIELDPRICE_0);
        BigDecimal endPrice = (BigDecimal) this.getModel().getValue(TEXTFIELDPRICE_1);
        res.setStartPrice(startPrice);
        res.setEndPrice(endPrice);
        res.setSort(this.getSort());
        return res;
    }

    /**
     * 设置购物车个数
     */
    private void setCartNum() {
        Label cartNo = (Label) this.getControl(CART_NO);
        int cartNumber = MalProductUtil.getCartNumber();
        if (cartNo != null) {
            cartNo.setText(String.valueOf(cartNumber));
        }

    }

    /**
     * A first decode failure means stray percent signs, for example "50%off" whose "%of" is not
     * hex. Each "%" is then escaped to "%25" and decoded again, giving "50%off" back. A "+"
     * decodes to a space.
     */
    private String decode(String keyWords) throws UnsupportedEncodingException {
        if (StringUtils.isNotBlank(keyWords)) {
            try {
                keyWords = URLDecoder.decode(keyWords, "UTF-8");
            } catch (IllegalArgumentException e) {
                keyWords = URLDecoder.decode(keyWords.replaceAll("%", "%25"), "UTF-8");
            }
        }
        return keyWords;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String filterValueLabelKeys = this.getPageCache().get(FILTER_VALUE_LABEL_KEYS);
        // 筛选项label
        if (StringUtils.isNotBlank(filterValueLabelKeys)) {
            JSONArray filterValueLabelKeyJa = JSONArray.fromObject(filterValueLabelKeys);
            for (int i = 0; i < filterValueLabelKeyJa.size(); i++) {
                if (e.getKey().equals(filterValueLabelKeyJa.getString(i))) {
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    label.addClickListener(this);
                    e.setControl(label);
                    return;
                }
            }
        }
        String moreFlexEventKeys = this.getView().getPageCache().get(MORE_FLEX_KEYS);
        if(StringUtils.isNotBlank(moreFlexEventKeys)){
            for (String clickEventKey : moreFlexEventKeys.split(",")) {
                if (e.getKey().equals(clickEventKey)) {
                    Container needClickContainer = new Container();
                    needClickContainer.setView(this.getView());
                    needClickContainer.setKey(e.getKey());
                    needClickContainer.addClickListener(this);
                    e.setControl(needClickContainer);
                    return;
                }
            }
        }
        String labelEventKeys = this.getView().getPageCache().get(MORE_LABEL_KEYS);
        // 更多事件
        if (StringUtils.isNotBlank(labelEventKeys)) {
            for (String labelEventKey : labelEventKeys.split(",")) {
                if (e.getKey().equals(labelEventKey)) {
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    label.addClickListener(this);
                    e.setControl(label);
                    return;
                }
            }
        }
        String vectorEventKeys = this.getView().getPageCache().get(MORE_VECTOR_KEYS);
        if (StringUtils.isNotBlank(vectorEventKeys)) {
            for (String vectorEventKey : vectorEventKeys.split(",")) {
                if (e.getKey().equals(vectorEventKey)) {
                    Vector vector = new Vector();
                    vector.setView(this.getView());
                    vector.setKey(e.getKey());
                    vector.addClickListener(this);
                    e.setControl(vector);
                    return;
                }
            }
        }
        String selectedCloseBtnKeys = this.getView().getPageCache().get(SELECTED_CLOSEBTN_KEYS);
        // 已选项关闭按钮
        if (StringUtils.isNotBlank(selectedCloseBtnKeys)) {
            for (String selectedCloseBtnKey : selectedCloseBtnKeys.split(",")) {
                if (e.getKey().equals(selectedCloseBtnKey)) {
                    Button selectedCloseBtn = new Button();
                    selectedCloseBtn.setView(this.getView());
                    selectedCloseBtn.setKey(e.getKey());
                    selectedCloseBtn.addClickListener(this);
                    e.setControl(selectedCloseBtn);
                    return;
                }
            }
        }
        // Only non-current page buttons are listed here; the current-page button and ellipsis
        // labels stay unclickable.
        String pageBtnKeys = this.getView().getPageCache().get(PAGE_BTN_KEYS);
        if (StringUtils.isNotBlank(pageBtnKeys)) {
            for (String pageBtnKey : pageBtnKeys.split(",")) {
                if (e.getKey().equals(pageBtnKey)) {
                    Button selectedCloseBtn = new Button();
                    selectedCloseBtn.setView(this.getView());
                    selectedCloseBtn.setKey(e.getKey());
                    selectedCloseBtn.addClickListener(this);
                    e.setControl(selectedCloseBtn);
                    return;
                }
            }
        }
    }



    private MalSearchParam buildRecommendSearchParam() {
        // Finds goods like the recommended product: same source, same class when one is given,
        // names containing the product name, and never the product itself.
        MalSearchParam res = buildCommonSearchParam();
        SearchParam searchParam = SerializationUtils.fromJsonString(String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("searchParam")), SearchParam.class);
        EsFilterField sourceEsFilter=new EsFilterField("source","=",new Object[]{searchParam.getSource()});
        res.getCustomEsFilterFields().add(sourceEsFilter);
        String categoryNumber = searchParam.getCategoryNumber();

        if(StringUtils.isNotBlank(categoryNumber)){
            EsFilterField categoryNumberFilter=new EsFilterField("classnumber","=",new Object[]{categoryNumber});
            res.getCustomEsFilterFields().add(categoryNumberFilter);
        }


        EsFilterField goodsNameEsFilter = new EsFilterField("name", "like", new Object[]{"%" + searchParam.getProductName() + "%"});
        res.getCustomEsFilterFields().add(goodsNameEsFilter);

        EsFilterField notItselfFilter = new EsFilterField("goodsid", "!=", new Object[]{searchParam.getProductId()});
        res.getCustomEsFilterFields().add(notItselfFilter);
        return res;
    }
    /**
     * A negative count is shown as 0.
     */
    private void updateCompareNum(int compareNum) {
        this.getModel().setValue(COMPARE_NUM, Math.max(compareNum, 0));
    }

    private void resetPriceRange() {
        this.getModel().setValue(TEXTFIELDPRICE_0, 0);
        this.getModel().setValue(TEXTFIELDPRICE_1, 0);
    }

    private void resetSortBtn() {
        this.getView().getPageCache().remove(SORT);
        this.clikStyleChange(BUTTON_PRICE, false, getLanPrice());
        this.clikStyleChange(BUTTON_DEFAULT, true, null);
        this.clikStyleChange(BUTTON_SALES, false, getLanSales());
    }

    private void refreshPageInfo(MalSearchResult malSearchResult) {
        // Total pages round up: 45 goods with page size 20 give 2 full pages, and the remainder of
        // 5 adds a third.
        int totalPage = (int) (malSearchResult.getTotals() / (int) this.getModel().getValue(PAGESIZE));
        if ((int) (malSearchResult.getTotals() % (int) this.getModel().getValue(PAGESIZE)) > 0) {
            totalPage++;
        }
        this.getModel().setValue(TOTAL_PAGE, totalPage);
        this.getModel().setValue(FOOTER_TOTAL_PAGE, totalPage);
        this.getModel().setValue("total", malSearchResult.getTotals());

        this.createPageBtns();


    }

    /**
     * 创建页码按钮
     */
    private void createPageBtns() {
        // Removes the buttons and labels of the previous pager, then lays out the new one. Up to 5
        // pages shows all of them; otherwise the layout depends on whether the current page is
        // above 5.
        Container container = (Container) this.getControl(PAGE_BTN_FLEX);
        List<Map<String, Object>> items = new ArrayList<>();
        int totalPage = (int) this.getModel().getValue(FOOTER_TOTAL_PAGE);
        int currentPage = (int) this.getModel().getValue(FOOTER_CURRENT_PAGE);
        String oldPageBtnKeys = this.getPageCache().get(PAGE_BTN_KEYS);
        String oldPageOrderKeys = this.getPageCache().get(PAGE_ORDER_KEYS);
        if (StringUtils.isNotBlank(oldPageBtnKeys)) {
            container.deleteControls(oldPageBtnKeys.split(","));
        }
        if (StringUtils.isNotBlank(oldPageOrderKeys)) {
            container.deleteControls(oldPageOrderKeys.split(","));
        }

        StringBuilder pageBtnKeys = new StringBuilder();
        StringBuilder pageOtherKeys = new StringBuilder();
        if (totalPage <= 5) {
            for (int i = 1; i <= totalPage; i++) {
                if (currentPage != i) {
                    createPageBtn(items, pageBtnKeys, i);
                } else {
                    createCurrentPageBtn(items, pageOtherKeys, i);
                }
            }
        } else {
            //分页算法处理
            if (currentPage > 5) {
                // eg  1 2 ... 4 5 6 7 8 ...  (currentPage=6)
                // eg  1 2 ... 98 99 100  (currentPage=100;totalPage=100)
                createPageBtn(items, pageBtnKeys, 1);
                createPageBtn(items, pageBtnKeys, 2);
                createPageOmitLabel(items, pageOtherKeys, "before");
                // With 20 pages and current page 6 this yields 1 2 … 4 5 6 7 8 …. With 10 pages
                // and current page 8 the end is near, so 9 and 10 follow with no trailing
                // ellipsis.
                createPageBtn(items, pageBtnKeys, currentPage - 2);
                createPageBtn(items, pageBtnKeys, currentPage - 1);
                createCurrentPageBtn(items, pageOtherKeys, currentPage);

                if (totalPage > currentPage + 2) {
                    createPageBtn(items, pageBtnKeys, currentPage + 1);
                    createPageBtn(items, pageBtnKeys, currentPage + 2);
                    createPageOmitLabel(items, pageOtherKeys, "after");
                } else {
                    for (int i = 1; i <= (totalPage - currentPage); i++) {
                        createPageBtn(items, pageBtnKeys, (currentPage + i));
                    }
                }
            } else {//eg 1 2 3 4 5 6 7 ...   (currentPage=3)
                // For current pages 1 to 5, the first seven pages are shown, with a trailing
                // ellipsis only when more than seven exist.
                int lastPage = Math.min(7, totalPage);
                for (int i = 1; i <= lastPage; i++) {
                    if (currentPage != i) {
                        createPageBtn(items, pageBtnKeys, i);
                    } else {
                        createCurrentPageBtn(items, pageOtherKeys, i);
                    }
                }
                if (totalPage > 7) {
                    createPageOmitLabel(items, pageOtherKeys, "after");
                }
            }
        }
        this.getView().getPageCache().put(PAGE_BTN_KEYS, pageBtnKeys.toString());
        this.getView().getPageCache().put(PAGE_ORDER_KEYS, pageOtherKeys.toString());
        container.addControls(items);
    }

    /**
     * 创建省略号Label
     *
     * @param items
     * @param pageOtherKeys
     * @param position
     */
    private void createPageOmitLabel(List<Map<String, Object>> items, StringBuilder pageOtherKeys, String position) {
        // Ellipsis keys are fixed ("omit_before", "omit_after"), so at most one of each exists;
        // they are tracked with the current-page key so they are deleted on the next layout.
        LabelAp omitLabel = new LabelAp();
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setRight("10px");
        style.setMargin(margin);
        omitLabel.setStyle(style);
        omitLabel.setName(new LocaleString("..."));
        omitLabel.setKey("omit_" + position);
        omitLabel.setId("omit_" + position);
        pageOtherKeys.append(omitLabel.getKey()).append(",");
        items.add(omitLabel.createControl());
    }

    /**
     * 创建当前页码按钮
     *
     * @param items
     * @param pageOtherKeys
     * @param i             页码
     */
    private void createCurrentPageBtn(List<Map<String, Object>> items, StringBuilder pageOtherKeys, int i) {
        // The current page is drawn in the theme colour and without border, and its key is kept
        // out of PAGE_BTN_KEYS so it cannot be clicked.
        ButtonAp pageBtn = new ButtonAp();

        pageBtn.setHeight(new LocaleString("30px"));
        pageBtn.setShrink(0);
        pageBtn.setForeColor(THEME_COLOR);
        pageBtn.setWidth(new LocaleString("30px"));
        Style style = new Style();
        Border border = new Border();
        border.setBottom("0px_solid_#000000");
        border.setTop("0px_solid_#000000");
        border.setLeft("0px_solid_#000000");
        border.setRight("0px_solid_#000000");
        style.setBorder(border);
        pageBtn.setStyle(style);
        pageBtn.setName(new LocaleString(String.valueOf(i)));
        pageBtn.setKey("page_" + i);
        pageBtn.setId("page_" + i);
        items.add(pageBtn.createControl());
        pageOtherKeys.append(pageBtn.getKey()).append(",");
    }

    /**
     * 创建页码按钮
     *
     * @param items
     * @param pageBtnKeys
     * @param i           页码
     */
    private void createPageBtn(List<Map<String, Object>> items, StringBuilder pageBtnKeys, int i) {
        // Clickable page button; click reads the page number back from the part of the key after
        // the underscore.
        ButtonAp pageBtn = new ButtonAp();
        pageBtn.setHeight(new LocaleString("30px"));
        pageBtn.setWidth(new LocaleString("30px"));
        pageBtn.setShrink(0);
        pageBtn.setName(new LocaleString(String.valueOf(i)));
        pageBtn.setKey("page_" + i);
        pageBtn.setId("page_" + i);
        pageBtnKeys.append(pageBtn.getKey()).append(DOT);
        items.add(pageBtn.createControl());
    }

    /**
     * 属性过滤条件显示页面
     *
     * @param malFilterBars
     */
    private void refreshFilterBar(List<MalFilterBar> malFilterBars) {
        // Replaces the generated filter rows. With no bars the old rows are deleted and the method
        // returns before the "more" key lists or the attribute area change.
        Container attrFilterContainer=(Container) this.getControl(ATTRFILTERITEMS_FLEX);
        Container filterContainer = (Container) this.getControl(FILTER_CONTAINER);
        String oldFilterBarKeys = this.getPageCache().get(OLD_FILTERBAR_KEYS);
        if (StringUtils.isNotBlank(oldFilterBarKeys)) {
            filterContainer.deleteControls(oldFilterBarKeys.split(","));

        }

        if (ObjectUtils.isEmpty(malFilterBars)) {
            return;
        }
        List<Map<String, Object>> attrControls=new ArrayList<>();
        StringBuilder attrItemFlexKeys = new StringBuilder();

        List<Map<String, Object>> controls = new ArrayList<>();
        StringBuilder moreFlexEventKeys = new StringBuilder();// flex容器key
        StringBuilder labelFlexEventKeys = new StringBuilder();// 文字 labelKey
        StringBuilder vectorFlexEventKeys = new StringBuilder();//图片key
        StringBuilder filterBarKeys = new StringBuilder();//过滤项 flex容器key

        FlexPanelAp lastFlexPanelAp = null;
        int maxAttritemNum =(int) this.getModel().getValue(MAX_ATTRITEM_NUM);
        int  attrItemIndex=0;
        String selectedItemValues = this.getPageCache().get(SELECTED_ITEM_VALUES);
        for (MalFilterBar malFilterBar : malFilterBars) {
            // A bar is skipped when null, when its id is "0", when it has no values, or when its
            // id appears in the selection string, which is matched as plain text.
            if (null != malFilterBar && !"0".equals(malFilterBar.getFilterItemId()) && !malFilterBar.getMalFilterItemValues().isEmpty() && !(StringUtils.isNotBlank(selectedItemValues) && selectedItemValues.contains(malFilterBar.getFilterItemId()))) {
               if(!malFilterBar.isOrthers()){//过滤条件部分

                   FlexPanelAp filterBarAp = createFilterBarFlexAp(malFilterBar);
                   filterBarKeys.append(filterBarAp.getKey()).append(DOT);
                   lastFlexPanelAp = filterBarAp;
                   FlexPanelAp filterTitleAp = createFilterTitleFlexAp(filterBarAp, malFilterBar);
                   // This call caches "<id>_more" before the next line reads it, so the "more"
                   // panel appears only for bars with more than eight values.
                   FlexPanelAp filterValueAp = createFilterValueFlexAp(filterBarAp, malFilterBar);
                   FlexPanelAp filterMoreAp = null;
                   String moreValues = this.getPageCache().get(malFilterBar.getFilterItemId() + SPLITMORE);
                   if (StringUtils.isNotBlank(moreValues)) {
                       filterMoreAp = createFilterMoreFlexAp(filterBarAp, malFilterBar);
                       for (ControlAp<?> controlAp : filterMoreAp.getItems()) {
                           if (controlAp instanceof LabelAp) {
                               labelFlexEventKeys.append(controlAp.getKey()).append(",");
                           }
                           if (controlAp instanceof VectorAp) {
                               vectorFlexEventKeys.append(controlAp.getKey()).append(",");
                           }
                       }
                       moreFlexEventKeys.append(filterMoreAp.getKey()).append(DOT);
                   }
                   filterBarAp.getItems().add(filterTitleAp);
                   filterBarAp.getItems().add(filterValueAp);
                   if (null != filterMoreAp) {
                       filterBarAp.getItems().add(filterMoreAp);
                   }
                   controls.add(filterBarAp.createControl());
                  }else{//属性查询部分
                   // Attribute bars become compact drop-down items, capped at max_attritem_num.
                   if(attrItemIndex<maxAttritemNum){
                       FlexPanelAp attrItemFlex =   createAttrItemFlex(malFilterBar);
                       attrItemFlexKeys.append(attrItemFlex.getKey()).append(",");
                       attrControls.add(attrItemFlex.createControl());
                       attrItemIndex++;

                   }
               }

            }

        }
            // The last filter row's control is rebuilt with its bottom border removed; it was the
            // last entry added to the list, so removing the tail removes exactly that row.
            if (null !=lastFlexPanelAp) {
                controls.remove(controls.size() - 1);
                lastFlexPanelAp.getStyle().getBorder().setBottom("none !important");
                controls.add(lastFlexPanelAp.createControl());
            }
        this.getView().getPageCache().put(MORE_FLEX_KEYS, moreFlexEventKeys.toString());
        this.getView().getPageCache().put(MORE_LABEL_KEYS, labelFlexEventKeys.toString());
        this.getView().getPageCache().put(MORE_VECTOR_KEYS, vectorFlexEventKeys.toString());
        this.getView().getPageCache().put(OLD_FILTERBAR_KEYS, filterBarKeys.toString());

        filterContainer.addControls(controls);


        // The attribute area is rebuilt only when its key list differs from the cached one; the
        // area is shown whenever at least one attribute item exists.
        if(!attrControls.isEmpty()){
            String oldAttrItemFlexKeys =  this.getPageCache().get(OLD_ATTR_ITEM_FLEX_KEYS);
            if(!attrItemFlexKeys.toString().equals(oldAttrItemFlexKeys)){
                if(StringUtils.isNotBlank(oldAttrItemFlexKeys)){
                    attrFilterContainer.deleteControls(oldAttrItemFlexKeys.split(","));
                }
                this.getPageCache().put(OLD_ATTR_ITEM_FLEX_KEYS,attrItemFlexKeys.toString());
                attrFilterContainer.addControls(attrControls);
            }

            this.getView().setVisible(true,new String[] {ATTR_ROOT_FLEX});
        }else{
            this.getView().setVisible(false,new String[] {ATTR_ROOT_FLEX});
        }
    }

    /**
     * 创建属性查询条件列表
     * @param malFilterBar
     * @return
     */
    private FlexPanelAp createAttrItemFlex(MalFilterBar malFilterBar) {
        // Compact attribute item keyed "<id>_attritem_flex", holding the name label, the down and
        // up arrows and a value panel.
        FlexPanelAp res = new FlexPanelAp();
        res.setId(malFilterBar.getFilterItemId() + SPLIT + ATTRITEM_FLEX);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT + ATTRITEM_FLEX);
        res.setAlignItems("center");
        res.setHeight(new LocaleString("28px"));
        res.setOverflow("visible");
        res.setAlignContent("center");
        res.setGrow(0);
        res.setShrink(1);
        res.setJustifyContent("flex-start");
        res.setName(new LocaleString(malFilterBar.getFilterItemName()));
        Style style = new Style();
        Border border = new Border();
        border.setTop("1px_solid_#e5e5e5");
        border.setLeft("1px_solid_#e5e5e5");
        border.setBottom("1px_solid_#e5e5e5");
        border.setRight("1px_solid_#e5e5e5");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setTop("4px");
        margin.setBottom("4px");
        margin.setRight("24px");
        style.setMargin(margin);
        res.setStyle(style);
        res.setZIndex(0);
        res.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cblxuJDpob3ZlciBbaWQqPWF0dHJ2YWx1ZV9jb250YWluZXJde1xuICBkaXNwbGF5OmZsZXg7XG59XG4kIFtpZCo9YXR0cnZhbHVlX2NvbnRhaW5lcl17XG4gIHBvc2l0aW9uOmFic29sdXRlO1xuICB0b3A6MjZweDtcbiAgbGVmdDotMXB4O1xuICBkaXNwbGF5Om5vbmU7XG59XG4kIFtpZCo9YXR0cnZhbHVlX2NvbnRhaW5lcl06aG92ZXJ7XG4gIGRpc3BsYXk6ZmxleDtcbn1cblxuJDpob3ZlciBbZGF0YS1idG4ta2V5Kj1zaGFuZ2xhXXtcbiAgZGlzcGxheTpmbGV4O1xuwqB9XG5cbiQ6aG92ZXIgW2RhdGEtYnRuLWtleSo9eGlhbGFde1xuICBkaXNwbGF5Om5vbmU7XG7CoH1cblxuJCBbZGF0YS1idG4ta2V5Kj1zaGFuZ2xhXXtcbiAgZGlzcGxheTpub25lO1xuwqB9XG4kICBbZGF0YS1idG4ta2V5Kj14aWFsYV17XG4gIGRpc3BsYXk6ZmxleDtcbsKgfVxuXG4ke1xuIHBvc2l0aW9uOnJlbGF0aXZlO1xufVxuIn0="
        );


        LabelAp attrItemLabel = createAttrItemLabel(malFilterBar);
        ButtonAp xiaLaBtn = creatXiaLaBtn(malFilterBar);
        ButtonAp shangLaBtn = createShangLaBtn(malFilterBar);
        FlexPanelAp attrValueContainer = createAttrValueContainer(malFilterBar);

        res.getItems().add(attrItemLabel);
        res.getItems().add(xiaLaBtn);
        res.getItems().add(shangLaBtn);
        res.getItems().add(attrValueContainer);
        return res;
    }

    private FlexPanelAp createAttrValueContainer(MalFilterBar malFilterBar) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(malFilterBar.getFilterItemId() + SPLIT + ATTRVALUE_CONTAINER);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT + ATTRVALUE_CONTAINER);
        res.setHeight(new LocaleString("100px"));
        res.setWidth(new LocaleString("300px"));
        res.setGrow(0);
        res.setAlignItems("center");
        res.setShrink(0);
        res.setIndex(3);
        res.setZIndex(9999);
        res.setBackColor("#ffffff");
        res.setName(new LocaleString("attrvalue_container"));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("10px");
        padding.setBottom("10px");
        style.setPadding(padding);
        res.setStyle(style);
        res.setLazyLoad(false);
        res.setCustomeStyles(
                "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cblxuJHtcbiBib3gtc2hhZG93OiAxcHggMXB4IDFweCAxcHggI2U1ZTVlNTtcbn1cbiQgPiBkaXY6aG92ZXJ7XG7CoMKgY29sb3I6J3RoZW1lQ29sb3InO1xufVxuIn0="
        );
        //创建value labels
        createAttrValueLabels(res,malFilterBar);
        return res;
    }

    /**
     * 创建属性值列表
     * @param parentAp
     * @param malFilterBar
     */
    private void createAttrValueLabels(FlexPanelAp parentAp,MalFilterBar malFilterBar) {
        // Keys are "<itemId>_<valueId>_<aggId>", three parts, so the selection carries the bar's
        // own aggregation id. New keys are merged into the cached JSON array, which therefore
        // grows across searches, and each key's "<itemName>_<valueName>" caption is cached for
        // chips.
        List<LabelAp> res = new ArrayList<>();
        Set<String> filterItemValueKeySet = new HashSet<>();
        Map<String, String> filterItemValueKeyNameMap = new HashMap<>();
        if (null != malFilterBar.getMalFilterItemValues()) {
            for (MalFilterItemValue malFilterItemValue : malFilterBar.getMalFilterItemValues()) {
                if (StringUtils.isBlank(malFilterItemValue.getFilterItemValueId())) {
                    continue;
                }
                LabelAp labelAp = new LabelAp();
                labelAp.setClickable(true);
                labelAp.setLabelStyle("1");
                labelAp.setId(malFilterBar.getFilterItemId() + SPLIT + malFilterItemValue.getFilterItemValueId() + SPLIT + malFilterBar.getAggId());
                labelAp.setKey(malFilterBar.getFilterItemId() + SPLIT + malFilterItemValue.getFilterItemValueId() + SPLIT + malFilterBar.getAggId());
                labelAp.setName(new LocaleString(malFilterItemValue.getFilterItemValueName()));
                filterItemValueKeySet.add(labelAp.getKey());
                filterItemValueKeyNameMap.put(labelAp.getKey(), malFilterBar.getFilterItemName() + SPLIT + labelAp.getName());
                labelAp.setParentId(parentAp.getId());
                labelAp.setFontSize(12);
                labelAp.setRadius("2px");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setLeft("10px");
                style.setMargin(margin);
                Padding padding = new Padding();
                padding.setBottom("3px");
                padding.setLeft("3px");
                padding.setRight("3px");
                padding.setTop("3px");
                style.setPadding(padding);
                labelAp.setStyle(style);
                res.add(labelAp);

            }
            if (!filterItemValueKeySet.isEmpty()) {
                String filterValueLabelKeys = this.getPageCache().get(FILTER_VALUE_LABEL_KEYS);
                if (filterValueLabelKeys != null) {
                    JSONArray filterValueLabelKeyJa = JSONArray.fromObject(filterValueLabelKeys);
                    filterItemValueKeySet.addAll(filterValueLabelKeyJa);
                }
                this.getView().getPageCache().put(FILTER_VALUE_LABEL_KEYS, SerializationUtils.toJsonString(filterItemValueKeySet));
            }
            if (!filterItemValueKeyNameMap.isEmpty()) {
                this.getView().getPageCache().put(filterItemValueKeyNameMap);
            }
        }
        parentAp.getItems().addAll(res);
    }

    /**
     * 创建上拉箭头按钮
     * @param malFilterBar
     * @return
     */
    private ButtonAp createShangLaBtn(MalFilterBar malFilterBar) {
        // Key "<id>_shangla"; the two arrow buttons differ only in key, icon and name.
        ButtonAp res = new ButtonAp();
        res.setId(malFilterBar.getFilterItemId() + SPLIT + SHANGLA);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT + SHANGLA);
        res.setfontClass("kdfont kdfont-shangla");
        res.setHeight(new LocaleString("1px"));
        res.setShrink(0);
        res.setButtonStyle(4);
        res.setIndex(1);
        res.setName(new LocaleString("shangla"));
        res.setWidth(new LocaleString("1px"));

        Style style = new Style();
        Border border = new Border();
        border.setRight("0px");
        border.setBottom("0px");
        border.setLeft("0px");
        border.setTop("0px");
        style.setBorder(border);
        res.setStyle(style);
        return res;
    }

    /**
     * 创建下拉箭头按钮
     * @param malFilterBar
     * @return
     */
    private ButtonAp creatXiaLaBtn(MalFilterBar malFilterBar) {

        ButtonAp res = new ButtonAp();
        res.setId(malFilterBar.getFilterItemId() + SPLIT + XIALA);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT + XIALA);
        res.setfontClass("kdfont kdfont-xiala");
        res.setHeight(new LocaleString("1px"));
        res.setShrink(0);
        res.setButtonStyle(4);
        res.setIndex(1);
        res.setName(new LocaleString("xiala"));
        res.setWidth(new LocaleString("1px"));

        Style style = new Style();
        Border border = new Border();
        border.setRight("0px");
        border.setBottom("0px");
        border.setLeft("0px");
        border.setTop("0px");
        style.setBorder(border);
        res.setStyle(style);
        return res;
    }

    /**
     * 创建属性查询项标签
     * @param malFilterBar
     * @return
     */
    private LabelAp createAttrItemLabel(MalFilterBar malFilterBar) {
        LabelAp res = new LabelAp();
        res.setKey(malFilterBar.getFilterItemId() + SPLIT + ATTRITEM_LABEL);
        res.setId(malFilterBar.getFilterItemId() + SPLIT + ATTRITEM_LABEL);
        res.setForeColor("#212121");
        res.setClickable(true);
        res.setRadius("2px");
        res.setLineHeight("18px");
        res.setName(new LocaleString(malFilterBar.getFilterItemName()));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("0px");
        margin.setBottom("0px");
        margin.setRight("0px");
        margin.setLeft("8px");
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * 构建更多flex控件
     *
     * @param filterBarAp
     * @param malFilterBar
     * @return
     */
    private FlexPanelAp createFilterMoreFlexAp(FlexPanelAp filterBarAp, MalFilterBar malFilterBar) {
        // Key "<id>_moreflex"; moreClick takes the part before the first underscore, so it
        // resolves to the same item as the label and icon inside. It starts with "more" visible
        // and "collapse" hidden.
        FlexPanelAp res = new FlexPanelAp();
        res.setClickable(true);
        res.setId(malFilterBar.getFilterItemId() + "_moreflex");
        res.setKey(malFilterBar.getFilterItemId() + "_moreflex");
        res.setRadius("3px");
        res.setHeight(new LocaleString("100%"));
        res.setGrow(0);
        res.setAlignItems("flex-start");
        res.setShrink(0);
        res.setIndex(2);
        res.setForeColor("#5582f3");
        res.setJustifyContent("center");
        res.setName(new LocaleString(ResManager.loadKDString("{0}更多面板", "MalSearchNewListV1Plugin_20", "scm-mal-formplugin", new Object[] {malFilterBar.getFilterItemName()})));
        res.setParentId(filterBarAp.getId());
        res.setWidth(new LocaleString("60px"));
        res.setStyle(getFilterPanelStyle());
        res.setWrap(false);

        LabelAp moreLabelAp = createMoreLabelAp(res, malFilterBar);
        VectorAp moreVectorAp = createMoreVectorAp(res, malFilterBar);
        LabelAp cutLabelAp = createCutLabelAp(res, malFilterBar);
        VectorAp cutVectorAp = createCutVectorAp(res, malFilterBar);
        res.getItems().add(moreLabelAp);
        res.getItems().add(moreVectorAp);
        res.getItems().add(cutLabelAp);
        res.getItems().add(cutVectorAp);
        this.getView().setVisible(true, new String[]{res.getKey()});
        return res;
    }

    /**
     * 创建收起向量
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private VectorAp createCutVectorAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        VectorAp res = new VectorAp();
        res.setClickable(true);
        res.setfontClass("kdfont kdfont-shangla");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_CUTVECTOR);
        res.setNeedHoverClass(false);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_CUTVECTOR);
        res.setHeight(new LocaleString("20px"));
        res.setIndex(3);
        res.setForeColor(THEME_COLOR);
        res.setParentId(parentAp.getId());
        res.setName(new LocaleString(ResManager.loadKDString("收起图标", "MalSearchNewListV1Plugin_8", "scm-mal-formplugin", new Object[0])));
        res.setWidth(new LocaleString("20px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("5px");
        margin.setRight("1px");
        style.setMargin(margin);
        res.setStyle(style);
        this.getView().setVisible(false, new String[]{res.getKey()});
        return res;
    }

    /**
     * 创建收起标签
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private LabelAp createCutLabelAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        LabelAp res = new LabelAp();
        res.setClickable(true);
        res.setLabelStyle("1");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_CUTLABEL);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_CUTLABEL);
        res.setForeColor(THEME_COLOR);
        res.setParentId(parentAp.getId());
        res.setName(new LocaleString(ResManager.loadKDString("收起", "MalSearchNewListV1Plugin_9", "scm-mal-formplugin", new Object[0])));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("5px");
        margin.setRight("0px");
        style.setMargin(margin);
        res.setStyle(style);
        this.getView().setVisible(false, new String[]{res.getKey()});
        return res;
    }

    /**
     * 创建更多向量
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private VectorAp createMoreVectorAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        VectorAp res = new VectorAp();
        res.setClickable(true);
        res.setfontClass("kdfont kdfont-xiala");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_MOREVECTOR);
        res.setNeedHoverClass(false);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_MOREVECTOR);
        res.setHeight(new LocaleString("20px"));
        res.setIndex(1);
        res.setForeColor(THEME_COLOR);
        res.setParentId(parentAp.getId());
        res.setName(new LocaleString(ResManager.loadKDString("更多图标", "MalSearchNewListV1Plugin_10", "scm-mal-formplugin", new Object[0])));
        res.setWidth(new LocaleString("20px"));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("5px");
        margin.setRight("1px");
        style.setMargin(margin);
        res.setStyle(style);
        this.getView().setVisible(true, new String[]{res.getKey()});
        return res;
    }

    private LabelAp createMoreLabelAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        LabelAp res = new LabelAp();
        res.setClickable(true);
        res.setLabelStyle("1");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_MORELABEL);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_MORELABEL);
        res.setForeColor(THEME_COLOR);
        res.setParentId(parentAp.getId());
        res.setName(new LocaleString(ResManager.loadKDString("更多", "MalSearchNewListV1Plugin_11", "scm-mal-formplugin", new Object[0])));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("5px");
        margin.setRight("0px");
        style.setMargin(margin);
        res.setStyle(style);
        this.getView().setVisible(true, new String[]{res.getKey()});
        return res;
    }

    /**
     * 过滤项 值Flex
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private FlexPanelAp createFilterValueFlexAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        FlexPanelAp res = new FlexPanelAp();
        res.setAlignContent("center");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_FILTERVALUEFLEX);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_FILTERVALUEFLEX);
        res.setAlignItems("center");
        res.setIndex(1);
        res.setForeColor("#666666");
        res.setStyle(getFilterPanelStyle());
        res.setName(new LocaleString(ResManager.loadKDString("{0}过滤值面板", "MalSearchNewListV1Plugin_21", "scm-mal-formplugin", new Object[] {malFilterBar.getFilterItemName()})));

        res.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cblxuJCA+IGRpdjpob3ZlciB7XG7CoMKgY29sb3I6J3RoZW1lQ29sb3InOyAgXG7CoH1cblxuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKBcbiovXG4vKipcbiQgPiBkaXYge1xuwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuICovXG4ifQ==");
        res.setParentId(parentAp.getId());
        res.setWidth(new LocaleString("85%"));
        res.setHeight(new LocaleString("100%"));
        res.setWrap(true);

        createFilterValueItemLabelAps(res, malFilterBar);
        return res;
    }

    /**
     * 创建过滤子项 标签
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private void createFilterValueItemLabelAps(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        // Value keys are "<itemId>_<valueId>", two parts, so the item id also serves as
        // aggregation id. The first eight labels stay visible and later ones are hidden and listed
        // in "<id>_more": with eleven values, three keys are listed.
        List<LabelAp> res = new ArrayList<>();
        StringBuilder moreKeys = new StringBuilder();
        Set<String> filterItemValueKeySet = new HashSet<>();
        Map<String, String> filterItemValueKeyNameMap = new HashMap<>();
        if (null != malFilterBar.getMalFilterItemValues()) {
            for (MalFilterItemValue malFilterItemValue : malFilterBar.getMalFilterItemValues()) {
                if (StringUtils.isBlank(malFilterItemValue.getFilterItemValueId())) {
                    continue;
                }
                LabelAp labelAp = new LabelAp();
                labelAp.setClickable(true);
                labelAp.setLabelStyle("1");
                labelAp.setId(malFilterBar.getFilterItemId() + SPLIT + malFilterItemValue.getFilterItemValueId());
                labelAp.setKey(malFilterBar.getFilterItemId() + SPLIT + malFilterItemValue.getFilterItemValueId());
                labelAp.setName(new LocaleString(malFilterItemValue.getFilterItemValueName()));
                filterItemValueKeySet.add(labelAp.getKey());
                filterItemValueKeyNameMap.put(labelAp.getKey(), malFilterBar.getFilterItemName() + SPLIT + labelAp.getName());
                labelAp.setParentId(parentAp.getId());
                labelAp.setFontSize(12);
                labelAp.setRadius("2px");
                labelAp.setStyle(getFilterStyle());
                res.add(labelAp);

                this.getView().setVisible(Boolean.TRUE, new String[]{labelAp.getKey()});
                // add fold more ,show size=8
                if (res.size() > 8) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{labelAp.getKey()});
                    moreKeys.append(labelAp.getKey()).append(",");
                }
            }
            // Written even when empty, so a bar with eight or fewer values overwrites an older
            // list and gets no "more" panel.
            this.getView().getPageCache().put(malFilterBar.getFilterItemId() + SPLITMORE, moreKeys.toString());
            if (!filterItemValueKeySet.isEmpty()) {
                String filterValueLabelKeys = this.getPageCache().get(FILTER_VALUE_LABEL_KEYS);
                if (filterValueLabelKeys != null) {
                    JSONArray filterValueLabelKeyJa = JSONArray.fromObject(filterValueLabelKeys);
                    filterItemValueKeySet.addAll(filterValueLabelKeyJa);
                }
                this.getView().getPageCache().put(FILTER_VALUE_LABEL_KEYS, SerializationUtils.toJsonString(filterItemValueKeySet));
            }
            if (!filterItemValueKeyNameMap.isEmpty()) {
                this.getView().getPageCache().put(filterItemValueKeyNameMap);
            }
        }
        parentAp.getItems().addAll(res);
    }

    /**
     * 创建过滤名称flex
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private FlexPanelAp createFilterTitleFlexAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(malFilterBar.getFilterItemId() + SPLIT_FILTERTITILEFLEX);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_FILTERTITILEFLEX);
        res.setGrow(0);
        res.setAlignItems("flex-start");
        res.setJustifyContent("flex-end");
        res.setShrink(0);
        res.setName(new LocaleString(ResManager.loadKDString("{0}过滤名称面板", "MalSearchNewListV1Plugin_22", "scm-mal-formplugin", new Object[] {malFilterBar.getFilterItemName()})));
        res.setWrap(false);
        res.setHeight(new LocaleString("100%"));
        res.setWidth(new LocaleString("80px"));
        res.setStyle(getFilterPanelStyle());
        res.setParentId(parentAp.getId());

        LabelAp titleLabel = createTitleLabelAp(res, malFilterBar);
        res.getItems().add(titleLabel);

        return res;
    }

    private Style getFilterPanelStyle() {
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("8px");
        padding.setBottom("8px");
        style.setPadding(padding);
        return style;
    }

    /**
     * 创建标题标签
     *
     * @param parentAp
     * @param malFilterBar
     * @return
     */
    private LabelAp createTitleLabelAp(FlexPanelAp parentAp, MalFilterBar malFilterBar) {
        LabelAp res = new LabelAp();
        res.setLabelStyle("1");
        res.setId(malFilterBar.getFilterItemId() + SPLIT_TITLELABEL);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_TITLELABEL);
        res.setForeColor("#999999");
        res.setParentId(parentAp.getId());
        res.setName(new LocaleString(malFilterBar.getFilterItemName() + "："));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("3px");
        padding.setLeft("3px");
        padding.setBottom("3px");
        padding.setRight("3px");
        style.setPadding(padding);
        res.setStyle(style);

        return res;
    }

    /**
     * 构建控件筛选结果控件
     */
    private FlexPanelAp createFilterBarFlexAp(MalFilterBar malFilterBar) {
        FlexPanelAp res = new FlexPanelAp();
        res.setWrap(true);
        res.setId(malFilterBar.getFilterItemId() + SPLIT_FILTERBARFLEX);
        res.setKey(malFilterBar.getFilterItemId() + SPLIT_FILTERBARFLEX);
        res.setGrow(0);
        res.setOverflow("visible");
        res.setShrink(0);
        res.setIndex(3);
        res.setJustifyContent("flex-start !important");
        res.setName(new LocaleString(ResManager.loadKDString("{0}过滤面板", "MalSearchNewListV1Plugin_23", "scm-mal-formplugin", new Object[] {malFilterBar.getFilterItemName()})));
        Style style = new Style();
        Border border = new Border();
        border.setBottom("1px_solid_#e5e5e5");
        style.setBorder(border);
        res.setStyle(style);
        return res;
    }

    /**
     * 构建查询参数
     *
     * @return
     */
    private MalSearchParam buildMalSearchParam(String searchKey) {
        // Unlike buildMalSearchParamInCurPage, only common fields plus the typed text and search
        // field are used; cached parameters, selections and ES filters are ignored.
        MalSearchParam res = buildCommonSearchParam();

        //设置搜索字段
        String searchField = (String) this.getModel().getValue(SEARCH_FIELD);
        res.setSearchField(searchField);
        res.setSearchText(searchKey);

        return res;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Both handled operations work on the first focused row, so a row must have focus.
        AbstractOperate formOperate = (AbstractOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        // 焦点行
        int[] selectIndexs = this.getFocusIndexes();
        switch (operateKey) {

            case "addcart":
                //判断库存
                long pk = Long.parseLong(String.valueOf(this.getModel().getValue(SEARCH_PK, selectIndexs[0])));
                MalGoods malGoods = MalGoods.of(pk);
                checkStock(malGoods);
                // When embedded in the product detail page, the parent is told to refresh so its
                // cart display follows.
                if (MAL_NEWPRODUCTDETAIL.equals(this.getView().getFormShowParameter().getParentFormId())) {
                    if (this.getView().getParentView() != null) {
                        this.getView().getParentView().invokeOperation("updateview");
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                break;
            case ADD_2_OFTENBUY:
                DynamicObject selectDObject = getSelectedDyObject(selectIndexs);
                long pk1 = Long.parseLong(String.valueOf(this.getModel().getValue(SEARCH_PK, selectIndexs[0])));
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty1", selectIndexs[0]);
                Map<Long, BigDecimal> goodsId2QtyMap = new HashMap<>(1);
                goodsId2QtyMap.put(pk1, qty);
                boolean success = MalAddToOftenBuyUtil.add(goodsId2QtyMap);
                if (success) {
                    String msg = ResManager.loadKDString("加入常买成功。", "MalSearchNewListV1Plugin_15", "scm-mal-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
                } else {
                    String msg = ResManager.loadKDString("加入常买失败。", "MalSearchNewListV1Plugin_16", "scm-mal-formplugin", new Object[0]);
                    this.getView().showErrorNotification(selectDObject.getString(SEARCH_NAME) + "\t" + msg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 添加到购物车
     *
     */
    private void addToCart() {
        // Quantities of zero or below are sent as 1, so adding from a row with qty1 of 0 puts one
        // unit in the cart.
        int[] selectedIndexs = this.getFocusIndexes();
        DynamicObject selectDObject = this.getSelectedDyObject(selectedIndexs);
        long pk = Long.parseLong(selectDObject.getString(SEARCH_PK));
        String source = String.valueOf(selectDObject.getString(PRODUCT_SOURCE));
        BigDecimal addQty = selectDObject.getBigDecimal("qty1");
        if (addQty.compareTo(BigDecimal.ZERO) <= 0) {
            addQty = BigDecimal.ONE;
        }

        MalBusinessFactory.serviceOf(MalShopCartService.class).addToCart(pk, source, addQty);
        updateCartNo();

    }

    /**
     * 检测库存
     *
     * @param malGoods
     */
    private void checkStock(MalGoods malGoods) {
        // Stock is checked for one unit. If short: self goods with limited inventory are refused
        // with a tip, external goods need a Yes in the confirm dialog, and self goods with
        // unlimited inventory are added anyway.
        if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods, BigDecimal.ONE)) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && !MalOrderParamUtil.isSelfInventoryUnlimited()) {
                this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入购物车。", "MalSearchNewListV1Plugin_26", "scm-mal-formplugin", new Object[0]));
                return;
            } else if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
                String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？", "MalSearchNewListV1Plugin_19", "scm-mal-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }
        addToCart();
    }

    /**
     * 弹框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Completes the add after the user accepts adding goods that are short on stock.
        if (StringUtils.equals("add_cart", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addToCart();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Checking a compare box first validates through setMsgView unless the "cb_compare" cache
        // flag exists; when a message is shown, the box is silently reset. Otherwise the record is
        // added and the counter updated, and a KDBizException also resets the box. Unchecking
        // deletes the record and recounts.
        if (CB_COMPARE.equals(e.getProperty().getName())) {
            Long goodsId = Long.valueOf(String.valueOf(this.getModel().getValue(SEARCH_PK, e.getChangeSet()[0].getRowIndex())));
            IPageCache pageCache = this.getPageCache();
            String compareValue = pageCache.get("cb_compare");
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                //加入对比功能时需要校验是否超过可对比的数量
                if (null == compareValue) {
                    List<Long> prodIds = new ArrayList<>(1);
                    prodIds.add(goodsId);
                    String purchaseOrg = (String) this.getView().getFormShowParameter().getCustomParam("purchase_org");
                    long orgId = RequestContext.get().getOrgId();

                    if (null != purchaseOrg) {
                        orgId = Long.parseLong(purchaseOrg);
                    }
                    Boolean isView = kd.scm.mal.common.util.MalProductUtil.setMsgView(this.getView(), prodIds, "addcompare", orgId);
                    if (isView) {
                        // 更新复选框的值 从 true -> false 储存到缓存中
                        getModel().beginInit();
                        getModel().setDataChanged(false);
                        getModel().setValue(CB_COMPARE, Boolean.FALSE, e.getChangeSet()[0].getRowIndex());
                        pageCache.remove("cb_compare");
                        getModel().endInit();
                        this.getView().invokeOperation(REFRESH_COMPARE); // 刷新对比
                        return;
                    }
                }
                if ("0".equals(pageCache.get("cb_compare"))) {
                    // 去除相关缓存
                    pageCache.remove("cb_compare");
                    getModel().setValue(CB_COMPARE, Boolean.FALSE, e.getChangeSet()[0].getRowIndex());
                    return;
                }
                try {
                    this.updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(goodsId, RequestContext.get().getCurrUserId(), 0));
                } catch (KDBizException exception) {
                    getModel().beginInit();
                    getModel().setValue(CB_COMPARE, Boolean.FALSE, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    this.getView().showErrorNotification(exception.getMessage());
                    this.getView().invokeOperation(REFRESH_COMPARE);
                }
            } else {
                DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(Stream.of(goodsId).collect(Collectors.toSet()), RequestContext.get().getCurrUserId());
                this.updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords().size());
            }
            if (MAL_NEWPRODUCTDETAIL.equals(this.getView().getFormShowParameter().getParentFormId())) {
                this.getView().getParentView().invokeOperation(REFRESH_COMPARE);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        if ("qty1".equals(e.getProperty().getName())) {
            setLadpriceByQtyChange(e);
        }
        if ("selectview".equals(e.getProperty().getName())) {
            setEnableLadprice();
        }
        // Switching the org clears chips and, for a non-null org, moves the request context to it
        // before searching again, so prices and stock follow the new org.
        if("header_org".equals(e.getProperty().getName())){
            this.clearSelectedItem(this.getPageCache().get(SELECTED_ITEM_VALUES));
            DynamicObject newOrgDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newOrgDyn!=null){
                RequestContext.get().setOrgId(newOrgDyn.getLong("id"));
                this.reSearch();
            }
        }
        // Attribute check boxes are recognised by "attrvalue" anywhere in the field name.
        if(e.getProperty().getName().contains(ATTRVALE_FIELDAP)){
            this.doAttrValueChange(e.getProperty().getName());
        }
    }

    /**
     * 商城搜索属性过滤 选中事件
     * @param name key 类似 attrvalue-1-name等格式  name为属性名称 eg: 衣长 衣色 等
     */
    private void doAttrValueChange(String name) {
        // Keeps the list of checked attribute fields as JSON in the cache. Each name's
        // second-to-last "-" part is the dimension and its last part a cache key for the sale
        // value; matching sku ids become a goodsid "in" filter. "attrvalue-1-k" gives dimension 1
        // and the value cached under "k"; with nothing checked all sku ids are used.
        Object value = this.getModel().getValue(name);

        List<String> valueList=new ArrayList<>(1024);
        if(null!=this.getPageCache().get(ATTRVALUEIDSELECT_CACHE)){
            String cacheKey = this.getPageCache().get(ATTRVALUEIDSELECT_CACHE);
            //name  attrvalue-1-name(衣长) 等格式
            valueList = SerializationUtils.fromJsonStringToList(cacheKey,String.class);
        }
        if(Boolean.parseBoolean(String.valueOf(value))){  ///True  选中
            valueList.add(name);
        }else{//取消选中
            valueList.remove(name);
        }
        //更新当前已选属性
        this.getPageCache().put(ATTRVALUEIDSELECT_CACHE,SerializationUtils.toJsonString(valueList));
        String cacheStr = this.getPageCache().get(ATTRVALUEIDSELECT_CACHE);
        List<Long> goodsId=new ArrayList<>(1024);
        List<String> attrValueKey = SerializationUtils.fromJsonStringToList(cacheStr, String.class);
        if(StringUtils.isNotEmpty(cacheStr) && attrValueKey.size()>0){
            for (String key : attrValueKey) {
                String[] attrValueLabelKeySplit = key.split("-");
                int dim = Integer.parseInt(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 2]);
                String saleAttrName = keyReverse(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 1]);
                List<Long> similarSku = getSimilarSku(dim, saleAttrName);
                goodsId.addAll(similarSku);
            }

        }else{
            List<Long> similarSku = getSimilarSku(0, null);
            goodsId.addAll(similarSku);
        }

        //商品id当过滤条件
        EsFilterField goodsFilter = new EsFilterField("goodsid", "in", goodsId.toArray());
        MalSearchParam malSearchParam = buildCommonSearchParam();
        malSearchParam.getCustomEsFilterFields().add(goodsFilter);
        MalSearchResult malSearchResult = this.serviceSearch(malSearchParam);
        this.refreshSearchView(malSearchResult);
    }

    /**
     * 根据key 反查 属性值名称
     * @param input
     * @return
     */
    private String keyReverse(String input) {
        // The last segment of an attribute field name is a cache key whose entry is the sale value
        // name.
        return this.getPageCache().get(input);
    }

    /**
     * Reads the similar-goods list from the attrs custom parameter. Dimension 0 with no name
     * collects every sku id; otherwise only groups of that dimension with an exactly equal sale
     * value. Ids from several groups are appended without removing duplicates.
     */
    private List<Long> getSimilarSku(int dim,String saleAttrName) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<MalSimilarGoods> malSimilarGoodsList = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("attrs")), MalSimilarGoods.class);
        List<Long> goodsIds=new ArrayList<>(1024);
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            if(dim==0 && null==saleAttrName){//全部  attrvalue--name
                for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                    Set<Object> skuIds = malSaleAttr.getSkuIds();
                    for (Object goodsId : skuIds) {
                        goodsIds.add(Long.parseLong(String.valueOf(goodsId)));
                    }
                }
            }else{
                if(malSimilarGoods.getDim() == dim){
                    for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                        if(StringUtils.equals(malSaleAttr.getSaleValue(),saleAttrName)){
                            Set<Object> skuIds = malSaleAttr.getSkuIds();
                            for (Object goodsId : skuIds) {
                                goodsIds.add(Long.parseLong(String.valueOf(goodsId)));
                            }
                        }
                    }
                }
            }

        }
        return goodsIds;
    }


    /**
     * 改变数量后重新加载最新阶梯价价格
     *
     * @param e
     */
    private void setLadpriceByQtyChange(PropertyChangedArgs e) {
        // 是否查询阶梯价参数
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // With ladder prices on, the row's goods are priced again for its new quantity and the
        // effective org, and the tax price is written into the row's second price field.
        if (Boolean.parseBoolean(param)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Long goodsId = Long.valueOf(String.valueOf(this.getModel().getValue(SEARCH_PK, rowIndex)));
            String source = String.valueOf(this.getModel().getValue(PRODUCT_SOURCE, rowIndex));
            BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue("qty1", rowIndex));
            long orgId = RequestContext.get().getOrgId();
            if (this.getModel().getValue("header_org") != null) {
                DynamicObject purchaseOrg = (DynamicObject) this.getModel().getValue("header_org");
                orgId = purchaseOrg.getLong("id");
            }
            MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(goodsId, source, qty, null, orgId), false, false);
            if (null != malGoods) {
                this.getModel().setValue("searchgoods_price1", malGoods.getTaxPrice(), rowIndex);
            }
        }
    }

    private static Style getFilterStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("24px");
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
     * 购物车数量更新(供扩展)
     */
    protected void updateCartNo() {
        // 获得购物车数量
        Label cartNo = this.getControl("cartno");
        if (Objects.nonNull(cartNo)) {
            int currNo = MalProductUtil.getCartNumber();
            cartNo.setText(String.valueOf(currNo));
        }
    }

    /**
     * 获取选中行集合(供扩展)
     *
     * @return
     */
    protected int[] getSelectIndex() {
        // 选择行
        EntryGrid grid = (EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        // Rows selected by check box, unlike getFocusIndexes, which returns the focused rows used
        // by the operations.
        return grid.getEntryState().getSelectedRows();
    }

    /**
     * 获取焦点行集合
     *
     * @return
     */
    private int[] getFocusIndexes() {
        // 焦点行
        EntryGrid grid = (EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        return grid.getEntryState().getFocusRows();
    }

    /**
     * 获取选中行集合
     *
     * @param selectedIndexs
     * @return
     */
    protected DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        // Returns only the first index's row even when several are passed.
        EntryGrid grid = (EntryGrid) this.getView().getControl(SEARCH_ENTRYENTITY);
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        return (DynamicObject) gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
    }

    /**
     * 执行搜索
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Pressing enter searches the box text directly instead of the cached key.
        doSearch(searchEnterEvent.getText());
        this.getView().updateView();
    }

    public List<String> getSearchList(SearchEnterEvent evt) {
        // Called as the user types: toggles the clear icon, caches the text as the search key, and
        // asks for suggestions on the first field mapping of the esconfig_suggest record with zero
        // fuzziness. An empty list comes back when no config or field exists.
        getView().setVisible(evt.getText().length() > 0, new String[] { VECTOR_CLEAR });
        this.getView().getPageCache().put(SEARCH_KEY, evt.getText());
        DynamicObject suggestEsconfgDyn = (DynamicObject)this.getModel().getValue(ESCONFIG_SUGGEST);
        if(suggestEsconfgDyn!=null){
            DynamicObjectCollection esFieldEntryCol = suggestEsconfgDyn.getDynamicObjectCollection("entryentity");
            if(!esFieldEntryCol.isEmpty()){
                //获取第一个字段
                String suggestField = esFieldEntryCol.get(0).getString("esmapping.number");
                EsSuggestParam esSuggestParam = new EsSuggestParam(suggestField, evt.getText());
                esSuggestParam.setFuzziness(EsFuzzinessEnum.ZERO);
                return DomainServiceFactory.serviceOf(MalEsSearchService.class).suggest(
                        esSuggestParam,
                        suggestEsconfgDyn.getLong("id"));
            }
        }
        return new ArrayList<>();
    }

    /**
     * AutoCloseable so try-with-resources logs each timed block's elapsed milliseconds even when
     * it throws.
     */
    private static class TimeTracer implements AutoCloseable {

        private final String methodName;

        /**
         * Taken at construction; close subtracts it from a fresh timestamp.
         */
        private final long startTime;

        public TimeTracer(String methodName) {
            this.methodName = methodName;
            this.startTime = TimeServiceHelper.getTimeStamp();
        }


        @Override
        public void close() {
            log.info("@@@[" + methodName + "] cost:" + (TimeServiceHelper.getTimeStamp() - startTime) + "ms");
        }
    }



}
