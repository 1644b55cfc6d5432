/*
 * Runs a mall product detail form that loads one product when the form opens and then answers the
 * page's buttons, operations and search box. afterCreateNewData reads the form's custom
 * parameters, which supply either a passed product object, a pbd_goods id or JD data. It builds a
 * GoodsInfo from that input, fills the page through MalProductDetailUtil, and stores the product
 * id, the source and a JSON copy of the GoodsInfo in the page cache. beforeDoOperation and
 * addToCart later rebuild the product from that JSON. Click, row-click and search events reach
 * this plugin through the listeners added in registerListener and are passed on to shared utility
 * classes.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalJdProductUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.common.util.MalSearchUtils;
import kd.scm.mal.formplugin.util.MalAdd2OftenbuyUtil;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;

import net.sf.json.JSONObject;

public class MalProductDetailPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取默认币种Id
        String baseCurrencyId = MalOrderUtil.getDefaultCurrency();
        // The currency field is set only when a default currency id exists; otherwise it keeps
        // whatever the new data gave it.
        if (StringUtils.isNotBlank(baseCurrencyId)) {
            //设置默认币种
            this.getModel().setValue("currency", baseCurrencyId);
        }

        //给页面缓存设置商品Id缓存
        getPageCache().put("prod", "0");

        //商品信息实体
        GoodsInfo goodsInfo = null;
        //相似商品信息集合
        List<SkuGoodsInfo> similarList = null;
        //初始化加载购物车数量
        MalProductDetailUtil.updateCartNo(getControl("cartno"));
        //页面自定义参数
        Map<String, Object> params = this.getView().getFormShowParameter().getShowParameter().getCustomParams();

        // Any origin parameter that is present replaces the default and hides the search panel and
        // both add buttons, even when its value is "pur".
        String origin = "pur";//传值，pur:采购员商城，con：供应商商城，index：中央采购目录
        String temp_origin = (String) params.get("origin");
        if (temp_origin != null) {
            origin = temp_origin;
            this.getView().setVisible(false, "searchpanel", "add_cart_btn", "add_often_btn");
        }

        DynamicObject addressCombinationFill = MalAddressUtil.getDefaultAddress();
        // Stays an empty string when the user has no default address, and that value is still
        // passed on as the shipping address.
        String defaultAddressId = "";//用户默认收货地址Id;
        if (addressCombinationFill != null) {
            defaultAddressId = addressCombinationFill.getString("address");
        }

        //商品数据来源自身;
        // 商品Id
        Object prod = params.get("productDyn");
        // The four product parameters are checked one after another, not as alternatives. If
        // several are present, each later branch fills the page again and overwrites goodsInfo and
        // the cache entries, so the last one wins.
        if (prod != null) {
            // Products from the passed object or from pbd_goods hide the JD delivery-promise and
            // return-policy areas; the JD branches show them.
            this.getView().setVisible(false, "promisetips");

            this.getView().setVisible(false, "noreasontoreturn");
            //获取商品信息;
            goodsInfo = MalProductUtil.getProductInfo4Detail(JSONObject.fromObject(prod));
            goodsInfo.setShippingAddress(defaultAddressId);
            //填充页面字段
            fillField(goodsInfo, origin, similarList, 0);
            // The cached source is what beforeDoOperation later compares against ProductSourceEnum
            // to decide whether the wechat operation is allowed.
            getPageCache().put("CACHE_PRODUCTID", goodsInfo.getProductId());
            getPageCache().put("source", goodsInfo.getProductSource());
        }

        //商品数据来源pbd_goods
        String goodsId = (String) params.get("productSelfId");
        if (goodsId != null) {
            this.getView().setVisible(false, "promisetips");

            this.getView().setVisible(false, "noreasontoreturn");
            // Queries a single pbd_goods row by primary key. Long.valueOf throws
            // NumberFormatException if productSelfId is not numeric.
            DataSet dataSet_pbd_goods = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbd_goods",
                    "id,number,content,guarantee,packinglist,"
                            + "specification,thumbnail,picture1,picture2,picture3,picture4,"
                            + "centralpurtype,supplier.name,shopprice,taxprice,taxrate,source,mallstatus,unit.id,"
                            + "price,name,model,content_tag,specification_tag",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(goodsId))}, null).top(1);
            try {

                goodsInfo = MalProductUtil.getProductInfo4Detail(dataSet_pbd_goods);
                // When the data set yields no GoodsInfo, the page is not filled and the cache
                // entries from earlier branches are kept.
                if (goodsInfo != null) {
                    goodsInfo.setShippingAddress(defaultAddressId);
                    fillField(goodsInfo, origin, similarList, 0);//填充页面字段

                    getPageCache().put("CACHE_PRODUCTID", goodsInfo.getProductId());
                    getPageCache().put("source", goodsInfo.getProductSource());
                }

            } finally {
                // Closing in finally releases the DataSet even if filling the page throws.
                if (dataSet_pbd_goods != null) {
                    dataSet_pbd_goods.close();
                }
            }
        }

        //商品数据来源京东
        //商品跳转传参
        String prod2 = (String) params.get("productJD");
        if (prod2 != null) {
            this.getView().setVisible(true, "promisetips");

            this.getView().setVisible(true, "noreasontoreturn");
            goodsInfo = MalJdProductUtil.getJdProdInfo4Detail(prod2);
            String label = ResManager.loadKDString("京东商城", "MalProductDetailPlugin_0",
                    "scm-mal-formplugin", new Object[0]);
            // The supplier is shown as the localized JD mall label, and the product number reuses
            // the product id.
            goodsInfo.setSupplier(label);
            goodsInfo.setProductNumber(goodsInfo.getProductId());
            goodsInfo.setShippingAddress(defaultAddressId);
            fillField(goodsInfo, origin, similarList, 0);//填充页面字段

            getPageCache().put("CACHE_PRODUCTID", goodsInfo.getProductId());
            getPageCache().put("source", goodsInfo.getProductSource());
        }

        //京东商品跳转传参
        String prod3 = (String) params.get("productJdSku");
        if (prod3 != null) {
            this.getView().setVisible(true, "promisetips");

            this.getView().setVisible(true, "noreasontoreturn");
            goodsInfo = JdApiUtil.getJdProdDetail(prod3, false);
            //获取相似商品信息;
            similarList = JdApiUtil.getJdSimilarSku(prod3);
            //商品详情;
            String label = ResManager.loadKDString("京东商城", "MalProductDetailPlugin_0",
                    "scm-mal-formplugin", new Object[0]);
            goodsInfo.setSupplier(label);
            goodsInfo.setProductNumber(goodsInfo.getProductId());
            goodsInfo.setShippingAddress(defaultAddressId);
            //获取承诺描述信息
            if (null == MalAddressUtil.getAdmindivisionById(defaultAddressId)) {
                goodsInfo.setPromiseTips(null);
            } else {
                //获取行政区划全称并转换为京东地址Id
                DynamicObject address = MalAddressUtil.getAdmindivisionById(defaultAddressId);
                if (address != null) {
                    String fullName = address.getString("fullname");
                    // The platform's division full name is turned into a JD address id, which
                    // getJDPromiseTips needs together with the product id.
                    String jdAddr = MalProductDetailUtil.bdAddrFullName2JDAddrId(fullName);
                    //承诺描述信息
                    String promiseStr = MalProductDetailUtil.getJDPromiseTips(goodsInfo.getProductId(), jdAddr);
                    goodsInfo.setPromiseTips(promiseStr);
                }
            }
            //无理由返回类型信息
            Map<String, String> noReasonToReturnType = JdApiUtil.getNoReasonToReturnType(prod3);
            // The result map is keyed by SKU, so only the entry for this SKU is used. A missing
            // entry becomes an empty text, and a present one gets the localized tip prefix.
            String noReasonToReturnText = noReasonToReturnType.get(prod3);

            if (noReasonToReturnText != null) {
                String label1 = ResManager.loadKDString("温馨提示：", "MalProductDetailPlugin_1",
                        "scm-mal-formplugin", new Object[0]);
                noReasonToReturnText = label1 + noReasonToReturnText;
            } else {
                noReasonToReturnText = "";
            }

            goodsInfo.setNoReasonToReturnText(noReasonToReturnText);
            fillField(goodsInfo, origin, similarList, 0);//填充页面字段

            getPageCache().put("CACHE_PRODUCTID", goodsInfo.getProductId());
            getPageCache().put("source", goodsInfo.getProductSource());
        }

        // Written once, after all branches, so it reflects the last goodsInfo assigned. If no
        // product parameter was given, goodsInfo is still null here.
        getPageCache().put("CACHE_GOODSINFO", SerializationUtils.toJsonString(goodsInfo));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册卡片分录行点击监听
        CardEntry entry1 = (CardEntry) getControl("entryentity1");
        entry1.addRowClickListener(this);
        CardEntry entry2 = (CardEntry) getControl("entryentity2");
        entry2.addRowClickListener(this);
        CardEntry entry3 = (CardEntry) getControl("entryentity3");
        entry3.addRowClickListener(this);
        CardEntry entry4 = (CardEntry) getControl("entryentity4");
        entry4.addRowClickListener(this);
        CardEntry entry5 = (CardEntry) getControl("entryentity5");
        entry5.addRowClickListener(this);

        // The add-to-cart button and the five image buttons all report to click(), which tells
        // them apart by control key.
        Button addcart_btn = (Button) this.getView().getControl("add_cart_btn");
        Button imageap1 = (Button) this.getView().getControl("imageap1");
        Button imageap2 = (Button) this.getView().getControl("imageap2");
        Button imageap3 = (Button) this.getView().getControl("imageap3");
        Button imageap4 = (Button) this.getView().getControl("imageap4");
        Button imageap5 = (Button) this.getView().getControl("imageap5");
        addcart_btn.addClickListener(this);
        imageap1.addClickListener(this);
        imageap2.addClickListener(this);
        imageap3.addClickListener(this);
        imageap4.addClickListener(this);
        imageap5.addClickListener(this);

        // The cart and order panels are containers, not buttons, so click() checks for them
        // separately.
        Container mycartflex = (Container) this.getView().getControl("mycartflex");
        mycartflex.addClickListener(this);

        Search searchSearchap = (Search) this.getView().getControl("searchap");
        searchSearchap.addEnterListener(this);

        Container myorderflex = (Container) this.getView().getControl("myorderflex");
        myorderflex.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MalProductDetailUtil.setselectRows(getView());
        ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // One handler serves all five card entries; MalProductDetailUtil works out from the event
        // which row was clicked.
        MalProductDetailUtil.RowClick(this.getView(), evt);
    }

    private void fillField(GoodsInfo goodsInfo, String origin, List<SkuGoodsInfo> similarList, int row) {
        // Passes null as the fourth argument; every call in this plugin uses row 0.
        MalProductDetailUtil.setField(goodsInfo, origin, similarList, null, this.getView(), row);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Checks run with row index 0 before each property change is applied.
        MalProductDetailUtil.beforeTips(this.getView(), e, 0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        Container container = null;
        String keyBtn = "";
        // For a container click the button stays null and the key stays empty, yet showImg below
        // is still called on every click.
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
            keyBtn = button.getKey();
        } else if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();
        }
        MalProductDetailUtil.showImg(button, keyBtn, this.getView());
        if (container != null && "mycartflex".equals(container.getKey())) {
            // The show type is read from the form's show parameter so the cart opens the same way
            // this page was shown; the order page below does the same.
            MainPageUtils.jumpToCart(getView(), MainPageUtils.getShowType(getView().getFormShowParameter()));
        }
        if (container != null && "myorderflex".equals(container.getKey())) {
            MainPageUtils.jumpToOrder(getView(), MainPageUtils.getShowType(getView().getFormShowParameter()));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        GoodsInfo goodsInfo = MalProductDetailUtil.getGoodsInfo(getPageCache().get("CACHE_GOODSINFO"));
        // No cached product means no operation logic runs, and the operation itself is not
        // cancelled.
        if (null == goodsInfo) {
            return;
        }
        String source = getPageCache().get("source");

        // The operation key chooses among the branches below; each key matches at most one of
        // them.
        String key = ((AbstractOperate) event.getSource()).getOperateKey();
        String pk = goodsInfo.getProductId();
        if (StringUtils.equals("wechat", key)) {
            // 第三方区分 source
            if (source.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getName())
                    || source.equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                String label = ResManager.loadKDString("第三方商城暂不支持发起客服沟通。", "MalProductDetailPlugin_2",
                        "scm-mal-formplugin", new Object[0]);
                this.getView().showMessage(label);
                event.setCancel(true);
                return;
            } else {
                MalProductDetailUtil.weChat(getView(), pk);
            }
        }
        if ("addcart".equals(key)) {
            addToCart(pk, source);
        }
        if ("entercart".equals(key)) {
            MainPageUtils.jumpToCart(getView(), MainPageUtils.getShowType(getView().getFormShowParameter()));
        }
        if ("enterorder".equals(key)) {
            MainPageUtils.jumpToOrder(getView(), MainPageUtils.getShowType(getView().getFormShowParameter()));
        }

        //处理添加常购商品逻辑
        if ("add2oftenbuy".equals(key)) {

            // Uses the source stored in GoodsInfo and compares only with enum values. Sources that
            // are neither self-built nor JD add nothing.
            if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsInfo.getProductSource())) {
                //自建商品添加常购商品
                MalAdd2OftenbuyUtil.add2OftenbuyFromSelf(pk, getView());
            } else if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(goodsInfo.getProductSource())) {
                //京东商品添加常购商品
                Map<String, String> param = new HashMap<>(1);
                // A JD product has no local record, so its id, name and image path are sent as a
                // parameter map.
                param.put("often_goods", pk);
                param.put("often_name", goodsInfo.getProductName());
                param.put("often_pic", goodsInfo.getProductImgPath());
                MalAdd2OftenbuyUtil.add2OftenbuyFromJD(param, getView());
            }
        }
    }

    private void addToCart(String pk, String source) {
        //添加到购物车
        boolean isAddSuccess = MalAddToCartHelper.addCart(pk, source);
        // On success the cart count label is refreshed before the notification, which starts with
        // the product name read back from the cached JSON and a tab.
        if (isAddSuccess) {
            //刷新购物车数量
            MalProductDetailUtil.updateCartNo(getControl("cartno"));
            String str = ResManager.loadKDString("添加购物车成功。", "MalProductDetailPlugin_3",
                    "scm-mal-formplugin", new Object[0]);
            this.getView().showSuccessNotification(MalProductDetailUtil.getGoodsInfo(getPageCache().get("CACHE_GOODSINFO")).getProductName() + "\t" + str);
        } else {
            // Any false result from addCart shows this message, which says the product has been
            // taken off the shelf.
            String str = ResManager.loadKDString("添加购物车失败，商品已下架。", "MalProductDetailPlugin_4",
                    "scm-mal-formplugin", new Object[0]);
            this.getView().showErrorNotification(MalProductDetailUtil.getGoodsInfo(getPageCache().get("CACHE_GOODSINFO")).getProductName() + "\t" + str);
        }
    }

    @Override
    public void search(SearchEnterEvent event) {
        // The search box key and the page's show type are passed so the results page opens from
        // this form in the same mode.
        MalSearchUtils.toSearch("searchap", event, this, MainPageUtils.getShowType(getView().getFormShowParameter()));
    }

}
