/*
 * Drives a goods detail page: afterCreateNewData puts the goods id, product number and source from
 * the show parameters into the page cache, and every later lookup resolves the goods from those
 * entries through getGoodsId and getMalGoods. getMalGoods keeps one MalGoods per page id and goods
 * id in a shared cache, so each change of quantity, organization, address or selected SKU must
 * drop that entry before the goods is rebuilt. initView fills the header fields, then queues named
 * client callbacks that clientCallBack dispatches one by one to load the other sections.
 * Sale-attribute labels for similar SKUs are built at run time and their keys are kept in the page
 * cache, so onGetControl can recreate them and click can switch to the matching SKU. Tab
 * selections, button clicks and operations open embedded child forms and handle cart, purchase
 * pick, comparison, often-buy, price history and sync.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Video;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.history.MalProBrowsingHistoryService;
import kd.scm.mal.business.model.comment.MalCommentEsSearchParam;
import kd.scm.mal.business.model.comment.MalCommentEsSearchResult;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.business.service.MalCommentEsSearchService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalSaleAttr;
import kd.scm.mal.domain.model.goods.MalSameKindGoods;
import kd.scm.mal.domain.model.goods.MalSimilarGoods;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.model.recommend.RecommendRule;
import kd.scm.mal.domain.model.recommend.SearchParam;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalConverRuleService;
import kd.scm.mal.domain.service.MalLadderPriceRangeService;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.domain.service.impl.MalLadderPriceRangeServiceImpl;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalConfigUtil;

/**
 * 新版商品详情页插件
 */
public class MalNewProductDetailPlugin extends AbstractFormPlugin implements RowClickEventListener , TabSelectListener , HyperLinkClickListener {
    /**
     * Used only by click, which logs the dimension and sale value it used to look up a similar
     * SKU.
     */
    private final static Log log = LogFactory.getLog(MalNewProductDetailPlugin.class);
    /**
     * Serves as the button key, the operation key handled in afterDoOperation and the callback id
     * of the stock confirm dialog built in checkStock.
     */
    private static final String ADD_PURCHASE = "add_purchase";
    private static final String SEARCHCONTAINER = "searchcontainer";
    /**
     * 加入常购
     */
    private static final String ADD_OFTEN_BTN = "add_often_btn";
    /**
     * 加入购物车
     */
    private static final String ADD_CART_BTN = "add_cart_btn";
    /**
     * 历史报价
     */
    private static final String QUERYHISTORYPRICE = "queryhistoryprice";
    /**
     * 对比数量
     */
    private static  final String COMPARE_NUM = "compare_num";

    /**
     * Hidden together with the other buying and comparing controls when the page is opened with
     * the "sup" or "pur" origin.
     */
    private static final String VECTORAP21 = "vectorap21";

    /**
     * Values of the "origin" show parameter for which pageControlsSettings hides every buying and
     * comparing control and disables the supplier link.
     */
    private static final String ORIGIN_PUR = "pur";
    private static final String ORIGIN_SUP = "sup";
    /**
     * Quantity field; its value goes into MalGoods building, the stock checks, ladder pricing,
     * cart and often-buy adds, and propertyChanged puts the old value back when a value at or
     * below zero is entered.
     */
    private static final String ADDQTY = "addqty";
    /**
     * 历史价格隐藏
     */
    private static final String HISTORYTRENDCONTAINER= "historytrendcontainer";
    /**
     * Action id whose closed callback reports an empty history and hides the history trend
     * container again.
     */
    private static final String SHOWHISTORYPRICE = "showHistoryPrice";
    private static final String COMPARE_DELETE = "compare_delete";

    private static final String COMPARE_FLOAT_FLEX = "compare_float_flex";
    private static final String MAL_PURCHASE = "mal_purchase";
    private static final String ADD_COMPARE_CONTAINER = "add_compare_container";
    private static final String RECOMMENDTAB = "recommendtab";
    private static final String ADD_OFTEN_CONTAINER = "add_often_container";
    private static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";
    private static final String HEADER_FLEX = "header_flex";
    private static final String CENTRALPURTYPE = "centralpurtype";
    /**
     *库存标签
     */
    private static final String STOCK = "stock";
    /**
     * Page-cache key for the goods source; first copied from the show parameter, then overwritten
     * with the loaded goods' source, and treated as the self source when blank.
     */
    private static final String CACHE_SOURCE = "source";

    private static final String DETAIL_IMAGEAP = "imageap";
    private static final String DETAIL_IMAGEAP1 = "imageap1";
    private static final String DETAIL_IMAGEAP2 = "imageap2";
    private static final String DETAIL_IMAGEAP3 = "imageap3";
    private static final String DETAIL_IMAGEAP4 = "imageap4";
    private static final String DETAIL_IMAGEAP5 = "imageap5";
    private static final String DETAIL_NAME = "name";
    private static final String DETAIL_PRICE = "price";
    private static final String DETAIL_PRICE_T = "price_t";
    /**
     * 供应商信息
     */
    private static final String DETAIL_SUPPLIER = "supplier";
    private static final String DETAIL_PRODUCT_PK = "product_pk";
    private static final String DETAIL_UNIT = "unit";
    private static final String HTML_DETAIL = "html_detail";
    private static final String HTML_PARAM = "html_param";
    private static final String HTML_WARE = "html_ware";
    private static final String HTML_AFTERSALE = "html_aftersale";
    private static final String TAXRATE = "taxrate";
    private static final String MINORDERQTY = "minorderqty";

    /**
     *自采库存
     */
    private static final String DETAIL_AVAILABLEQTY = "availableqty";
    /**
     * Still written by initView and read by beforeDoOperation as the goods id passed to the ladder
     * price form.
     */
    @Deprecated
    private static final String CACHE_PRODUCTID = "CACHE_PRODUCTID";
    /**
     * Holds the JSON form of the loaded goods info that initView writes after the main fields are
     * filled.
     */
    private static final String CACHE_GOODSINFO = "CACHE_GOODSINFO";
    private static final String JUMP_PRODUCTSELFID = "productSelfId";
    private static final String DETAIL_ADD_CART_BTN = "add_cart_btn";
    private static final String MYCART_FLEX = "mycartflex";
    private static final String JUMP_ORIGIN = "origin";
    private static final String JUMP_PRODUCTJDSKU = "productJdSku";
    private static final String PROMISETIPS = "promisetips";
    private static final String NOREASONTORETURN_TEXT = "noreasontoreturn";
    private static final String SPLIT = "-";
    private static final String ATTR_FLEX = "attr_flex";
    private static final String SIMILAR_CONTAINER = "similar_container";
    private static final String SALENAME_LABEL = "salename_label";
    private static final String ATTRVALUE_FLEX = "attrvalue_flex";
    /**
     * Separator of the key list cached under ATTR_VALUE_LABEL_KEYS, which onGetControl and click
     * split again.
     */
    private static final String DOT = ",";
    /**
     * Page-cache key of the list of dynamic attribute-value label keys, each followed by the
     * separator, for example "attrvalue-1-attr_1,attrvalue-1-attr_2,".
     */
    private static final String ATTR_VALUE_LABEL_KEYS = "attr_value_label_keys";
    private static final String PREFIX_ATTR = "attr_";
    private static final String CURRENCY = "currency";
    private static final String ADMINDIVISIONFIELD = "admindivisionfield";
    private static final String PRICEDOWN = "pricedown";
    private static final String CHECKMINORDERQTY = "checkminorderqty";

    /**
     * First source of getGoodsId, stored as a decimal string; replaced when the page switches to a
     * similar SKU or when a goods is synced for comparison.
     */
    private static final String CACHE_MALGOODS_ID = "cache_malgoods_id";
    private static final String LADPRICE = "ladprice";
    private static final String LEADTIME = "leadtime";

    private static final String NUMBER = "number";

    private static final String ADD_2_OFTENBUY = "add2oftenbuy";
    /**
     * Hidden only for the mal_purchase origin, together with the quantity field and unit.
     */
    private static final String ADDQTY_LABEL = "instocklable1";

    private static final String LADDERPRICE_DETAIL = "ladderprice_detail";
    /**
     * Quantity panel hidden for the "sup" and "pur" origins.
     */
    private static final String QTY_FLEX ="flexpanelap91";

    /**
     * 切换tab页标识
     */
    private static final String TAB_SELECT = "tab_select";
    /**
     * 商品评价标签页
     */
    private static final String TAB_COMMENT = "tabcomment";
    private static final String TAB_SAMECLASS = "tabsameclassgoods";

    private static final String TAB_SAMEKINDGOODS = "samekindgoods_tab";
    /**
     * 商品推荐标签
     */
    private static  final  String FLEX_RECOMMEND = "flex_recommend";
    /**
     * 同步京东商品按钮
     */
    private static final String BTN_EC_SYNC = "btn_ec_sync";

    /**
     * 同步京东商品操作
     */
    private static final String ASYNC_EC_AYNC = "async_ec_sync";
    /**
     * 标识新版搜索页
     */
    private static final String MAL_ECSEARCH_V1 = "mal_ecsearch_v1";

    /**
     *价格面板隐藏
     */
    private static final String FLEX_SHOPPRICE = "flex_shopprice";
    /**
     *自营库存面板隐藏
     */
    private static final String FLEX_SALES = "flexpanelap722";
    /**
     * Page-cache key for the product number, used by getGoodsId to find the goods id when none is
     * cached.
     */
    private static final String CACHE_PRODUCTNUMBER = "CACHE_PRODUCTNUMBER";
    /**
     * Fallback show-parameter keys read when productJdSku or productSelfId are blank, and the key
     * of the source passed in.
     */
    private static final String PARAM_PRODUCTNUMBER = "param_productnumber";
    private static final String PARAM_PRODUCTID = "param_productid";
    private static final String PARAM_PRODUCTSOURCE = "productsource";

    /**
     * Same-kind comparison panel, shown only when the new search is enabled and the goods has
     * same-kind goods.
     */
    private static final String COMPAREINFO_FLEX="compareinfo_flex";

    /**
     * Runs once when the page data is created: it caches the identifiers needed by getGoodsId
     * before initView loads the goods, then queues the similar-goods load.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The currency is set only when a default exists; createPriceLabel and
        // setLadderPriceRangeContent read its sign later and need it set.
        String defaultCurrency = MalOrderUtil.getDefaultCurrency();
        if (StringUtils.isNotBlank(defaultCurrency)) {
            this.getModel().setValue(CURRENCY, defaultCurrency);
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // The source is cached before the goods is loaded because getMalGoods and
        // getGoodsIdByNumber need it to resolve a goods from a product number.
        String source = Parser.toString(customParams.get(PARAM_PRODUCTSOURCE));
        this.getPageCache().put(CACHE_SOURCE, source);

        // productSelfId wins over param_productid; the id stays a string here and getGoodsId turns
        // it into a Long with Long.valueOf.
        String goodsIdStr = (String) customParams.get(JUMP_PRODUCTSELFID);
        if (StringUtils.isBlank(goodsIdStr)) {
            goodsIdStr = (String) customParams.get(PARAM_PRODUCTID);
        }
        if (StringUtils.isNotBlank(goodsIdStr)) {
            this.getPageCache().put(CACHE_MALGOODS_ID, goodsIdStr);
        }
        // A product number is only needed when no id was passed, since getGoodsId checks the
        // cached id first.
        String sku = (String) customParams.get(JUMP_PRODUCTJDSKU);
        if (StringUtils.isBlank(sku)) {
            sku = (String) customParams.get(PARAM_PRODUCTNUMBER);
        }
        if (StringUtils.isNotBlank(sku)) {
            this.getPageCache().put(CACHE_PRODUCTNUMBER, sku);
        }
        // loadSimilarGoods is queued even when initView stops early because of a missing goods or
        // address.
        initView();
        sendAction("loadSimilarGoods");
    }

    /**
     * Loads the goods for the current page cache, fills the header, caches its identifiers and
     * queues the sections that load asynchronously; doRefresh runs it again after the organization
     * changes or a similar SKU is chosen.
     */
    private void initView() {
        /*
         * 取组织的默认收货地址
         * */
        Long header_org_id = (Long) getModel().getValue("header_org_id");

        // The default receipt of the header organization supplies the delivery address; a receipt
        // id of 0 means no default exists, so addressId stays empty.
        MalReceipt defaultReceipt = MalBusinessFactory.serviceOf(MalReceiptService.class).getDefaultReceiptByOrg(header_org_id);
        String addressId = "";
        if (0 != defaultReceipt.getReceiptId()) {
            addressId = defaultReceipt.getAdmindivisionId();
            this.getView().getModel().setValue(ADMINDIVISIONFIELD, addressId);
        }
        // Built after the address field is set, so getMalGoods passes that address into the goods
        // it creates.
        MalGoods malGoods = getMalGoods();
        if (malGoods == null) {
            return;
        }
        // Only self-source goods may load without an address; any other source shows the error and
        // stops before the fields are filled or any section is queued.
        if (StringUtils.isEmpty(addressId) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查默认收货地址并维护完整，再重新进入此页面。", "MalNewProductDetailPlugin_0", "scm-mal-formplugin"));
            return;
        }
        malGoods.setShippingAddress(addressId);
        // The window caption is replaced by the product name only for the NewWindow, InContainer
        // and Default show types and only when the name is not empty.
        if ((ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType() ||
                ShowType.InContainer == this.getView().getFormShowParameter().getOpenStyle().getShowType() ||
                ShowType.Default == this.getView().getFormShowParameter().getOpenStyle().getShowType()) &&
                StringUtils.isNotEmpty(malGoods.getProductName())) {
            this.getView().executeClientCommand("setCaption",new Object[]{malGoods.getProductName()});
        }

        fillMainField(malGoods);
        // These entries are overwritten with the loaded goods' own values, so later lookups use
        // the goods' real product id, source and number instead of the raw show parameters.
        this.getPageCache().put(CACHE_GOODSINFO, JSON.toJSONString(MalGoodsConverter.convert2GoodsInfo(malGoods)));
        this.getPageCache().put(CACHE_PRODUCTID, malGoods.getProductId());
        this.getPageCache().put(CACHE_SOURCE, malGoods.getProductSource());
        this.getPageCache().put(CACHE_PRODUCTNUMBER, malGoods.getProductNumber());


        //切换页面清理掉标签记录，用于上一次查看进入评论标签页后，新的商品默认进入的还是评论页面的问题
        this.getPageCache().remove(TAB_SELECT);


        //以下客户端异步调用做查询展现解析
        sendAction("loadGoodsOtherInfo");
        // Each name queued here is dispatched by clientCallBack to the loader of the same name, in
        // the order queued.
        sendAction("loadLadderPrice");
        sendAction("loadGoodsDetail");
        sendAction("loadGoodsComment");
        sendAction("loadRecommendedGoods");
        sendAction("recordBrowsingHistory");
        sendAction("loadPurchasePackageDetail");
    }

    /**
     * Copies images, video, name, prices, minimum order quantity, tax rate, stock and tips from
     * the goods into the header controls and fields.
     */
    private void fillMainField(MalGoods malGoods) {
        setImages(malGoods);
        //设置视频
        setVideo(malGoods);
        // The product number is kept under "pk" in the page cache as well as in the product_pk
        // field.
        this.getView().getPageCache().put("pk", malGoods.getProductNumber());
        this.getView().getModel().setValue(DETAIL_PRODUCT_PK, malGoods.getProductNumber());
        Label name = ((Label) this.getView().getControl(DETAIL_NAME));
        if (null != name) {
            name.setText(malGoods.getProductName() + "\t" + malGoods.getProductModel());
        }
        // price and price_t both start with the tax price; pageControlsSettings hides price_t and
        // propertyChanged swaps the two when a ladder price applies.
        this.getView().getModel().setValue(DETAIL_PRICE, malGoods.getTaxPrice());
        //标签普通价
        this.getView().getModel().setValue(DETAIL_PRICE_T, malGoods.getTaxPrice());

        Label priceDown = (Label) this.getView().getControl(PRICEDOWN);
        if (null != priceDown) {
            // The label reads "降价" only when MainPageUtils reports a price drop for the product
            // id, otherwise it is cleared.
            priceDown.setText(MainPageUtils.isPriceDown(malGoods.getProductId()) ?
                    ResManager.loadKDString("降价", "MalNewProductDetailPlugin_14", "scm-mal-formplugin") : "");
        }

        this.getModel().setValue("shopprice", malGoods.getShopPrice());
        this.getView().setVisible(Boolean.TRUE, new String[]{DETAIL_PRICE});
        // A missing minimum order quantity is stored as zero, which minOrderQtyCheck then compares
        // against the quantity.
        this.getModel().setValue(MINORDERQTY, malGoods.getMinOrderQty() == null ? BigDecimal.ZERO : malGoods.getMinOrderQty());
        this.getModel().setValue(TAXRATE, malGoods.getTaxRate());
        this.getModel().setValue("sales_desc", malGoods.getSalesDesc());


        // Self-source goods use stockDesc as a number for fillSelfStock; other sources show it as
        // plain text and hide the self-stock controls.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            fillSelfStock(malGoods.getStockDesc());
        } else {
            Label stock = (Label)this.getView().getControl(STOCK);
            stock.setText(malGoods.getStockDesc());
            this.getView().setVisible(Boolean.FALSE, new String[]{DETAIL_AVAILABLEQTY,"noinventorycontainer","noinventorytext"});
        }

        Html promisetips = getView().getControl(PROMISETIPS);
        if (null != promisetips) {
            String promiseTips = malGoods.getPromiseTips() == null ? "" : malGoods.getPromiseTips();
            // The tips content is placed before the promise tips, and a null promise tip adds
            // nothing.
            promisetips.setConent("<div>" + malGoods.getTipsContent() + promiseTips + "</div>");
        }

        Label noReasonToReturnCnlt = getView().getControl(NOREASONTORETURN_TEXT);
        if (null != noReasonToReturnCnlt) {
            noReasonToReturnCnlt.setText(malGoods.getNoReasonToReturnText());
            // With no no-reason-return text, the icon next to it is hidden as well.
            if (StringUtils.isBlank(malGoods.getNoReasonToReturnText())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"vectorap3"});
            }
        }

        // 最小订货量为空或为0，则默认数量填写为1
        this.getView().getModel().setValue(DETAIL_UNIT, malGoods.getProductUnitID());
        // For example a minimum of 5 starts the quantity at 5, while a minimum of 0 or none starts
        // it at 1.
        this.getModel().setValue(ADDQTY,(malGoods.getMinOrderQty() == null || malGoods.getMinOrderQty().compareTo(BigDecimal.ZERO) == 0)? BigDecimal.ONE: malGoods.getMinOrderQty());

    }

    /**
     * Shows the first video attachment of a self-platform product either before or after the
     * images; goods from any other platform get no video controls.
     */
    private void setVideo(MalGoods malGoods) {
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            Object autoplay = this.getModel().getValue("autoplay");
            // 取附件，当前只支持一个视频
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmm_prodmanage", Long.parseLong(malGoods.getProductId()), "videoattachment");
            // Only the first attachment is used; its url is cached under "videosrc" for the toggle
            // buttons handled in click.
            if (attachments.size() > 0) {
                // When the location is true the image stays in front and the before button is
                // hidden; otherwise the video is shown first and starts through the client action
                // below.
                if(malGoods.getGoodsInfo().getVideoLocation()){
                    // 展示在图片前
                    this.getView().setVisible(Boolean.FALSE, new String[]{"beforevideobtn"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{DETAIL_IMAGEAP});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"videoap"});
                }else{
                    // 展示在图片后
                    this.getView().setVisible(Boolean.FALSE, new String[]{"aftervideobtn"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"videoap"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP});
                    //有视频时，设置主播放视频
                    Video videoCtl = (Video) this.getView().getControl("videoap");
                    // Besides the source, the "u" action below passes the autoplay flag read from
                    // the model, so autoplay follows that field.
                    videoCtl.setSrc(String.valueOf(attachments.get(0).get("url")));
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("autoPlay", Boolean.parseBoolean(String.valueOf(autoplay)));
                    dataMap.put("k", "videoap");
                    IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("u", dataMap);
                }
                // click reads this entry when a before/after button is pressed; without it the
                // toggle buttons do nothing.
                getPageCache().put("videosrc", String.valueOf(attachments.get(0).get("url")));
            }else{
                // 没有视频不显示
                this.getView().setVisible(Boolean.FALSE, new String[]{"beforevideobtn","aftervideobtn","videoap"});
            }
        }else{
            // 京东商品暂不处理
            this.getView().setVisible(Boolean.FALSE, new String[]{"beforevideobtn","aftervideobtn","videoap"});
        }
    }


    /**
     * 加载阶梯信息
     *
     * @param malGoods
     */
    private void loadLadderPrice(MalGoods malGoods) {
        // ladprice starts at the goods tax price; propertyChanged updates it when the quantity
        // changes.
        this.getView().getModel().setValue(LADPRICE, malGoods.getTaxPrice());
        //阶梯价
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // The range table is built only when the latestladderprice system parameter is true and
        // getIsExistLadprice finds a full set of ladder rows, using the quantity currently in the
        // field.
        if (Boolean.parseBoolean(param) && getIsExistLadprice()) {
            setLadderPriceRangeContent(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY)));
        }
    }

    /**
     * 加载商品其他信息
     *
     * @param malGoods
     */
    private void loadGoodsOtherInfo(MalGoods malGoods) {

        // Fills the code, material, category, supplier, protocol, phone and lead-time fields, then
        // hands the barcode and same-kind panel to fillBarcode.
        this.getModel().setValue(NUMBER, malGoods.getNumber());
        this.getModel().setValue("materialnumber", malGoods.getMaterialId());
        this.getModel().setValue("materialname", malGoods.getMaterialId());
        this.getModel().setValue("categoryname", malGoods.getCategoryName());
        this.getModel().setValue("centralpurtype_field",malGoods.getCentralpurtype());

        Label supplier = (Label) this.getView().getControl(DETAIL_SUPPLIER);
        supplier.setText(malGoods.getSupplierName());
        Label centralpurtype = (Label) this.getView().getControl(CENTRALPURTYPE);
        // The label reads the signed-goods text only when the value is "1"; any other non-null
        // value clears it, and a null value leaves it untouched.
        if (null != centralpurtype && null != malGoods.getCentralpurtype()) {
            centralpurtype.setText("1".equals(malGoods.getCentralpurtype()) ? ResManager.loadKDString("签约商品", "MalNewProductDetailPlugin_13", "scm-mal-formplugin") : "");
        }

        this.getModel().setValue("protocolbillno", malGoods.getProtocolBillno());
        this.getModel().setValue("supplierphone", malGoods.getSupplierPhone());
        this.getModel().setValue(LEADTIME, malGoods.getLeadtime());

        // fillBarcode also builds the same-kind comparison rows, so this section carries that
        // panel too.
        fillBarcode(malGoods);
    }

    /**
     *  加载已配置的采购包详情
     * @param malGoods
     */
    private void loadPurchasePackageDetail(MalGoods malGoods) {
        // Looks up the purchase packages that list this goods as primary, shows up to six of them
        // as tab pages and opens the newest one.
        long goodid = malGoods.getId();
        QFilter fiter = new QFilter("entryentity.goods.id", QCP.equals, goodid);
        QFilter isprimaryFiter = new QFilter("entryentity.isprimary", QCP.equals, '1');
        // The base-data filter uses the organization of the request context, not the header
        // organization chosen on the page.
        QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("pmm_packageselection", RequestContext.get().getOrgId());
        //只取启用并审核的,组织必须一致
        fiter.and(new QFilter("enable", QCP.equals, "1"));
        fiter.and(new QFilter("status", QCP.equals, "C"));
        fiter.and(new QFilter("type", QCP.equals, "3"));


        // Sorting by createtime descending puts the newest package on the first tab page.
        DynamicObjectCollection col = QueryServiceHelper
                .query("pmm_packageselection", "id,name", new QFilter[]{orgfilter, fiter, isprimaryFiter}, "createtime desc");
        int colSize = col.size();
        //没有数据不显示标签
        if (colSize == 0) {
            getView().setVisible(false, new String[]{"flex_pacage"});
            return;
        } else {
            getView().setVisible(true, new String[]{"flex_pacage"});
        }

        // The loop covers tab pages 1 to 6, so packages past the sixth are never shown.
        int  size = 7;
        for (int i = 1; i < size; i++) {
            TabPage tab = getControl("tab_pakage_page" + i);
            //i正好可以取到元素与同期对应的索引中的位置
            if (colSize >= i) {
                getView().setVisible(true, new String[]{"tab_pakage_page" + i});
                DynamicObject pakageInfo = (DynamicObject) col.get(i - 1);
                LocaleString name = new LocaleString(pakageInfo.getString("name"));
                tab.setText(name);
                // tabSelected reads this entry to find which package to open when the user
                // switches to that tab page.
                getView().getPageCache().put("tab_pakage_page" + i, pakageInfo.get("id").toString());
            } else {
                //多余标签都隐藏
                getView().setVisible(false, new String[]{"tab_pakage_page" + i});
            }
        }

        //加载首个采购包内容
        if (col.size() > 0) {
            // Opened in the first tab page straight away so the panel is not empty before any tab
            // is clicked.
            showPurchasePackageDetail(((DynamicObject) col.get(0)).getLong("id"), "tab_pakage_page1");
        }
    }

    /**
     *展示详情内容
     */
    private void showPurchasePackageDetail(Long pakageId, String tabneme) {
        // Opens the mal_package form inside the given tab page with the package id, the current
        // address and the header organization.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_package");
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pacageid", pakageId);
        paramMap.put("addressid", String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)));
        paramMap.put("orgid", getOrgId());
        // 设置在标签页容器中打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The tab page key is the container the package form opens in, so each package tab shows
        // its own content.
        showParameter.getOpenStyle().setTargetKey(tabneme);
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabpurchasepackagedetail"));
        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 加载商品详情信息
     *
     * @param malGoods
     */
    private void loadGoodsDetail(MalGoods malGoods) {

        // Writes the detail, specification, packing list and guarantee HTML from the goods into
        // their controls and into the model.
        Html detailInHtml = ((Html) this.getView().getControl(HTML_DETAIL));
        if (null != detailInHtml) {
            detailInHtml.setConent(malGoods.getProductDetail());
        }
        Html htmlParam = ((Html) this.getView().getControl(HTML_PARAM));
        if (null != htmlParam) {
            htmlParam.setConent(malGoods.getSpecification());
        }

        String packinglist = malGoods.getPackinglist() == null ? "" : malGoods.getPackinglist();
        // For self-source goods every "<" becomes "&#60", so text entered for the goods shows its
        // angle brackets instead of being read as markup; other sources keep their HTML.
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malGoods.getProductSource())) {
            packinglist = packinglist.replaceAll("<", "&#60");
        }
        Html ware = ((Html) this.getView().getControl(HTML_WARE));
        if (null != ware) {
            ware.setConent(packinglist);
        }
        this.getView().getModel().setValue("packinglist", packinglist);

        String guarantee = malGoods.getGuarantee() == null ? "" : malGoods.getGuarantee();
        // The guarantee gets the same escaping rule as the packing list, and a null guarantee
        // becomes empty text.
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malGoods.getProductSource())) {
            guarantee = guarantee.replaceAll("<", "&#60");
        }
        Html aftersale = ((Html) this.getView().getControl(HTML_AFTERSALE));
        if(null != aftersale) {
            aftersale.setConent(guarantee);
        }
        this.getView().getModel().setValue("guarantee", guarantee);
    }


    /**
     * Called through the client callback, and called directly by doRefresh, so the attribute rows
     * are rebuilt after each SKU switch.
     */
    private void loadSimilarGoods(MalGoods malGoods) {
        fillSimilarGoods(malGoods.getMalSimilarGoodsList());
    }

    /**
     * Only the total of the search is used, to put the comment count into the comment tab title.
     */
    private void loadGoodsComment() {
        MalCommentEsSearchResult result = doCommentSearch(getDefaultCommentEsFilterFields());
        setCommentNum(result);
    }
    /**
     * 加载商品推荐
     */
    private void loadRecommendedGoods() {
        // Shares the path with tabSelected, so the recommendation child form opens both on load
        // and each time its tab is chosen.
        jumpRecommendedGoods();
    }

    /**
     * 记录浏览历史
     */
    private void recordBrowsingHistory(MalGoods malGoods) {
        // Adds the loaded goods to the browsing history through the domain service.
        MalProBrowsingHistoryService malProBrowsingHistoryService = DomainServiceFactory.serviceOf(MalProBrowsingHistoryService.class);
        malProBrowsingHistoryService.addProductToBrowsingHistory(malGoods);
    }

    /**
     * Asks the client to call clientCallBack back with the given name, so each section loads in
     * its own round trip after the page is shown.
     */
    private void sendAction(String name) {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("name", name);
        // A duration of 0 with async true asks for the callback straight away without blocking the
        // client.
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * Dispatches each queued section load by name; names not listed fall through and do nothing.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Events with no name are ignored before any goods is loaded.
        if (!Objects.nonNull(e) || StringUtils.isEmpty(e.getName())) {
            return;
        }

        // After the first load this returns the cached goods, so the sections share one MalGoods.
        MalGoods malGoods = getMalGoods();
        switch (e.getName()){
            case "loadGoodsOtherInfo":
                loadGoodsOtherInfo(malGoods);
                break;
            case "loadLadderPrice":
                loadLadderPrice(malGoods);
                break;
            case "loadGoodsDetail":
                loadGoodsDetail(malGoods);
                break;
            case "loadSimilarGoods":
                loadSimilarGoods(malGoods);
                break;
            case "loadGoodsComment":
                loadGoodsComment();
                break;
            case "loadRecommendedGoods":
                loadRecommendedGoods();
                break;
            case "recordBrowsingHistory":
                recordBrowsingHistory(malGoods);
                break;
            case "loadPurchasePackageDetail":
                loadPurchasePackageDetail(malGoods);
                break;
            default:
                break;
        }


    }

    /**
     * Puts the comment count into the comment tab title for the current language only, for example
     * "商品评价（1000+）" when there are 1500 comments.
     */
    private void setCommentNum(MalCommentEsSearchResult result) {
        // The long total is cast to int before it is turned into text.
        int num =  (int) result.getTotals();

        String numString = getQtyText(num);
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        String title = ResManager.loadKDString("商品评价（{0}）","MalNewProductDetailPlugin_17", "scm-mal-formplugin",new Object[]{numString});
        map.put("text", map1);
        // The map key is the name of the current request language, so the title text changes only
        // for that language.
        map1.put(RequestContext.get().getLang().name(), title);
        this.getView().updateControlMetadata(TAB_COMMENT, map);
    }

    /**
     * Turns a count into its display text: 999 and 1000 stay as they are, while 1001 or more
     * become "1000+".
     */
    private String getQtyText(int qty) {
        String numString = String.valueOf(qty);
        if(qty > 1000) {
            numString = "1000+";
        }
        return numString;
    }

    /**
     * Builds one grouped filter, goods id equal to the current goods and billstatus "C", used to
     * count the comments.
     */
    private List<EsFilterField> getDefaultCommentEsFilterFields() {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        EsFilterField esFilterField = new EsFilterField("goodsid", "=", new Object[]{getGoodsId()});
        esFilterField.and(new EsFilterField("billstatus","=", new Object[]{"C"}));
        esFilterFields.add(esFilterField);
        return esFilterFields;
    }

    /**
     * Returns the goods cached for this page id and goods id, or builds it from the current
     * quantity, product number, source, address and header organization and caches it.
     */
    private MalGoods getMalGoods() {
        Long goodsId = getGoodsId();
        // The cache key uses getGoodsId, so callers that change the cached goods id must remove
        // the entry under the old id first, as toSimilarPage and the add_compare operation do.
        MalGoods malGoods = MalGoods.getFromCache(this.getView().getPageId(), goodsId);
        if (malGoods != null) {
            return malGoods;
        }
        BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY));
        String sku = this.getPageCache().get(CACHE_PRODUCTNUMBER);
        String source = this.getPageCache().get(CACHE_SOURCE);
        // A blank source is treated as the self source, the same default getNoDeatialMalGoods
        // uses.
        if (StringUtils.isBlank(source)) {
            source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        }
        // The current ADDQTY is part of the build parameters; this is why propertyChanged drops
        // the cache for self-platform goods after the quantity changes.
        malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, sku, source, qty, String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)),getOrgId()), true, true);
        MalGoods.cache(this.getView().getPageId(), goodsId, malGoods);
        return malGoods;
    }

    /**
     * Builds an uncached goods from the show parameters, passing false for both flags where
     * getMalGoods passes true; it is only used for the price-monitor check in beforeDoOperation.
     */
    private MalGoods getNoDeatialMalGoods() {
        Long goodsId = getGoodsId();
        BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // Source and product number come from the original show parameters, not the page cache, so
        // after a switch to a similar SKU they still describe the first goods opened.
        String source = Parser.toString(customParams.get(PARAM_PRODUCTSOURCE));
        if (StringUtils.isBlank(source)) {
            source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        }
        String sku = (String) customParams.get(JUMP_PRODUCTJDSKU);
        return MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, sku, source, qty, String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)),getOrgId()), false, false);
    }

    /**
     * Resolves the goods id from the cached id first, then by product number and source, and
     * returns 0 when neither is present.
     */
    private Long getGoodsId() {
        String cacheMalgoodsId = this.getPageCache().get(CACHE_MALGOODS_ID);
        if (StringUtils.isNotBlank(cacheMalgoodsId)) {
            return Long.valueOf(cacheMalgoodsId);
        }
        // Reached when the page was opened with only a product number, or after toSimilarPage
        // stored a number for a goods from another source.
        String sku = this.getPageCache().get(CACHE_PRODUCTNUMBER);
        String source = this.getPageCache().get(CACHE_SOURCE);
        if (StringUtils.isNotBlank(sku)) {
            return getGoodsIdByNumber(source, sku);
        }
        // Zero is passed on as a goods id, for example into the cache key and the comment filter.
        return 0L;
    }

    /**
     * Finds the pbd_mallgoods id for a product number and source and caches it, so later
     * getGoodsId calls skip the query.
     */
    private Long getGoodsIdByNumber(String source, String number) {
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        qFilter.and(new QFilter("source", QCP.equals, source));
        DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", "id", qFilter.toArray());
        if (ecGoods != null) {
            // Stored as a string, the same way afterCreateNewData stores it, because getGoodsId
            // parses it with Long.valueOf.
            getPageCache().put(CACHE_MALGOODS_ID, ecGoods.getString("id"));
            return ecGoods.getLong("id");
        }
        return 0L;
    }

    /**
     * Releases the goods cached for this page when the page is closed.
     */
    @Override
    public void pageRelease(EventObject e) {
        MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
    }

    /**
     * Recreates the attribute-value labels built in fillSimilarGoods: they are not in the form
     * metadata, so for any requested key in the cached list a plain Label bound to this plugin's
     * click listener is returned.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String attrValueLabelKeys = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);
        if (StringUtils.isNotEmpty(attrValueLabelKeys)) {
            // String.split drops the trailing empty piece left by the final separator, so only
            // real keys are compared.
            for (String attrValueLabelKey : attrValueLabelKeys.split(DOT)) {
                if (StringUtils.equals(attrValueLabelKey, e.getKey())) {
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    // With this listener, clicks on the generated labels reach click, which
                    // decodes the key into a dimension and a sale value.
                    label.addClickListener(this);
                    e.setControl(label);
                    return;
                }
            }
        }
    }

    /**
     * Builds one row per similar-goods dimension inside the similar container; a null list leaves
     * the container as it is.
     */
    private void fillSimilarGoods(List<MalSimilarGoods> malSimilarGoodsList) {
        if (Objects.isNull(malSimilarGoodsList)) {
            return;
        }
        Container container = getControl(SIMILAR_CONTAINER);
        List<Map<String, Object>> controls = new ArrayList<>(malSimilarGoodsList.size());
        //保存相似商品维度的属性值的汉化缺失问题
        Map<String, String> keyConvertMap = keyConvert(malSimilarGoodsList);

        List<String> attrFlexKeys = new ArrayList<>(malSimilarGoodsList.size());

        // Keys from earlier builds are kept and new ones appended, so onGetControl can still
        // answer for every key that has been drawn.
        String attrValueLabelKeysInCache = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);

        // A missing cache entry starts the list empty rather than with the text "null".
        StringBuilder attrValueLabelKeys = new StringBuilder(attrValueLabelKeysInCache==null?"":attrValueLabelKeysInCache);
        for (MalSimilarGoods skuGoodsInfo : malSimilarGoodsList) {
            FlexPanelAp attrFlex = createAttrFlex(skuGoodsInfo, keyConvertMap, attrValueLabelKeys);
            attrFlexKeys.add(attrFlex.getKey());
            controls.add(attrFlex.createControl());
        }

        this.getView().getPageCache().put(ATTR_VALUE_LABEL_KEYS, attrValueLabelKeys.toString());
        // Controls with the same keys are deleted first, so a rebuild replaces the rows instead of
        // adding a second copy.
        container.deleteControls(attrFlexKeys.toArray(new String[0]));
        container.addControls(controls);
        this.getView().updateView(SIMILAR_CONTAINER);
    }

    /**
     * Creates the row for one dimension, keyed "attr_flex-<dim>", holding the sale-name label and
     * the flex of value labels.
     */
    private FlexPanelAp createAttrFlex(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(ATTR_FLEX + '-' + malSimilarGoods.getDim());
        res.setKey(ATTR_FLEX + '-' + malSimilarGoods.getDim());
        res.setGrow(0);
        res.setShrink(0);
        res.setJustifyContent("flex-start");
        res.setWidth(new LocaleString("100%"));
        res.setWrap(false);

        LabelAp saleNameLabel = createSaleNameLabel(malSimilarGoods);

        // Returns the cached goods, so building several rows reloads nothing; it supplies the
        // platform and the similar-SKU lookup used in the value labels.
        MalGoods malGoods = getMalGoods();
        Set<Long> saleGoodsIds = getSalesGoods(malSimilarGoods, malGoods);
        FlexPanelAp attrvalueFlex = createAttrValueFlex(malSimilarGoods, keyConvertMap, attrValueLabelKeys, saleGoodsIds, malGoods);

        res.getItems().add(saleNameLabel);
        res.getItems().add(attrvalueFlex);
        return res;
    }


    /**
     * Wraps the value labels of one dimension, keyed "attrvalue_flex-<dim>", with a 10px left
     * margin.
     */
    private FlexPanelAp createAttrValueFlex(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys, Set<Long> salesGoods, MalGoods malGoods) {
        FlexPanelAp res = new FlexPanelAp();
        res.setKey(ATTRVALUE_FLEX + '-' + malSimilarGoods.getDim());
        res.setId(ATTRVALUE_FLEX + '-' + malSimilarGoods.getDim());
        res.setAlignContent("center");
        res.setAlignItems("center");
        res.setIndex(1);

        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        style.setMargin(margin);
        res.setStyle(style);

        List<LabelAp> attrValueLables = createAttrValueLabels(malSimilarGoods, keyConvertMap, attrValueLabelKeys, salesGoods, malGoods);
        for (LabelAp attrValueLabel : attrValueLables) {
            res.getItems().add(attrValueLabel);
        }
        return res;
    }

    /**
     * Creates one clickable label per sale value; the selected value gets the theme border, and
     * values with no similar SKU or no saleable SKU are locked and greyed out.
     */
    private List<LabelAp> createAttrValueLabels(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys, Set<Long> saleGoodsIds, MalGoods malGoods) {
        List<LabelAp> res = new ArrayList<>(keyConvertMap.size());
        for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
            LabelAp attrValueLabel = new LabelAp();
            // The key has the form "attrvalue-<dim>-attr_<n>"; click splits it on "-" and reads
            // the last two parts, so the dimension and the converted key must stay at the end.
            attrValueLabel.setKey("attrvalue-" + malSimilarGoods.getDim() + SPLIT + keyConvertMap.get(malSaleAttr.getSaleValue()));
            attrValueLabel.setId(attrValueLabel.getKey());

            // A key already in the list is not appended again when a row is rebuilt.
            if (attrValueLabelKeys.indexOf(attrValueLabel.getKey()) < 0) {
                attrValueLabelKeys.append(attrValueLabel.getKey()).append(DOT);
            }

            attrValueLabel.setClickable(true);
            attrValueLabel.setLabelStyle("1");
            attrValueLabel.setRadius("2px");
            attrValueLabel.setHeight(new LocaleString("32px"));
            attrValueLabel.setTextAlign("center");
            attrValueLabel.setName(new LocaleString(malSaleAttr.getSaleValue()));

            Style style = new Style();
            Border border = new Border();
            // The selected value needs no availability check because it is the goods being shown.
            if (malSaleAttr.isSelected()) {
                border.setRight("1px_solid_themeColor");
                border.setLeft("1px_solid_themeColor");
                border.setBottom("1px_solid_themeColor");
                border.setTop("1px_solid_themeColor");
                attrValueLabel.setForeColor("themeColor");
            } else {
                border.setRight("1px_solid_rgba(187,187,187,1)");
                border.setLeft("1px_solid_rgba(187,187,187,1)");
                border.setBottom("1px_solid_rgba(187,187,187,1)");
                border.setTop("1px_solid_rgba(187,187,187,1)");
                attrValueLabel.setForeColor("#666666");

                // 按钮在售条件：
                // 1. 自营商品以ProdPool数据判断可售性
                // 2. 非自营商品默认可售
                boolean goodsSoldOut = false;
                // For self-platform goods the flag becomes true as soon as any SKU of the value is
                // in the saleable set from getSalesGoods; for other platforms it is always true.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                    for (Object skuId : malSaleAttr.getSkuIds()) {
                        if (saleGoodsIds.contains(skuId)) {
                            goodsSoldOut = true;
                            break;
                        }
                    }
                }
                else {
                    goodsSoldOut = true;
                }

                //设置是否允许相似按钮点击，1. 未选中按钮，2. SkuId无值，3. 商品售缺
                String similarSku = malGoods.getSimilarSku(malSimilarGoods.getDim(), malSaleAttr.getSaleValue());
                // The label is locked either when getSimilarSku finds no SKU for this dimension
                // and value, or when no SKU of the value is saleable.
                if (StringUtils.isBlank(similarSku) || !goodsSoldOut) {
                    // Locking in the new, edit and view states makes the label unclickable in
                    // every state, and the colors below grey it out.
                    attrValueLabel.setLock("new,edit,view");
                    attrValueLabel.setForeColor("#d9d9d9");
                    border.setRight("1px_solid_#d9d9d9");
                    border.setLeft("1px_solid_#d9d9d9");
                    border.setBottom("1px_solid_#d9d9d9");
                    border.setTop("1px_solid_#d9d9d9");
                }
            }
            style.setBorder(border);

            Padding padding = new Padding();
            padding.setTop("6px");
            padding.setLeft("20px");
            padding.setBottom("6px");
            padding.setRight("20px");
            style.setPadding(padding);

            Margin margin = new Margin();
            margin.setTop("10px");
            margin.setLeft("10px");
            style.setMargin(margin);
            attrValueLabel.setStyle(style);

            res.add(attrValueLabel);
        }
        return res;
    }

    /**
    * @Description 获取商品可售性
    * @param malSimilarGoods 相似sku列表
    * @param malGoods 商品
    * @return java.util.Set<java.lang.Long> 可售商品集合
    **/
    private Set<Long> getSalesGoods(MalSimilarGoods malSimilarGoods, MalGoods malGoods) {
        // Returns the ids of the listed SKUs that pmm_prodpool marks as saleable for the header
        // organization; for any other platform the set stays empty.
        Set<Long> saleGoodsIds = new HashSet<>();
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            List<Long> goodsIds = new ArrayList<>();
            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                for (Object skuId : malSaleAttr.getSkuIds()) {
                    // Each SKU id is cast to Long here, so self-platform dimensions must carry
                    // Long ids.
                    goodsIds.add((Long)skuId);
                }
            }
            Long header_org_id = (Long) this.getModel().getValue("header_org_id");
            QFilter qFilter = new QFilter("goods", "in", goodsIds);
            // The org id of the pool entry rows is read along with the pool, so one goods can
            // yield a row for each organization.
            DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods,mallstatus,salestatus,entryentity.orgname.id", qFilter.toArray());
            for (DynamicObject prodPool : prodPools) {
                // A row counts when its mall status equals the SOLD enum value and either
                // salestatus is "A", or salestatus is "C" and the row's organization is the header
                // organization.
                if (MallStatusEnum.SOLD.getVal().equals(prodPool.get("mallstatus"))
                        && ("A".equals(prodPool.getString("salestatus"))
                        || "C".equals(prodPool.getString("salestatus")) && header_org_id.equals(prodPool.getLong(("entryentity.orgname.id"))))) {
                    saleGoodsIds.add(prodPool.getLong("goods"));
                }
            }
        }
        return saleGoodsIds;
    }

    /**
     * Gives every sale value a short key "attr_<n>", counting from 1 across all dimensions, and
     * caches the reverse mapping so click can get the value back.
     */
    private Map<String, String> keyConvert(List<MalSimilarGoods> malSimilarGoodsList) {
        Map<String, String> res = new HashMap<>(16);
        Map<String, String> reverseMap = new HashMap<>(16);
        int keyUsed = 1;
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                // For example two dimensions with 2 and 3 values receive attr_1 to attr_5; a sale
                // value that repeats keeps the later number in res.
                res.put(malSaleAttr.getSaleValue(), "attr_" + keyUsed);
                reverseMap.put("attr_" + keyUsed, malSaleAttr.getSaleValue());
                keyUsed ++;
            }
        }
        // Each reverse entry goes into the page cache under its own "attr_<n>" key, which
        // keyReverse reads back.
        this.getPageCache().put(reverseMap);
        return res;
    }

    /**
     * Returns the sale value cached for a key made by keyConvert, or null when the key is unknown.
     */
    private String keyReverse(String input) {
        return this.getPageCache().get(input);
    }

    /**
     * The dimension name label is 72px wide and wraps, keyed "salename_label-<dim>".
     */
    private LabelAp createSaleNameLabel(MalSimilarGoods malSimilarGoods) {
        LabelAp res = new LabelAp();
        res.setLabelStyle("1");
        res.setId(SALENAME_LABEL + '-' + malSimilarGoods.getDim());
        res.setKey(SALENAME_LABEL + '-' + malSimilarGoods.getDim());
        res.setAlignSelf("center");
        res.setForeColor("#666666");
        res.setAutoTextWrap(true);
        res.setWidth(new LocaleString("72px"));
        res.setName(new LocaleString(malSimilarGoods.getSaleName()));

        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setTop("10px");
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * Opens the child form of the selected tab; the comment form is only opened again after
     * another tab was chosen in between.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
         // The recommendation form is rebuilt each time its tab is chosen.
         if(RECOMMENDTAB.equals(tabSelectEvent.getTabKey())){
             jumpRecommendedGoods();
         }
        if (TAB_COMMENT.equals(tabSelectEvent.getTabKey())) {
            // TAB_SELECT marks that the comment form is already shown, so choosing the comment tab
            // twice in a row opens it once.
            if (!TAB_COMMENT.equals(this.getPageCache().get(TAB_SELECT))) {
                commentView();
                this.getPageCache().put(TAB_SELECT, TAB_COMMENT);
            }
        }
        else{
            // Any other tab clears the mark, so coming back to the comment tab opens the comment
            // form again.
            this.getPageCache().remove(TAB_SELECT);
        }
         
        if(TAB_SAMECLASS.equals(tabSelectEvent.getTabKey())){
            sameClassGoodsView();
        }
        else{
            if(TAB_SAMEKINDGOODS.equals(tabSelectEvent.getTabKey())){
                sameKindGoodsView();
            }
        }
        // Package tab keys are "tab_pakage_page<n>"; loadPurchasePackageDetail cached each key's
        // package id, which Long.parseLong reads here.
        if (tabSelectEvent.getTabKey().contains("tab_pakage_page")) {
            Long pakageId = Long.parseLong(this.getPageCache().get(tabSelectEvent.getTabKey()));
            showPurchasePackageDetail(pakageId, tabSelectEvent.getTabKey());
        }
        
    }

    /**
     * 展示同款商品
     */
    private void showSameGoods() {
        // Opens the mal_samegoods form in the same-kind container with the lowest and highest
        // prices of the goods matched by the same-goods rule, or shows the empty panel when fewer
        // than two match.
        MalGoods malGoods = getMalGoods();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "MalPriceMonitorDetailPlugin_10", "scm-mal-formplugin")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object goodsId = malGoods.getId();
        Object source = this.getPageCache().get(CACHE_SOURCE);
        Object purchase_org = getOrgId();

        // The same-goods rule comes from the pmm service for this goods id and the cached source;
        // a rule with no filter fields ends the method.
        GoodsSameRule goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                "getSameGoodsRuleEsFilterByGoodsId", new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
        if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
            return;
        }

        // The result is sorted by rising price, so its first row holds the lowest price.
        List<Map<String, Object>> resultData = getMinSameGoodsData(goodsSameRule, goodsId, source);
        //查询最多显示3条图，在最低与最高价之间各显示一个点（只有类别挂配置，才会有过来获取更多）
        if (null == resultData || resultData.size() <= 1) {
            getView().setVisible(Boolean.FALSE, new String[]{"content"});
            getView().setVisible(Boolean.FALSE, new String[]{"descflex", "alldescflex"});
            getView().setVisible(Boolean.TRUE, new String[]{"empathflex"});
            this.getView().hideLoading();
        } else {
            List<Map<String, Object>> maxResultData = getMaxSameGoodsData(goodsSameRule, goodsId, source);

            BigDecimal lowPrice = BigDecimal.ZERO;
            // A missing price counts as zero.
            if (null != resultData.get(0).get("price")) {
                lowPrice = new BigDecimal(String.valueOf(resultData.get(0).get("price")));
            }
            BigDecimal hightPrice = BigDecimal.ZERO;
            if (null != maxResultData.get(0).get("price")) {
                hightPrice = new BigDecimal(String.valueOf(maxResultData.get(0).get("price")));
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_samegoods");
            //搜索参数
            Map<String, Object> searchParamMap = new HashMap<String, Object>();
            MalSearchParam malSearchParam = new MalSearchParam();
            malSearchParam.setSort(goodsSameRule.getSort());
            malSearchParam.setCustomEsFilterFields(goodsSameRule.getEsFilterFields());
            malSearchParam.setPageSize(3);
            searchParamMap.put("param_search", SerializationUtils.toJsonString(malSearchParam));
            searchParamMap.put("firstgoodsid", goodsId);
            searchParamMap.put("sourceForm", customParams.get("sourceForm"));
            searchParamMap.put("purchase_org", purchase_org.toString());
            // For example a low of 80 and a high of 120 pass both bounds; when they are equal no
            // price range is passed.
            if(lowPrice.compareTo(hightPrice) != 0) {
                searchParamMap.put("maxprice", String.valueOf(hightPrice));
                searchParamMap.put("minprice", String.valueOf(lowPrice));
            }
            // 设置在容器中打开
            showParameter.getOpenStyle().setTargetKey("samekindgoods_container");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "samegoods"));
            showParameter.setCustomParams(searchParamMap);
            this.getView().showForm(showParameter);
        }
    }

    private List<Map<String, Object>> getMinSameGoodsData(GoodsSameRule goodsSameRule, Object goodsId, Object source) {
        if (null == goodsSameRule) {
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                    "getSameGoodsRuleEsFilterByGoodsId", new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                return null;
            }
            return null;
        }
        // Asks for the first ten goods that match the rule's filter fields, sorted by rising price
        // ("price_true").
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_true");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());

        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);
        return search.getResultData();
    }

    private List<Map<String, Object>> getMaxSameGoodsData(GoodsSameRule goodsSameRule, Object goodsId, Object source) {
        if (null == goodsSameRule) {
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                    "getSameGoodsRuleEsFilterByGoodsId", new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                return null;
            }
            return null;
        }
        // The same search sorted by falling price ("price_false"), so the first row holds the
        // highest price.
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_false");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());

        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);
        return search.getResultData();
    }

    /**
     * Opens mal_samegoodsdetail in the same-kind container with the serialized same-kind goods,
     * address, organization, main goods id, platform, price and origin.
     */
    private void sameKindGoodsView() {
        MalGoods malGoods = getMalGoods();
        List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
        // With no same-kind goods the panel is hidden and nothing is opened.
        if (malSameKindGoods == null || malSameKindGoods.size()==0) {
            getView().setVisible(false, new String[]{"flexpanelap152"});
            return;
        }
        getView().setVisible(false, new String[]{"emptycontainer"});
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_samegoodsdetail");
        Map<String, Object> searchParamMap = new HashMap<String, Object>();
        // The list travels as JSON in the show parameters, so the child form needs no second
        // lookup.
        searchParamMap.put("malSameKindGoods", SerializationUtils.toJsonString(malSameKindGoods));
        searchParamMap.put("addressid", String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)));
        searchParamMap.put("orgid", getOrgId());
        searchParamMap.put("goodsprice", malGoods.getTaxPrice());
        searchParamMap.put("maingoodsid", malGoods.getId());
        searchParamMap.put("mainsource", malGoods.getPlatform());
        searchParamMap.put("origin", this.getView().getFormShowParameter().getCustomParams().get(JUMP_ORIGIN));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("samekindgoods_container");
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabsameKindclassgoods"));
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Collects every SKU of the self similar-goods list and opens the same-class form in its tab,
     * filtered to those goods ids or product numbers.
     */
    private void sameClassGoodsView() {
        MalGoods malGoods = getMalGoods();
        List<MalSimilarGoods> malSimilarGoodsList = malGoods.getAllSelfSimilarGoodsList();
        Set<Long> goodsIds = new HashSet<Long>(1024);
        Set<String> goodsNumbers = new HashSet<String>(1024);
        for (MalSimilarGoods mal : malSimilarGoodsList) {
            List<MalSaleAttr> malSaleAttrs = mal.getMalSaleAttrs();
            for (MalSaleAttr attr : malSaleAttrs) {
                for (Object id : attr.getSkuIds()) {
                    // Long SKUs count as goods ids; any other type is taken as a product number
                    // and matched on the number field.
                    if (id instanceof Long) {
                        goodsIds.add(Long.parseLong(String.valueOf(id)));
                    } else {
                        goodsNumbers.add(String.valueOf(id));
                    }
                }
            }
        }
        List<EsFilterField> esFilterFields = new ArrayList<EsFilterField>(1024);
        EsFilterField esFilterField = new EsFilterField("goodsid", "in", goodsIds.toArray());
        // The two sets are joined with OR, so a goods matches by either its id or its number.
        esFilterField.or(new EsFilterField("number", "in", goodsNumbers.toArray()));
        esFilterFields.add(esFilterField);
        FormShowParameter showParameter = new FormShowParameter();
        // Pages opened with the pick-goods origin get the pick variant of the same-class form.
        if(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getFormShowParameter().getCustomParams().get(JUMP_ORIGIN))) {
            showParameter.setFormId("mal_sameclasspickgoods");
        }else {
            showParameter.setFormId("mal_sameclassgoods");
        }
        // The InContainer style set below replaces this NewWindow style before the form is shown.
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> searchParamMap = new HashMap<String, Object>();
        searchParamMap.put("esfilter", SerializationUtils.toJsonString(esFilterFields));
        searchParamMap.put("attrs", SerializationUtils.toJsonString(malSimilarGoodsList));
        searchParamMap.put("firstgoodsid", malGoods.getProductId());
        searchParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("sameclastab_container");
        // closedCallBack handles this id by returning the chosen goods id to the parent and
        // closing this page.
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabsameclassgoods"));
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 商品推荐弹出商品推荐标签页
     */
    private void jumpRecommendedGoods() {
        // Hides the recommendation panel and same-class tab for goods with no similar goods;
        // otherwise opens the recommendation form fed by a search built from a single rule for
        // this goods.
        MalGoods malGoods = getMalGoods();
        if( !malGoods.isSimilar()){
            getView().setVisible(Boolean.FALSE, new String[]{FLEX_RECOMMEND});
            getView().setVisible(Boolean.FALSE, new String[]{TAB_SAMECLASS});
        }else {
            //弹出商品推荐标签页
            FormShowParameter fsp = new FormShowParameter();
            fsp.setShowTitle(false);
            fsp.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalRecommendedGoodsKey());
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.setCloseCallBack(new CloseCallBack(this, "recommended"));
            fsp.getOpenStyle().setTargetKey("flexpanelap_recommend");

            // 创建推荐规则
            RecommendRule recommendRule = new RecommendRule();
            recommendRule.setMalGoods(malGoods);
            List<RecommendRule> recommendRuleList = new ArrayList<>();
            recommendRuleList.add(recommendRule);
            MalConverRuleService malConverRuleService = (MalConverRuleService) DomainServiceFactory
                    .serviceOf(MalConverRuleService.class);
            // The single rule holds only the current goods, and the service turns it into the
            // search parameters sent to the child form.
            SearchParam searchParam = malConverRuleService.converRuleToSearchParam(recommendRuleList);

            Map<String, Object> showParameterMap = new HashMap<>(1);
            showParameterMap.put("searchParam", SerializationUtils.toJsonString(searchParam));
            showParameterMap.put("source", "productDetail");
            fsp.setCustomParams(showParameterMap);
            this.getView().showForm(fsp);

            // The child page id is kept so hyperLinkClick, afterDoOperation and closedCallBack can
            // find the child view through SessionManager and run compare operations on it.
            this.getView().getPageCache().put("recommended_pageid", fsp.getPageId());
            this.getView().updateView("recommended_flex");
        }
    }

    private void commentView() {
        // Opens the full comment list in the comment tab container, telling it which goods and
        // which page it came from.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_goodsallcomment");
        fsp.setCustomParam("commentPageSource", "mal_newproductdetail");
        fsp.setCustomParam("goodsId", getGoodsId());
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("commenttab_container");
        this.getView().showForm(fsp);
    }

    private MalCommentEsSearchResult doCommentSearch(List<EsFilterField> esFilterFields) {
        // Runs the comment search for the given filters with page size 1 and newest first;
        // setCommentNum uses only the total.
        MalCommentEsSearchParam malCommentEsSearchParam = new MalCommentEsSearchParam();
        EsSearchParam esSearchParam = new EsSearchParam();
        esSearchParam.setPageNum(0);
        // One row is enough because the caller reads only the total count.
        esSearchParam.setPageSize(1);
        esSearchParam.setEsFilterFields(esFilterFields);
        EsSortField esSortField = new EsSortField("createtime", false);
        esSearchParam.setEsSortFields(new EsSortField[]{esSortField});
        malCommentEsSearchParam.setEsSearchParam(esSearchParam);

        MalCommentEsSearchService malCommentEsSearchService = new MalCommentEsSearchService();
        return malCommentEsSearchService.search(malCommentEsSearchParam);
    }

    @Override
    public void registerListener(EventObject e) {
        // Binds clicks of the buttons, thumbnails, cart panel and compare labels, and the
        // selection events of both tab containers and the compare grid.
        super.registerListener(e);
        // These controls are used without a null check, so the form must contain them; the
        // supplier, compare labels, tabs and grid below are optional.
        Button button = getView().getControl(ADD_CART_BTN);
        Button image1 = getView().getControl(DETAIL_IMAGEAP1);
        Button image2 = getView().getControl(DETAIL_IMAGEAP2);
        Button image3 = getView().getControl(DETAIL_IMAGEAP3);
        Button image4 = getView().getControl(DETAIL_IMAGEAP4);
        Button image5 = getView().getControl(DETAIL_IMAGEAP5);
        Button button1 = getView().getControl(QUERYHISTORYPRICE);
        button.addClickListener(this);
        image1.addClickListener(this);
        image2.addClickListener(this);
        image3.addClickListener(this);
        image4.addClickListener(this);
        image5.addClickListener(this);
        button1.addClickListener(this);
        //视频展示前后切换按钮
        Button beforevideobtn = getView().getControl("beforevideobtn");
        Button aftervideobtn = getView().getControl("aftervideobtn");
        beforevideobtn.addClickListener(this);
        aftervideobtn.addClickListener(this);
        Container cartFlex = getView().getControl(MYCART_FLEX);
        cartFlex.addClickListener(this);
        // The supplier label opens a search for goods from the same supplier in click.
        Label supplierLabel = (Label) getControl(DETAIL_SUPPLIER);
        if (supplierLabel != null) {
            supplierLabel.addClickListener(this);
        }
        Label entercomparelabel = (Label) getControl("entercomparelabel");
        if (entercomparelabel != null) {
            entercomparelabel.addClickListener(this);
        }
        Label autocompare = (Label) getControl("autocompare");
        if (autocompare != null) {
            autocompare.addClickListener(this);
        }
        Tab tab = (Tab) getControl("tabap");
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
        //采购包标签页切换
        Tab pakagetab = (Tab) getControl("tab_pakage");
        if (null != pakagetab) {
            pakagetab.addTabSelectListener(this);
        }
        EntryGrid compareGrid = getControl("compare_entryentity");
        if (null != compareGrid) {
            compareGrid.addHyperClickListener(this);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Checks the quantity, rebuilds self-platform goods for it and shows either the normal
        // price or the ladder price for the new quantity.
        if (StringUtils.equals(ADDQTY, e.getProperty().getName())) {
            ChangeData[] changedData = e.getChangeSet();
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            // Zero or a negative value puts the old value back; that setValue raises this event
            // again with the old value, and this pass then goes on with the restored value.
            if(newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) <0) {
                this.getModel().setValue(ADDQTY, oldVal);
            }
            MalGoods malGoods = getMalGoods();
            // Only self-platform goods are rebuilt, because the quantity is part of the build
            // parameters used by getMalGoods.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
                malGoods = getMalGoods();
            }
            // 设置阶梯报价
            this.getView().getModel().setValue(LADPRICE, malGoods.getTaxPrice());

            //阶梯价
            String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
            // Same condition as afterBindData and loadLadderPrice: the system parameter must be
            // true and a full ladder must exist.
            if (Boolean.parseBoolean(param) && getIsExistLadprice()) {

                this.getView().setVisible(Boolean.TRUE, new String[]{"viewladderpriceflex"});
                setLadderPriceRangeContent(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY)));

                BigDecimal price = CommonUtil.getBigDecimalPro(this.getModel().getValue(DETAIL_PRICE));
                BigDecimal ladprice = CommonUtil.getBigDecimalPro(this.getModel().getValue(LADPRICE));
                // price keeps the price set at load time, so a difference means the quantity
                // reached another ladder step; for example 100 against 90 shows the ladder panel
                // and price_t in place of price.
                if (price.compareTo(ladprice) != 0) {
                    this.getView().setVisible(true, new String[]{"flexpanelapladdprice"});
                    this.getView().setVisible(true, new String[]{"price_t"});
                    this.getView().setVisible(false, new String[]{"price"});
                } else {
                    this.getView().setVisible(false, new String[]{"flexpanelapladdprice"});
                    this.getView().setVisible(false, new String[]{"price_t"});
                    this.getView().setVisible(true, new String[]{"price"});
                }
            } else {
                this.getView().setVisible(false, new String[]{"viewladderprice"});
                this.getView().setVisible(false, new String[]{"price_t"});
            }
        }
        if ("header_org".equals(e.getProperty().getName())) {
            // The new header organization is copied into the purchase_org show parameter, which
            // other forms opened from this page read.
            this.getView().getFormShowParameter()
                    .setCustomParam("purchase_org", String.valueOf(this.getModel().getValue("header_org_id")));
            MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
            doRefresh();
        }
        if (ADMINDIVISIONFIELD.equals(e.getProperty().getName())) {
            String admindivisionId = String.valueOf(e.getChangeSet()[0].getNewValue());
            DynamicObject admindivisionDyn = MalAddressUtil.getAdmindivisionById(admindivisionId);
            // Only a division deeper than level 2 changes the shipping address; choosing a level-2
            // or higher division changes nothing here.
            if (admindivisionDyn != null && admindivisionDyn.getInt("level") > 2) {


                Label stock = ((Label)this.getView().getControl(STOCK));
                Html promisetipsHtml = getView().getControl(PROMISETIPS);
                // The goods is rebuilt with the new address so stock, promise tips and the add
                // button state follow it.
                MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
                MalGoods malGoods = getMalGoods();
                malGoods.setShippingAddress(admindivisionId);
                stock.setText(malGoods.getStockDesc());
                String promiseTips = malGoods.getPromiseTips();
                if (promiseTips != null) {
                    promisetipsHtml.setConent("<div>" + malGoods.getTipsContent() + promiseTips + "</div>");
                } else {
                    promisetipsHtml.setConent(" ");
                }
                setBtnStatusByGoods(malGoods);
            }
        }
    }
    private void doRefresh() {
        // Reloads the page for the current cache entries, rebuilds the attribute rows at once
        // instead of through a callback, and returns to the detail tab.
        initView();
        MalGoods malGoods = getMalGoods();
        if (malGoods != null) {
            // Calling the loader directly rebuilds the attribute rows now, while initView's other
            // sections still arrive through client callbacks.
            loadSimilarGoods(malGoods);
            final Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("tabdetail");
            this.getView().updateView();
        }
    }

    private void setLadderPriceRangeContent(MalGoods malgoods, BigDecimal qty) {
        // Both the unit and the currency must be set in the model, because their name and sign are
        // read without a null check and go into the range text.
        String unitName = ((DynamicObject) this.getModel().getValue(DETAIL_UNIT)).getString("name");
        String currencySign = ((DynamicObject) this.getModel().getValue(CURRENCY)).getString("sign");
        MalLadderPriceRangeService ladderPriceRangeService = new MalLadderPriceRangeServiceImpl();
        String content = ladderPriceRangeService.getLadderPriceContent(malgoods, qty, unitName, currencySign);
        Html ladderPriceDetail = this.getView().getControl(LADDERPRICE_DETAIL);
        ladderPriceDetail.setConent(content);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the first visibility of the price-history, ladder, recommendation and same-class
        // controls, then applies the origin rules and the add-button state.
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{HISTORYTRENDCONTAINER});

        //根据系统参数最进成交价格隐藏相关标签
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param) && getIsExistLadprice()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewladderpriceflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelapladdprice"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewladderpriceflex","flexpanelapladdprice"});
        }
        
        // pageControlsSettings runs after this block and can show the same-class tab and
        // recommendation panel again, so its settings win.
        MalGoods malGoods = this.getMalGoods();
        if( !malGoods.isSimilar()){
            getView().setVisible(Boolean.FALSE, new String[]{FLEX_RECOMMEND});
            getView().setVisible(Boolean.FALSE, new String[]{TAB_SAMECLASS});
        }else {
            getView().setVisible(Boolean.TRUE, new String[]{FLEX_RECOMMEND});
            getView().setVisible(Boolean.TRUE, new String[]{TAB_SAMECLASS});
        }

        pageControlsSettings(malGoods);

        setBtnStatusByGoods(malGoods);
    }

    private void setBtnStatusByGoods(MalGoods malGoods) {
        // A non-empty reason from getButtonMsg becomes the button text and disables the button; an
        // empty one restores the add-to-cart text and enables it.
        String msg = getButtonMsg(malGoods);
        String btnKey = ADD_CART_BTN;
        if (msg.length() > 0) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("text", new LocaleString(msg));

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Pick-goods pages not opened from the compare forms show the purchase button instead,
            // so the reason goes to that button.
            if(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get(JUMP_ORIGIN)) &&
                    Stream.of(new String[]{DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey(), "mal_compare_detail"}).noneMatch(parentFromId->
                            StringUtils.equals(parentFromId, this.getView().getFormShowParameter().getParentFormId()))) {
                btnKey = ADD_PURCHASE;
            }
            this.getView().updateControlMetadata(btnKey, map);
            this.getView().setEnable(Boolean.FALSE, new String[]{btnKey});
        } else {
            // The enable branch always targets the add-to-cart button, since btnKey is only
            // changed when there is a reason.
            msg = ResManager.loadKDString("加入购物车", "MalNewProductDetailPlugin_35", "scm-mal-formplugin");
            Map<String, Object> map = new HashMap<>(8);
            map.put("text", new LocaleString(msg));
            this.getView().updateControlMetadata(btnKey, map);
            this.getView().setEnable(Boolean.TRUE, new String[]{btnKey});
        }
    }

    private String getButtonMsg(MalGoods malGoods) {
        // Returns the first failed check as a message, in the order organization, mall status,
        // then stock; an empty string means the goods can be added.
        String msg = "";
        if (!malGoods.validateOrgSaleable(getOrgId())) {
            msg = ResManager.loadKDString("该组织不可售，逛逛其他", "MalNewProductDetailPlugin_34", "scm-mal-formplugin");
            return msg;
        }
        if (!malGoods.validateMallStatus()) {
            msg = ResManager.loadKDString("商品已下架，逛逛其他", "MalNewProductDetailPlugin_33", "scm-mal-formplugin");
            return msg;
        }
        // A failed stock check blocks self goods only when self inventory may not go negative;
        // goods from any other platform are always blocked.
        if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY)))) {
            // 自营商品库存不允许为负或非自营商品，库存校验不通过则禁用加购按钮
            if (((EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())
                    && !MalOrderParamUtil.isSelfInventoryUnlimited())
                    || !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()))) {
                msg = ResManager.loadKDString("商品已售缺，逛逛其他", "MalNewProductDetailPlugin_32", "scm-mal-formplugin");
                return msg;
            }
        }
        return msg;
    }

    private void pageControlsSettings(MalGoods malGoods) {

        //加入选购按钮隐藏
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // Starts with the purchase button, shop price and sync button hidden, then shows or hides
        // controls by the search version and the "origin" show parameter.
        this.getView().setVisible(Boolean.FALSE, new String[]{ADD_PURCHASE});
        this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_SHOPPRICE});
        //同步按钮隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EC_SYNC});

        // Without the new search, the same-class tab, comments, recommendations and comparison
        // panel stay hidden whatever the origin.
        boolean searchV1 = MalConfigUtil.isSearchV1();
        if (searchV1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{TAB_SAMECLASS, TAB_COMMENT, FLEX_RECOMMEND});
            // 首先，只有类型挂了配置，才能获取到相似类型的数据,其次，只有类型挂了配置以及满足配置的才会在右边显示
            if (malGoods.isSamekind()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{COMPAREINFO_FLEX});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{COMPAREINFO_FLEX});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{TAB_SAMECLASS, TAB_COMMENT, FLEX_RECOMMEND, COMPAREINFO_FLEX});
        }

        // Supplier and purchaser origins get a view-only page: all buying, comparing and search
        // controls are hidden and the supplier link is disabled.
        if (ORIGIN_SUP.equals(customParams.get(JUMP_ORIGIN)) || ORIGIN_PUR.equals(customParams.get(JUMP_ORIGIN))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{SEARCHCONTAINER, ADD_OFTEN_BTN,ADD_CART_BTN, QUERYHISTORYPRICE, ADD_COMPARE_CONTAINER, VECTORAP21, RECOMMENDTAB, HEADER_FLEX, QTY_FLEX, TAB_COMMENT, FLEX_RECOMMEND, COMPARE_FLOAT_FLEX, TAB_SAMECLASS, COMPAREINFO_FLEX});
            this.getView().setEnable(Boolean.FALSE, new String[]{"supplier"});
        } else if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get(JUMP_ORIGIN))) {
            // Pick-goods pages hide the cart and comparison controls, and show the purchase button
            // only when the page was not opened from the compare forms.
            this.getView().setVisible(Boolean.FALSE, new String[]{SEARCHCONTAINER, ADD_OFTEN_BTN,ADD_CART_BTN, ADDQTY, ADD_OFTEN_CONTAINER, COMPAREINFO_FLEX, COMPARE_FLOAT_FLEX, RECOMMENDTAB,ADD_COMPARE_CONTAINER, "vector_org", FLEX_RECOMMEND});
            // Same parent-form check as setBtnStatusByGoods, so the visible button and the button
            // that gets the reason text match.
            if(Stream.of(new String[]{DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey(), "mal_compare_detail"}).noneMatch(parentFromId->
                    StringUtils.equals(parentFromId, this.getView().getFormShowParameter().getParentFormId()))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{ADD_PURCHASE});
            }
        } else if (MAL_PURCHASE.equals(customParams.get(JUMP_ORIGIN))) {
            // The mal_purchase origin always shows the purchase button and hides quantity, unit
            // and cart controls.
            this.getView().setVisible(Boolean.TRUE, new String[]{ADD_PURCHASE});
            this.getView().setVisible(Boolean.FALSE, new String[]{SEARCHCONTAINER, ADD_OFTEN_BTN,ADD_CART_BTN, ADDQTY, ADD_OFTEN_CONTAINER, COMPARE_FLOAT_FLEX, ADD_COMPARE_CONTAINER, RECOMMENDTAB, "vector_org", ADDQTY_LABEL, DETAIL_UNIT, TAB_SAMECLASS, COMPAREINFO_FLEX});
        } else if (MAL_ECSEARCH_V1.equals(customParams.get(JUMP_ORIGIN)) || StringUtils.equals(malGoods.getProductId(), "0")){
            // 由京东搜索页打开或商品未同步时，显示同步按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{ADD_CART_BTN,  ADD_OFTEN_CONTAINER, HEADER_FLEX, SEARCHCONTAINER, TAB_COMMENT, TAB_SAMECLASS, RECOMMENDTAB, FLEX_RECOMMEND, FLEX_SALES, QUERYHISTORYPRICE});
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_EC_SYNC,FLEX_SHOPPRICE});
        } else {
            // Every other origin gets the full buying layout without the sync button and shop
            // price.
            this.getView().setVisible(Boolean.TRUE, new String[]{ADD_CART_BTN,  ADD_OFTEN_CONTAINER, HEADER_FLEX, SEARCHCONTAINER, TAB_COMMENT, TAB_SAMECLASS, RECOMMENDTAB,  FLEX_RECOMMEND, FLEX_SALES, QUERYHISTORYPRICE});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_EC_SYNC,FLEX_SHOPPRICE});
        }

        // 自营商品不显示配送承诺及无理由退货提示
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PROMISETIPS});
            this.getView().setVisible(Boolean.FALSE, new String[]{NOREASONTORETURN_TEXT});
        }
        // price_t is hidden on every path; propertyChanged shows it only when a ladder price
        // differs from the normal price.
        this.getView().setVisible(Boolean.FALSE, new String[]{DETAIL_PRICE_T});

    }

    /**
     * 是否存在阶梯价
     *
     * @return
     */

    private boolean getIsExistLadprice() {
        // Returns true only when the cached goods has at least one price-entry row visible to the
        // header organization, in mall status "B", and no row with a ladder price of zero.
        if (null == this.getPageCache().get(CACHE_MALGOODS_ID)) {
            return false;
        }
        Object goodsId = this.getPageCache().get(CACHE_MALGOODS_ID);
        QFilter qFilter = new QFilter("goods.id", QCP.equals, Long.parseLong(String.valueOf(goodsId)));
        // A row counts when the goods is visible to all organizations, or is visible only to some
        // and lists the header organization.
        QFilter orgQFilter = new QFilter("isgoodvisible", QCP.equals, true)
                .or(new QFilter("isgoodvisible", QCP.equals, false)
                        .and(new QFilter("entryentity.orgname", QCP.equals, getOrgId())));
        qFilter.and(orgQFilter);
        qFilter.and(new QFilter("mallstatus", QCP.equals, "B"));

        // The query returns one row for each price entry of each matching pool.
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "priceentry.qtyfrom qtyfrom,priceentry.qtyto qtyto,priceentry.ladprice ladprice", qFilter.toArray());
        if (prodPools.size() > 0) {
            boolean isEmptyrRow = false;
            for (DynamicObject row : prodPools) {
                // For example ladder prices 10 and 9 give true, while 10 and 0 give false because
                // one zero row fails the whole ladder.
                if (row.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) == 0) {
                    isEmptyrRow = true;
                    break;
                }
            }
            // With no row at all the method returns false.
            return !isEmptyrRow;

        }
        return false;
    }

    private Long getOrgId() {
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("header_org");
        // Returns 0 when no header organization is chosen.
        return orgDyn == null ? 0 : orgDyn.getLong("id");
    }

    private void fillSelfStock(String stockDesc) {
        // Shows the stock of self-source goods: an empty description or unlimited inventory reads
        // "库存充足", zero or below otherwise blocks adding, and a positive stock keeps the quantity
        // display.
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        this.getView().getModel().setValue(DETAIL_AVAILABLEQTY, stockDesc);
        this.getView().setVisible(Boolean.FALSE,new String[]{STOCK});
        // The description must be empty or a number, since any other text reaches the BigDecimal
        // parse below.
        if(StringUtils.equals("", stockDesc)){
            this.getView().setVisible(Boolean.FALSE,new String[]{DETAIL_AVAILABLEQTY});
            this.getView().setVisible(false,new String[]{"noinventorycontainer","noinventorytext"});
            Label selfStockLabel = (Label)this.getView().getControl("labelap111");
            selfStockLabel.setText(ResManager.loadKDString("库存充足", "MalNewProductDetailPlugin_29", "scm-mal-formplugin"));
        //可售库存小于等于0
        } else if (new BigDecimal(stockDesc).compareTo(BigDecimal.ZERO) <= 0) {
            this.getView().setVisible(Boolean.FALSE,new String[]{DETAIL_AVAILABLEQTY});
            // 判断自营库存是否允许为负
            if (selfInventoryUnlimited) {
                this.getView().setVisible(false,new String[]{"noinventorycontainer","noinventorycontainer1","noinventorytext"});
                Label selfStockLabel = (Label) this.getView().getControl("labelap111");
                selfStockLabel.setText(ResManager.loadKDString("库存充足", "MalNewProductDetailPlugin_29", "scm-mal-formplugin"));
            } else {
                // For example "0" or "-3" with limited inventory hides the lead time and disables
                // both add buttons.
                this.getView().setVisible(Boolean.FALSE, new String[]{"leadtime_flex1"});
                // This disabling happens during initView; afterBindData then runs
                // setBtnStatusByGoods, which sets the add-to-cart button's state again from
                // getButtonMsg.
                this.getView().setEnable(Boolean.FALSE, new String[]{ADD_CART_BTN, ADD_PURCHASE});
                Label selfStockLabel = (Label) this.getView().getControl("labelap111");
                selfStockLabel.setText(ResManager.loadKDString("库存不足", "MalNewProductDetailPlugin_30", "scm-mal-formplugin"));
            }
        } else{
        	//可售库存大于0,正常展示
        	this.getView().setVisible(false,new String[]{"noinventorycontainer","noinventorycontainer1","noinventorytext"});
        }
    }

    private void fillBarcode(MalGoods malGoods) {
        // Hides the barcode panel when the goods has no barcode, and builds the same-kind
        // comparison rows only when the new-search key is "mal_newsearch_v1" and the goods is
        // same-kind.
        String malNewSearchKey = DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey();
        if (StringUtils.isEmpty(malGoods.getBarcode())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"barcoder_flex"});
        }

        // On any other path the no-goods panel is hidden and no comparison rows are built.
        if (!("mal_newsearch_v1".equals(malNewSearchKey) && malGoods.isSamekind())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_nogoods"});
            return;
        }

        QRCode barcodeap = getControl("barcodeap");
        // The code url is set from the goods barcode.
        barcodeap.setUrl(malGoods.getBarcode());
        if (null == malGoods.getMalSameKindGoods() || malGoods.getMalSameKindGoods().size() <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entercomparelabel", "titlecompare_flex", "autocompare"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanel_nogoods"});
        } else {
            List<String> attrFlexKeys = new ArrayList<String>(1024);
            Container purSchemeFlexAp = this.getView().getControl("compareinfo_content_flex");
            List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
            List<Map<String, Object>> list = new ArrayList<>();
            int count = 0;
            for (MalSameKindGoods sameKindGoods : malSameKindGoods) {
                // The check runs before each add, so at most six rows are built; for example eight
                // same-kind goods give the first six.
                if (count > 5) {
                    break;
                }
                FlexPanelAp goodsInfoFlex = createGoodsInfoFlex(list, sameKindGoods, malGoods);
                attrFlexKeys.add(goodsInfoFlex.getKey());
                count++;
            }
            // Rows with the same keys are deleted before the new ones are added, so a refresh does
            // not show them twice.
            purSchemeFlexAp.deleteControls(attrFlexKeys.toArray(new String[0]));
            purSchemeFlexAp.addControls(list);
            this.getView().updateView("compareinfo_content_flex");
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanel_nogoods"});
        }
    }

    private FlexPanelAp createGoodsInfoFlex(List<Map<String, Object>> list, MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // Builds the row of one same-kind goods, keyed "<goodsId>all", and adds its control map to
        // the list as a side effect; the returned panel gives the caller the key.
        FlexPanelAp res = new FlexPanelAp();
        res.setId(sameKindGoods.getGoodsId().toString() + "all");
        res.setKey(sameKindGoods.getGoodsId().toString() + "all");
        res.setWidth(new LocaleString("100%"));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setName(new LocaleString(sameKindGoods.getGoodsId().toString() + "all"));

        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("10px");
        padding.setBottom("10px");
        style.setPadding(padding);
        res.setStyle(style);

        LabelAp attrItemLabel = createSupplierLabel(sameKindGoods);
        res.getItems().add(attrItemLabel);

        FlexPanelAp priceFlexs = createPriceFlex(sameKindGoods, malGoods);
        res.getItems().add(priceFlexs);

        // The caller collects these maps and adds them to the container in one call.
        list.add(res.createControl());
        return res;
    }

    private FlexPanelAp createPriceFlex(MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // Holds the price label and the comparison sign of one same-kind goods without wrapping,
        // keyed "<goodsId>priceflex".
        FlexPanelAp res = new FlexPanelAp();
        res.setId(sameKindGoods.getGoodsId().toString() + "priceflex");
        res.setKey(sameKindGoods.getGoodsId().toString() + "priceflex");
        res.setWidth(new LocaleString("35%"));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setName(new LocaleString(sameKindGoods.getGoodsId().toString() + "all"));

        LabelAp attrItemLabel1 = createPriceLabel(sameKindGoods);
        res.getItems().add(attrItemLabel1);

        LabelAp attrItemLabel2 = createSignLabel(sameKindGoods, malGoods);
        res.getItems().add(attrItemLabel2);

        res.setWrap(false);
        return res;
    }

    private LabelAp createPriceLabel(MalSameKindGoods sameKindGoods) {
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "price");
        res.setId(sameKindGoods.getGoodsId() + "price");
        res.setWidth(new LocaleString("80%"));
        res.setForeColor("#ff5f1f");

        // The currency must be set in the model because its sign is read without a null check.
        DynamicObject currency = (DynamicObject) this.getModel().getValue(CURRENCY);
        BigDecimal price = sameKindGoods.getPrice();
        String priceBigDecimal = "0";
        // A null or zero price shows "0"; any other price drops trailing zeros, so 12.50 shows
        // "12.5" and 100.00 shows "100".
        if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
            priceBigDecimal = price.stripTrailingZeros().toPlainString();
        }
        // 标签兼容现有BOSContext的中英文处理
        String keyName = currency.getString("sign") + " " + priceBigDecimal + "/" + sameKindGoods.getUnitName() + " ";
        res.setName(new LocaleString(keyName));
        res.setFontSize(14);
        return res;
    }

    private LabelAp createSignLabel(MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // Marks how the main goods' tax price compares with a same-kind price: equal shows "平",
        // lower than the other shows "高", and higher than the other shows "省".
        BigDecimal price = malGoods.getTaxPrice();
        BigDecimal sameKindPrice = sameKindGoods.getPrice();
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "sign");
        res.setId(sameKindGoods.getGoodsId() + "sign");
        res.setLabelStyle("1");
        Style style = new Style();
        Border border = new Border();
        Margin margin = new Margin();
        margin.setLeft("5px");
        style.setMargin(margin);

        if (price.compareTo(sameKindPrice) == 0) {
            res.setForeColor("#ff5f1f");
            border.setBottom("1px_solid_#ff5f1f");
            border.setTop("1px_solid_#ff5f1f");
            border.setLeft("1px_solid_#ff5f1f");
            border.setRight("1px_solid_#ff5f1f");
            res.setName(new LocaleString(ResManager.loadKDString("平", "MalNewProductDetailPlugin_24", "scm-mal-formplugin")));
        }

        // For example a main price of 100 against 120 shows "高" in red.
        if (price.compareTo(sameKindPrice) < 0) {
            res.setForeColor("#fb2323");
            border.setBottom("1px_solid_#fb2323");
            border.setTop("1px_solid_#fb2323");
            border.setLeft("1px_solid_#fb2323");
            border.setRight("1px_solid_#fb2323");
            res.setName(new LocaleString(ResManager.loadKDString("高", "MalNewProductDetailPlugin_25", "scm-mal-formplugin")));
        }

        // For example a main price of 120 against 100 shows "省" in green.
        if (price.compareTo(sameKindPrice) > 0) {
            res.setForeColor("#1ba854");
            border.setBottom("1px_solid_#1ba854");
            border.setTop("1px_solid_#1ba854");
            border.setLeft("1px_solid_#1ba854");
            border.setRight("1px_solid_#1ba854");
            res.setName(new LocaleString(ResManager.loadKDString("省", "MalNewProductDetailPlugin_26", "scm-mal-formplugin")));
        }
        style.setBorder(border);
        res.setStyle(style);
        return res;
    }

    private LabelAp createSupplierLabel(MalSameKindGoods sameKindGoods) {
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "supplier");
        res.setId(sameKindGoods.getGoodsId() + "supplier");
        res.setName(new LocaleString(sameKindGoods.getSupplierName()));
        res.setFontSize(14);
        res.setWidth(new LocaleString("60%"));
        return res;
    }

    /**
     * 设置图片
     */
    private void setImages(MalGoods malGoods) {
        // Both the main image and the first thumbnail show the thumbnail; pictures 1 to 4 go to
        // thumbnails 2 to 5, and a thumbnail whose picture is blank is hidden.
        Image image = ((Image) this.getView().getControl(DETAIL_IMAGEAP));
        Image image1 = ((Image) this.getView().getControl(DETAIL_IMAGEAP1));
        Image image2 = ((Image) this.getView().getControl(DETAIL_IMAGEAP2));
        Image image3 = ((Image) this.getView().getControl(DETAIL_IMAGEAP3));
        Image image4 = ((Image) this.getView().getControl(DETAIL_IMAGEAP4));
        Image image5 = ((Image) this.getView().getControl(DETAIL_IMAGEAP5));

        image.setUrl(malGoods.getThumbnail());
        image1.setUrl(malGoods.getThumbnail());
        // The thumbnails must exist in the form, because they are used without a null check.
        if (StringUtils.isNotBlank(malGoods.getPicture1())) {
            image2.setUrl(malGoods.getPicture1());
        } else {
            this.getView().setVisible(false, new String[]{DETAIL_IMAGEAP2});
        }

        if (StringUtils.isNotBlank(malGoods.getPicture2())) {
            image3.setUrl(malGoods.getPicture2());
        } else {
            this.getView().setVisible(false, new String[]{DETAIL_IMAGEAP3});
        }

        if (StringUtils.isNotBlank(malGoods.getPicture3())) {
            image4.setUrl(malGoods.getPicture3());
        } else {
            this.getView().setVisible(false, new String[]{DETAIL_IMAGEAP4});
        }

        if (StringUtils.isNotBlank(malGoods.getPicture4())) {
            image5.setUrl(malGoods.getPicture4());
        } else {
            this.getView().setVisible(false, new String[]{DETAIL_IMAGEAP5});
        }
    }

    @Override
    public void click(EventObject evt) {
        // Works out whether a button or a container was clicked, then handles thumbnails, the cart
        // panel, the supplier link, the compare labels, attribute-value labels and the video
        // toggle buttons in that order.
        super.click(evt);
        Button button = null;
        Container container = null;
        String clickKey = "";
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
            clickKey = button.getKey();
        }

        if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();

        }


        // A thumbnail click swaps the main image to the matching picture and hides the video, even
        // if the video was showing.
        if ((button != null && DETAIL_IMAGEAP1.equals(clickKey) || DETAIL_IMAGEAP2.equals(clickKey)
                || DETAIL_IMAGEAP3.equals(clickKey) || DETAIL_IMAGEAP4.equals(clickKey)
                || DETAIL_IMAGEAP5.equals(clickKey))) {
            MalGoods malGoods = this.getMalGoods();
            Image image = (Image) this.getView().getControl(DETAIL_IMAGEAP);
            if (null != malGoods) {
                if (DETAIL_IMAGEAP1.equals(clickKey)) {
                    image.setUrl(malGoods.getThumbnail());
                }
                if (DETAIL_IMAGEAP2.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture1());
                }
                if (DETAIL_IMAGEAP3.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture2());
                }
                if (DETAIL_IMAGEAP4.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture3());
                }
                if (DETAIL_IMAGEAP5.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture4());
                }
                // Hiding the video here means an image click always leaves the image on screen.
                this.getView().setVisible(Boolean.FALSE, new String[]{"videoap"});
                this.getView().setVisible(Boolean.TRUE, new String[]{DETAIL_IMAGEAP});
            }
        }
        // The cart panel opens the shopping cart in a new window.
        if (container != null && MYCART_FLEX.equals(container.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_newshopcart");
            showParameter.setAppId("mal");
            showParameter.setCustomParam("opentype", ShowType.NewWindow);
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(showParameter);
        } else if (button != null && DETAIL_SUPPLIER.equals(button.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey());
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            Map<String, Object> searchParamMap = new HashMap<String, Object>();
            searchParamMap.put("searchText", getMalGoods().getSupplierName());
            searchParamMap.put("searchfield", "suppliername|like");
            searchParamMap.put("searchFields", Collections.singletonList("supplier"));
            searchParamMap.put("opentype", ShowType.NewWindow);
            showParameter.setCustomParams(searchParamMap);
            this.getView().showForm(showParameter);
        } else if (button != null && "entercomparelabel".equals(button.getKey())) {
            // 首先，跳转到自营搜索界面
            MalGoods malGoods = getMalGoods();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            // Pick-goods pages open mal_pickgoods_v1; any other page opens the current new search
            // form.
            if(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getFormShowParameter().getCustomParams().get(JUMP_ORIGIN))) {
                showParameter.setFormId("mal_pickgoods_v1");
            }else {
                showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey());
            }


            // The product id must be numeric because it is parsed into the rule request.
            GoodsSameRule goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                    "getSameGoodsRuleEsFilterByGoodsId", new Object[] { Long.parseLong(String.valueOf(malGoods.getProductId())), malGoods.getProductSource() });
            // With a rule, the search opens filtered and sorted by that rule and marked as coming
            // from this page.
            if (null != goodsSameRule) {
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                Map<String, Object> searchParamMap = new HashMap<String, Object>();
                searchParamMap.put("esfilter", SerializationUtils.toJsonString(goodsSameRule.getEsFilterFields()));
                searchParamMap.put("orderby", goodsSameRule.getSort());
                searchParamMap.put("firstgoodsid", malGoods.getProductId());
                searchParamMap.put("source", MAL_NEWPRODUCTDETAIL);
                searchParamMap.put("purchase_org", customParams.get("purchase_org"));
                searchParamMap.put("origin", customParams.get(JUMP_ORIGIN));
                searchParamMap.put("opentype", ShowType.NewWindow);
                showParameter.setCustomParams(searchParamMap);
                this.getView().showForm(showParameter);
            }

        } else if (button != null && "autocompare".equals(button.getKey())) {
            // 商品加入选择的详情信息，由主商品及相似商品数组组成,因为一键对比的原因，所以需要将相似集合也加进来作为对比信息
            MalGoods malGoods = getMalGoods();
            List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
            Set<Long> goodsIds = new HashSet<Long>(1024);
            // The main goods is added first, so it is always part of the comparison.
            goodsIds.add(Long.parseLong(malGoods.getProductId()));
            for (MalSameKindGoods sameGoods : malSameKindGoods) {
                goodsIds.add(sameGoods.getGoodsId());
                // The loop stops once the set holds ten ids; for example the main goods plus
                // twelve same-kind goods gives ten, and ids already in the set are not counted
                // twice.
                if (goodsIds.size() == 10) {
                    break;
                }
            }
            // 先删除该用户所有的对比记录
            DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(null, RequestContext.get().getCurrUserId());
            // 再做新增
            DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecords(goodsIds, RequestContext.get().getCurrUserId(), 0);

            this.getModel().setValue(COMPARE_NUM, goodsIds.size());
            this.getView().invokeOperation("start_compare");
        }else{
            // The remaining clicks are attribute-value labels, matched against the cached key
            // list, and the video toggle buttons.
            String attrValueLabelKeys = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);

            if (StringUtils.isNotEmpty(attrValueLabelKeys)) {
                StringBuilder logStr = new StringBuilder();
                MalGoods malGoods = this.getMalGoods();
                List<MalSimilarGoods> malSimilarGoodsList = malGoods.getMalSimilarGoodsList();
                String clickAttrValueLabelKey = "";
                for (String attrValueLabelKey : attrValueLabelKeys.split(DOT)) {
                    // If several keys matched, the last one in the list would be used.
                    if (button != null && StringUtils.equals(attrValueLabelKey, button.getKey())) {
                        clickAttrValueLabelKey = attrValueLabelKey;
                    }
                }
                if (StringUtils.isNotBlank(clickAttrValueLabelKey)) {
                    String[] attrValueLabelKeySplit = clickAttrValueLabelKey.split(SPLIT);
                    // The next-to-last part is the dimension and the last part is the converted
                    // sale value, so "attrvalue-2-attr_3" gives dimension 2 and the value cached
                    // under attr_3.
                    int dim = Integer.parseInt(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 2]);
                    String saleAttrName = keyReverse(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 1]);
                    for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
                        if (dim == malSimilarGoods.getDim()) {
                            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                                // Clicking the value already selected ends the method at once, so
                                // nothing is reloaded and no log line is written.
                                if (StringUtils.equals(malSaleAttr.getSaleValue(), saleAttrName) && malSaleAttr.isSelected()) {
                                    return;
                                }
                            }
                        }
                    }

                    logStr.append("kd.scm.mal.formplugin.MalNewProductDetailPlugin#getSimilarSku.dim:").append(dim).append(",saleAttrName:").append(saleAttrName).append(System.lineSeparator());
                    // A non-blank result is the id or number of the similar SKU, which
                    // toSimilarPage loads in this same page.
                    String similarSku = malGoods.getSimilarSku(dim, saleAttrName);

                    if (StringUtils.isNotBlank(similarSku)) {
                        toSimilarPage(similarSku);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("不存在对应相似商品。","MalNewProductDetailPlugin_15", "scm-mal-formplugin"));
                    }
                }
                log.info(logStr.toString());
            }
            // The video buttons play the cached first attachment and hide the image; with no
            // cached source they do nothing.
            if(button != null && ("beforevideobtn".equals(button.getKey()) || "aftervideobtn".equals(button.getKey()))) {
                String videosrc = getPageCache().get("videosrc");
                if(!StringUtils.isEmpty(videosrc)){
                    Object autoplay = this.getModel().getValue("autoplay");
                    Video videoCtl = (Video) this.getView().getControl("videoap");
                    videoCtl.setSrc(videosrc);
                    this.getView().setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"videoap"});
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("autoPlay", Boolean.parseBoolean(String.valueOf(autoplay)));
                    dataMap.put("k", "videoap");
                    IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("u", dataMap);
                }

            }
        }
    }

    private void toSimilarPage( String similarSku){
        // Loads a similar SKU in this page: the old cache entry is removed while getGoodsId still
        // returns the old id, then the goods id and label keys are reset before doRefresh.
        MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
        // Clearing the label keys stops onGetControl and click from matching keys of the previous
        // goods' rows.
        this.getPageCache().remove(ATTR_VALUE_LABEL_KEYS);
        this.getPageCache().remove(CACHE_MALGOODS_ID);
        String source = this.getView().getPageCache().get(CACHE_SOURCE);
        // For the self source the similar SKU is a goods id; for any other source it is stored as
        // a product number, and getGoodsId looks its id up again.
        if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            this.getPageCache().put(CACHE_MALGOODS_ID, similarSku);
        }else{
            this.getPageCache().put(CACHE_PRODUCTNUMBER, similarSku);
        }
        doRefresh();
    }

    private void updateCompareNum(int compareNum) {
        // Negative counts returned by the compare service are shown as 0.
        this.getModel().setValue(COMPARE_NUM, Math.max(compareNum, 0));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Removing a row from the compare grid makes the recommendation child form refresh its
        // compare check marks, and the child's actions are sent to the client.
        if (COMPARE_DELETE.equals(hyperLinkClickEvent.getFieldName())) {
            String recommendedPageid = this.getPageCache().get("recommended_pageid");
            SessionManager sm = SessionManager.getCurrent();
            if( Objects.nonNull(recommendedPageid)&& Objects.nonNull(sm)) {
                // The child view comes from the session by the page id cached in
                // jumpRecommendedGoods; nothing happens when no recommendation form was opened.
                IFormView formView = sm.getView(recommendedPageid);
                formView.invokeOperation("update_compare_checkstatus");
                this.getView().sendFormAction(formView);
            }

        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Answers the stock warnings shown by checkStock: only Yes adds to cart or to the purchase
        // pick.
        if (StringUtils.equals("add_cart", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addCart();
        }
        if (StringUtils.equals("add_purchase", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addPurchase();
        }
    }
    /**
     * 点击{加入购物车}或者{加入选购}前做库存可售性校验
     * 库存校验不通过时：
     * 自营商品且库存不允许为负 -- 提示库存不足，不允许加购
     * 非自营商品 -- 弹出确认框，确认后加购
     *
     * @param operateKey
     * @param malGoods
     */
    private void checkStock(String operateKey, MalGoods malGoods) {
        // A passed stock check, or self goods whose inventory may go negative, go straight to the
        // add below.
        if (!MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY)))) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && !MalOrderParamUtil.isSelfInventoryUnlimited()) {
                if (operateKey.equals("addcart")) {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入购物车。", "MalNewProductDetailPlugin_27", "scm-mal-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入选购。", "MalNewProductDetailPlugin_28", "scm-mal-formplugin"));
                }
                return; // 自营商品 库存不足 不允许点击{加入购物车}
            } else if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                ConfirmCallBackListener confirmCallBacks;
                String confirmTip;
                if (operateKey.equals("addcart")) {
                    confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
                    confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？", "MalNewProductDetailPlugin_9", "scm-mal-formplugin");
                } else {
                    confirmCallBacks = new ConfirmCallBackListener("add_purchase", this);
                    confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入选购吗？", "MalNewProductDetailPlugin_10", "scm-mal-formplugin");
                }
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return; // 京东商城 库存不足 校验不通过 需确认
            }

        }

        // "addcart" adds to the cart; any other key, here ADD_PURCHASE, adds to the purchase pick.
        if (operateKey.equals("addcart")) {
            addCart();
        } else {
            addPurchase();
        }
    }
    /**
     * @description  {加入选购}-新版商品详情页
     *
     */
    private void  addPurchase(){
        // Returns the goods id to the parent form and closes this page.
        MalGoods malGoods = getMalGoods();
        this.getView().returnDataToParent(malGoods.getId());
        this.getView().close();


    }
    /**
     * @description  {加入购物车}-新版商品详情页
     *
     */
    private void addCart() {
        // Checks the minimum order quantity before the cart service is called, so a failure adds
        // nothing.
        MalGoods malGoods = this.getMalGoods();
        // This throws KDBizException when the quantity is too small, which ends the operation
        // before the cart is changed.
        minOrderQtyCheck();

        BigDecimal addQty = (BigDecimal) this.getModel().getValue(ADDQTY);
        MalBusinessFactory.serviceOf(MalShopCartService.class).addToCart(malGoods.getId(),
                malGoods.getPlatform(), addQty);
        this.getView().showSuccessNotification(malGoods.getProductName() + "\t" + ResManager.loadKDString("添加购物车成功。",
                "MalNewProductDetailPlugin_3", "scm-mal-formplugin", new Object[0]));
        this.getView().updateView();
    }

    private void minOrderQtyCheck() {
        // Applies the minimum order quantity only when the checkminorderqty default is set on the
        // detail object.
        DynamicObject malProductDetailObj = this.getModel().getDataEntity();
        MalProductDetail malProductDetail = new MalProductDetail(malProductDetailObj);
        Boolean checkMinOrderQty = (Boolean) malProductDetail.getDefValue(CHECKMINORDERQTY);
        BigDecimal addQty = (BigDecimal) this.getModel().getValue(ADDQTY);
        if (checkMinOrderQty) {
            BigDecimal minOrderQty = malProductDetailObj.getBigDecimal(MINORDERQTY);
            // For example a minimum of 5 and a quantity of 3 give -2, which throws; a quantity of
            // 5 passes.
            if (addQty.subtract(minOrderQty).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("未达到最小订货量要求，添加购物车失败。",
                        "MalNewProductDetailPlugin_7", "scm-mal-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Handles the page operations after the framework has run them; the goods is loaded first,
        // for every operation.
        super.afterDoOperation(args);
        // Every branch below shares this cached goods, including branches that do not use it.
        MalGoods malGoods = getMalGoods();
        switch (args.getOperateKey()) {
            case "updateview":
                this.getView().updateView();
                break;
            case "compare_clear":
                // Clearing the comparison here also clears it in the recommendation child form
                // found by its cached page id.
                String recommendedPageid = this.getPageCache().get("recommended_pageid");
                SessionManager sm = SessionManager.getCurrent();
                if (Objects.nonNull(recommendedPageid) && Objects.nonNull(sm)) {
                    IFormView formView = sm.getView(recommendedPageid);
                    formView.invokeOperation("compare_clear");
                    this.getView().sendFormAction(formView);
                }
                break;
            case "add_compare":
                // 如果是京东商品，加入对比时不存在主数据，需要先同步生成
                if(MAL_ECSEARCH_V1.equals(this.getView().getFormShowParameter().getCustomParam(JUMP_ORIGIN)) &&
                        (malGoods.getId() == null || malGoods.getId().longValue() == 0L)) {
                    // Goods opened from the mal_ecsearch_v1 search may have no local id; syncing
                    // them by product number gives an id that the comparison record needs.
                    Map<String, Long> sku2IdMap = MalGoods.ecSync(Collections.singletonList(malGoods.getNumber()), malGoods.getPlatform());
                    if (!sku2IdMap.isEmpty()) {
                        Long goodsId = new ArrayList<>(sku2IdMap.values()).get(0);
                        // The cache entry is moved from the old key to the new id, and the goods'
                        // product id is updated, before the id is used below.
                        MalGoods.removeCache(this.getView().getPageId(), getGoodsId());
                        this.getPageCache().put(CACHE_MALGOODS_ID, String.valueOf(goodsId));
                        malGoods.getGoodsInfo().setProductId(String.valueOf(goodsId));
                        MalGoods.cache(this.getView().getPageId(), goodsId, malGoods);
                    }
                }
                List<Long> prodIds = new ArrayList<>(1);
                prodIds.add(Long.parseLong(malGoods.getProductId()));
                // A true result means a message was shown for this product, so the comparison is
                // not added.
                Boolean isView = MalProductUtil.setMsgView(this.getView(), prodIds, "addcompare");
                if (isView) {
                    return;
                }
                try {
                    // The service returns the new comparison count, which updates the counter
                    // before the compare panel is refreshed.
                    updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(Long.valueOf(malGoods.getProductId()), RequestContext.get().getCurrUserId(), 0));
                    this.getView().invokeOperation("refresh_compare");
                }catch (KDBizException exception ){
                    this.getView().showErrorNotification(exception.getMessage());
                    this.getView().invokeOperation("refresh_compare");
                }
                break;
            case "wechat":
                // Only self-source goods can open customer-service chat; other sources get a
                // message and stop.
                if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())){
                    this.getView().showMessage(ResManager.loadKDString("第三方商城暂不支持发起客服沟通。", "MalNewProductDetailPlugin_2", "scm-mal-formplugin", new Object[0]));
                    return;
                }
                MalProductDetailUtil.weChat(this.getView(), malGoods.getId().toString());
                break;
            case "addcart":
                // Goes through checkStock, which either adds at once or asks for confirmation
                // first.
                checkStock(args.getOperateKey(), malGoods);
                break;
            case "entercart":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_newshopcart");
                showParameter.setAppId("mal");
                showParameter.setCustomParam("opentype", ShowType.NewWindow);
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(showParameter);
                break;
            case ADD_2_OFTENBUY:
                BigDecimal addQty = (BigDecimal) this.getModel().getValue(ADDQTY);
                Map<Long, BigDecimal> goodsId2QtyMap = new HashMap<>(1);
                // The often-buy entry takes the goods id and the current quantity.
                goodsId2QtyMap.put(malGoods.getId(), addQty);
                boolean success = MalAddToOftenBuyUtil.add(goodsId2QtyMap);
                if (success) {
                    this.getView().showSuccessNotification(
                            malGoods.getProductName() + "\t" + ResManager.loadKDString("商品添加我的常买成功。",
                                    "MalNewProductDetailPlugin_5", "scm-mal-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(
                            malGoods.getProductName() + "\t" + ResManager.loadKDString("商品添加我的常买失败。",
                                    "MalNewProductDetailPlugin_6", "scm-mal-formplugin", new Object[0]));
                }
                break;
            case ADD_PURCHASE:
                List<Long> prodIds2 = new ArrayList<>(1);
                prodIds2.add(Long.parseLong(malGoods.getProductId()));
                // The purchase_org show parameter, when present, replaces the request-context
                // organization for the message check.
                String purchaseOrg = (String) this.getView().getFormShowParameter().getCustomParam("purchase_org");
                long orgId = RequestContext.get().getOrgId();
                if (purchaseOrg != null) {
                    orgId = Long.parseLong(purchaseOrg);
                }
                Boolean isView2 = MalProductUtil.setMsgView(this.getView(), prodIds2, "addpurchase", orgId);
                if (isView2) {
                    return;
                }
                // After the check passes, the same stock rules as the cart apply before the goods
                // is returned to the parent.
                checkStock(args.getOperateKey(), malGoods);
                break;
            case QUERYHISTORYPRICE:
                // beforeDoOperation cancels this operation first when the price monitor has
                // nothing to show.
                showPriceTrend();
                break;
            case ASYNC_EC_AYNC:
                // Queues an asynchronous sync of this product number for the goods' platform.
                MalGoods.asyncEcSync(Collections.singletonList(malGoods.getNumber()), malGoods.getPlatform());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // Handles the results of the child forms: the history-price close, a goods picked in
        // same-class goods, picks passed up in pick-goods mode, and refreshes after comparison
        // changes.
        String actionId = closedCallBackEvent.getActionId();
        // The return map reports "hasData" as the text "false" when no history exists, which shows
        // the tip before the container is hidden.
        if(actionId.equals(SHOWHISTORYPRICE)){
            if(closedCallBackEvent.getReturnData() != null) {
                Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
                String hasData = returnData.get("hasData");
                if ("false".equals(hasData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持查看半年内商品的购买记录和供应商调价信息，暂无相关记录。","MalNewProductDetailPlugin_8", "scm-mal-formplugin", new Object[0]));
                }
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{HISTORYTRENDCONTAINER});
            this.getView().updateView(HISTORYTRENDCONTAINER);
        }
        // A goods picked in the same-class form is returned to this page's parent, and this page
        // closes.
        if (actionId.equals("tabsameclassgoods")) {
            if (closedCallBackEvent.getReturnData() != null) {
                Long pk =  Long.parseLong(String.valueOf(closedCallBackEvent.getReturnData()));
                this.getView().returnDataToParent(pk);
                this.getView().close();
            }
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // In pick-goods mode the result of the same-goods or detail form goes up to the parent;
        // showPriceTrend also uses the "samegoods" action id, so its return data takes this path
        // too.
        if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get(JUMP_ORIGIN)) && (actionId.equals("samegoods") || actionId.equals(MAL_NEWPRODUCTDETAIL))) {
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
                this.getView().close();
            }
        }
        // After a detail form closes, the recommendation form refreshes its compare check marks
        // and this page refreshes its compare panel.
        if (actionId.equals(MAL_NEWPRODUCTDETAIL)) {
            String recommendedPageid = this.getPageCache().get("recommended_pageid");
            SessionManager sm = SessionManager.getCurrent();
            if( Objects.nonNull(recommendedPageid) && Objects.nonNull(sm)) {
                IFormView formView = sm.getView(recommendedPageid);
                formView.invokeOperation("update_compare_checkstatus");
                this.getView().sendFormAction(formView);
            }

            // The search control is shown again only when the add-compare form key is
            // "mal_addcomparegoods".
            this.getView().invokeOperation("refresh_compare");
            if( "mal_addcomparegoods".equals(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey()) )
                this.getView().setVisible(Boolean.TRUE, new String[]{"scmsearch"});
        }
    }

    private void showPriceTrend() {
        // Opens the price monitor modally for this goods, hiding the tabs listed in the
        // comma-separated pricemonitortab field.
        Object pricemonitortab = this.getModel().getValue("pricemonitortab");
        List<String> invisibletabs = new ArrayList<>(16);
        if (null != pricemonitortab) {
            // Empty pieces are skipped, so "a,,b" hides the tabs a and b.
            String[] tabs = String.valueOf(pricemonitortab).split(",");
            for (String tab : tabs) {
                if(StringUtils.isEmpty(tab)){
                    continue;
                }
                invisibletabs.add(tab);
            }
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_pricemonitordetail");

        MalGoods malGoods = getMalGoods();
        fsp.setCustomParam("goodsId", malGoods.getProductId());
        fsp.setCustomParam("source", malGoods.getPlatform());
        fsp.setCustomParam("org", getOrgId());
        fsp.setCustomParam("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
        fsp.setCustomParam("sourceForm", "mal_newproductdetail");//标识来源
        fsp.setCustomParam("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Shares the "samegoods" callback id, so closedCallBack treats its result like the
        // same-goods form.
        fsp.setCloseCallBack(new CloseCallBack(this, "samegoods"));
        this.getView().showForm(fsp);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // Opens the ladder price form for self-source goods and cancels the history price
        // operation when the price monitor would have no data.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "viewladderprice")) {
            Object goodsId = this.getPageCache().get(CACHE_PRODUCTID);
            Object goodsSource = this.getPageCache().get(CACHE_SOURCE);
            // 仅自营智慧采购商品才可以查看阶梯报价
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)) {
                // The goods id comes from the deprecated CACHE_PRODUCTID entry written by
                // initView, and the organization from the header field.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<String, Object>();
                detailParamMap.put("status", "1");
                detailParamMap.put("goodsId", goodsId);
                detailParamMap.put("orgId", getOrgId());
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), QUERYHISTORYPRICE)) {
            // Builds the same hidden-tab list as showPriceTrend, so the check covers the same tabs
            // the form will show.
            Object pricemonitortab = this.getModel().getValue("pricemonitortab");
            List<String> invisibletabs = new ArrayList<>(16);
            if (null != pricemonitortab) {
                String[] tabs = String.valueOf(pricemonitortab).split(",");
                for (String tab : tabs) {
                    if(StringUtils.isEmpty(tab)){
                        continue;
                    }
                    invisibletabs.add(tab);
                }
            }
            MalPriceMonitorService service = new MalPriceMonitorService();
            // The check uses the uncached goods from getNoDeatialMalGoods, built from the original
            // show parameters.
            if(!service.checkIsShowPriceMonitorForm(getNoDeatialMalGoods(), invisibletabs)){
                this.getView().showTipNotification(ResManager.loadKDString("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。","MalNewProductDetailPlugin_31", "scm-mal-formplugin", new Object[0]));
                // Cancelling here keeps afterDoOperation from opening an empty price-monitor form.
                args.setCancel(true);
            }
        }
    }
}
