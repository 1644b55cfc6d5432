/*
 * Runs a card-style mall home page. It attaches click, row-click, hyperlink and search handlers to
 * up to eight product card grids and to the cart and order shortcuts, fills the page when new data
 * is created, and sends each event to a navigation or cart action. Each card's controls share a
 * numeric suffix, as in grid "search_entryentity" + n or button "add_cart_btn-n". Handlers parse
 * that suffix back out to read the matching "searchgoods_pk", "productgoods_source" and
 * "searchgoods_name" fields. The "opentype" placed in the page cache is passed on through
 * MainPageUtils.getShowType by every navigation.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.common.util.MalSearchUtils;
import kd.scm.mal.formplugin.util.MalAdd2OftenbuyUtil;

import net.sf.json.JSONObject;

public class MalCardMainPagePlugin extends AbstractFormPlugin
    implements RowClickEventListener, HyperLinkClickListener, SearchEnterListener, ClickListener, TreeNodeClickListener {

    /**
     * Used only to log the page-open time and the product id and source of a clicked hyperlink.
     */
    private static Log log = LogFactory.getLog(MalCardMainPagePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // EntryGrid
        for (int i = 0; i < 8; i++) {
            EntryGrid sendgrid = getView().getControl("search_entryentity" + i);
            if (sendgrid != null) {
                sendgrid.addRowClickListener(this);
                sendgrid.addHyperClickListener(this);
            }
        }

        // Unlike the card controls, these fixed controls are used without null checks, so the
        // layout must contain every one of them.
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);

        Container myorderflex = getView().getControl("myorderflex");
        myorderflex.addClickListener(this);

        Vector vectorap = getView().getControl("ordervectorap");
        vectorap.addClickListener(this);

        Label myorder = getView().getControl("myorder");
        myorder.addClickListener(this);

        Container cartButton = getView().getControl("mycartflex");
        cartButton.addClickListener(this);

        Vector vectorap1 = getView().getControl("cartvectorap");
        vectorap1.addClickListener(this);

        Label mycart = getView().getControl("mycart");
        mycart.addClickListener(this);

        // The count label is clickable too and leads to the cart, as the cart icon and text do.
        Label cartno = getView().getControl("cartno");
        cartno.addClickListener(this);
        // The add-to-cart, image and often-buy controls use "-" before the suffix, which click
        // later splits on.
        for (int i = 0; i < 8; i++) {
            Button addCartBtn = getView().getControl("add_cart_btn" + "-" + i);
            if (addCartBtn != null) {
                addCartBtn.addClickListener(this);
            }
        }
        
        for (int i = 0; i < 8; i++) {
            Container imgContainer = getControl("card_img_content" + "-" + i);
            if(imgContainer!=null) {
                imgContainer.addClickListener(this);
            }
        }

        for(int i=0;i<8;i++) {
            Button addOftenbuyBtn = getView().getControl("add_oftenbuy_btn" + "-" + i);
            if (addOftenbuyBtn != null) {
                addOftenbuyBtn.addClickListener(this);
            }
        }
        // Sets the cart count as soon as listeners are registered, so the label is right before
        // any data is loaded.
        updateCartNo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long start = System.currentTimeMillis();
        super.afterCreateNewData(e);
        // The currency field is set only when a non-blank default currency exists; otherwise it
        // keeps its value.
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("currency", MalOrderUtil.getDefaultCurrency());
        }
        updateCartNo();
        // 首页广告栏图片
        Image homePic = getView().getControl("homepic");
        if (homePic != null) {
            homePic.setUrl("");
        }
        // "customfilter" is optional. When present, its string form is parsed as a JSON object,
        // and only its "opentype" key is used.
        Map<String, Object> erpParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        Object customfilter = erpParams.get("customfilter");
        if (customfilter != null) {
            String openTpye = String.valueOf(customfilter);
            JSONObject jo = JSONObject.fromObject(openTpye);
            if (jo.containsKey("opentype")) {
                // Every later detail, cart, order and search navigation reads this cached value
                // back through MainPageUtils.getShowType.
                this.getPageCache().put("opentype", jo.getString("opentype"));
            }
        }
        // Builds the page content for the default mall's value, using this view, model and page
        // cache.
        MainPageUtils.showMainPage(MainPageUtils.getDefaultMal().getVal(), getView(), getModel(), getPageCache());
        // Logs the elapsed milliseconds from the start of afterCreateNewData.
        log.info("-->打开首页耗时0：" + String.valueOf(System.currentTimeMillis() - start) + "ms");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        CardEntry button = (CardEntry) event.getSource();
        FormDataModel model = (FormDataModel) button.getModel();
        // The suffix is the key's last character. For key "search_entryentity3" this gives '3',
        // and appending a char to a String adds the character itself, so the field read is
        // "searchgoods_pk3". Only one-digit suffixes fit, which matches the 0 to 7 loops.
        char index = button.getKey().charAt(button.getKey().length() - 1);
        String productId = (String) model.getValue("searchgoods_pk" + index);
        String source = (String) model.getValue("productgoods_source" + index);
        log.info("@@productId:" + productId);
        log.info("@@source:" + source);
        // 跳转到商品详情
        MainPageUtils.showDetailPage(this.getView(), productId, source, (String) model.getValue("searchgoods_name" + index),
            MainPageUtils.getShowType(this.getPageCache()));
    }

    /**
     * The index is the card suffix as a string. The matching grid must have a selected row,
     * because only the first selected row is read.
     */
    private void addToCart(String index) {

        int[] selectedIndexs = getSelectIndex(index);
        DynamicObject selectDObject = getSelectedDyObject(selectedIndexs, index);

        // String.valueOf turns a null field value into the text "null" instead of leaving it null.
        String pk = String.valueOf(selectDObject.getString("searchgoods_pk" + index));
        String source = String.valueOf(selectDObject.getString("productgoods_source" + index));
        // The cart count is refreshed only when addCart reports success. Either notification
        // starts with the product name followed by a tab.
        boolean isAddSuccess = MalAddToCartHelper.addCart(pk, source);
        if (isAddSuccess) {
            updateCartNo();
            getView().showSuccessNotification(selectDObject.getString("searchgoods_name" + index) + "\t"
                + ResManager.loadKDString("添加购物车成功。", "MalCardMainPagePlugin_0", "scm-mal-formplugin"));
        } else {
            getView().showErrorNotification(selectDObject.getString("searchgoods_name" + index) + "\t"
                + ResManager.loadKDString("添加购物车失败。", "MalCardMainPagePlugin_1", "scm-mal-formplugin"));
        }
    }

    /**
     * 更新购物车数字
     */
    private void updateCartNo() {
        Label cartNo = getControl("cartno");
        // The number comes from MalProductUtil and replaces the label text.
        int currNo = MalProductUtil.getCartNumber();
        cartNo.setText(String.valueOf(currNo));
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Hands the search to MalSearchUtils with the search control key and the cached show type,
        // so results open in the same way as other navigation.
        MalSearchUtils.toSearch("searchap", searchEnterEvent, this,
            MainPageUtils.getShowType(this.getPageCache()));
    }

    /**
     * get selected index
     */
    private int[] getSelectIndex(String index) {
        EntryGrid grid = this.getView().getControl("search_entryentity" + index);
        int[] selectedIndexs = grid.getEntryState().getSelectedRows();
        return selectedIndexs;
    }

    /**
     * get selected obj
     */
    private DynamicObject getSelectedDyObject(int[] selectedIndexs, String index) {
        EntryGrid grid = this.getView().getControl("search_entryentity" + index);
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        // Only the first selected row is used, even when several rows are selected.
        DynamicObject entryObject = gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
        return entryObject;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        Container container = null;
        // A source that is neither a Button nor a Container leaves both references null, and no
        // branch below runs.
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
        } else if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();
        }
        // 跳转至购物车
        if (container != null && "mycartflex".equals(container.getKey())) {
            MainPageUtils.jumpToCart(this.getView(), MainPageUtils.getShowType(this.getPageCache()));
        }
        if (button != null && ("cartvectorap".equals(button.getKey()) || "mycart".equals(button.getKey())
            || "cartno".equals(button.getKey()))) {
            MainPageUtils.jumpToCart(this.getView(), MainPageUtils.getShowType(this.getPageCache()));
        }
        // The key is split on "-". For "add_cart_btn-5" this gives ["add_cart_btn", "5"], so
        // addToCart("5") is called. A key without "-" splits to itself, and && skips the [1]
        // access when the prefix does not match.
        if (button != null && "add_cart_btn".equals(button.getKey().split("-")[0])) {
            addToCart(button.getKey().split("-")[1]);
        }
        if (container != null && "myorderflex".equals(container.getKey())) {
            MainPageUtils.jumpToOrder(this.getView(), MainPageUtils.getShowType(this.getPageCache()));
        }
        if (button != null && ("ordervectorap".equals(button.getKey()) || "myorder".equals(button.getKey()))) {
            MainPageUtils.jumpToOrder(this.getView(), MainPageUtils.getShowType(this.getPageCache()));
        }
        // A container key such as "card_img_content-2" opens the detail page using
        // "searchgoods_pk2", "productgoods_source2" and "searchgoods_name2" from the container's
        // model.
        if (container != null && StringUtils.equals("card_img_content",container.getKey().split("-")[0])) {
            String productId = String.valueOf(container.getModel().getValue("searchgoods_pk" + container.getKey().split("-")[1]));
            String source = String.valueOf(container.getModel().getValue("productgoods_source"+container.getKey().split("-")[1]));
            // 跳转到商品详情
            MainPageUtils.showDetailPage(this.getView(), productId,source,String.valueOf(container.getModel().getValue("searchgoods_name"+container.getKey().split("-")[1])),MainPageUtils.getShowType(this.getPageCache()));
        }
        if(button != null && "add_oftenbuy_btn".equals(button.getKey().split("-")[0])) {
            // 获取商品标识，判断来源
            int[] selectIndexs = getSelectIndex(button.getKey().split("-")[1]);
            String suffix=button.getKey().split("-")[1];
            // Unlike addToCart, these fields are read from the page model at the grid's first
            // selected row.
            String goodsid=(String)getModel().getValue("searchgoods_pk"+suffix,selectIndexs[0]);
            String goodsource=(String)getModel().getValue("productgoods_source"+suffix,selectIndexs[0]);
            // Own-source goods are matched on the enum's value, JD goods on its name. Any other
            // source adds nothing.
            if(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsource)) {
                MalAdd2OftenbuyUtil.add2OftenbuyFromSelf(goodsid, getView());
            }
            else if(ProductSourceEnum.PRODUCTSOURCE_JD.getName().equals(goodsource)) {
                // 京东商品单独调用京东API
                Map<String,String> oftenbuyMap=new HashMap<>(1);
                // Builds the map passed to add2OftenbuyFromJD under keys often_goods, often_name
                // and often_pic.
                oftenbuyMap.put("often_goods", goodsid);
                // The JD product detail, fetched by goods id, supplies the name and image path put
                // into the map.
                GoodsInfo jdProdDetail = JdApiUtil.getJdProdDetail(goodsid,false);
                oftenbuyMap.put("often_name", jdProdDetail.getProductName());
                oftenbuyMap.put("often_pic", jdProdDetail.getProductImgPath());
                MalAdd2OftenbuyUtil.add2OftenbuyFromJD(oftenbuyMap,getView());
            }
        }
    }
}
/**
 * @Description 卡片式布局首页插件
 * @ClassName MalCardMainPagePlugin
 */
