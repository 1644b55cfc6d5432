/*
 * Static helpers for a product-detail form: they fill the form from a GoodsInfo, switch between
 * sibling skus when a sales attribute is clicked, and refresh stock and delivery tips when the
 * shipping division changes. setField writes the page-cache entries that the navigation code reads
 * later: "pk", "dim", "sn", the per-dimension row indexes i, j, k, l and p, and the id sets sku1
 * to sku5. setselectRows then restores those selections. RowClick passes the clicked row to
 * getMalSku, which resolves a sku with the getSnSkus or getJdSku matchers, and getMalTip opens
 * that sku's page. Because of these shared cache keys, setField must run before setselectRows, and
 * both before any row click is handled. The remaining helpers cover address-code conversion, image
 * switching, supplier chat, the cart page, and price and goods-class queries.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.ImageInfo;
import kd.scm.common.ecapi.entity.SaleAttrInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.entity.SnCharacterInfo;
import kd.scm.common.ecapi.entity.SnGoodsInfo;
import kd.scm.common.ecapi.entity.StockInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SupplierChatEngineUtil;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.mal.formplugin.jdcenter.JdStockCenter;

import net.sf.json.JSONObject;

/**
 * Every member is static and takes the view or data it works on as a parameter, so none of these
 * helpers touches plugin instance state; callers invoke them from their own form plugins.
 */
@Deprecated
public class MalProductDetailUtil extends AbstractFormPlugin {

    /**
     * Label key for the central purchase type text, which setField sets to a localized
     * signed-product marker when the goods flag is "1".
     */
    public static final String CENTRALPURTYPE = "centralpurtype";

    /**
     * Stock label key; setField and beforeTips write stock text to it, and it is hidden for
     * ECPLATFORM_SELF goods.
     */
    public static final String STOCK = "stock";

    /**
     * Page cache key holding the product source value; getMalTip forwards it as productsource, and
     * beforeTips returns at once when it is absent.
     */
    public static final String CACHE_SOURCE = "source";

    /**
     * Main picture control; showImg and setField write the full picture URL here, while imageap1
     * to imageap5 are the thumbnails beside it.
     */
    public static final String DETAIL_IMAGEAP = "imageap";

    public static final String DETAIL_IMAGEAP1 = "imageap1";

    public static final String DETAIL_IMAGEAP2 = "imageap2";

    public static final String DETAIL_IMAGEAP3 = "imageap3";

    public static final String DETAIL_IMAGEAP4 = "imageap4";

    public static final String DETAIL_IMAGEAP5 = "imageap5";

    public static final String DETAIL_NAME = "name";

    public static final String DETAIL_PRICE = "price";

    public static final String DETAIL_SUPPLIER = "supplier";

    public static final String DETAIL_PROTOCOL = "protocolno";

    /**
     * Model field that setField fills with the product number, the same value it caches under
     * "pk".
     */
    public static final String DETAIL_PRODUCT_PK = "product_pk";

    public static final String DETAIL_UNIT = "unit";

    public static final String HTML_DETAIL = "html_detail";

    public static final String HTML_PARAM = "html_param";

    public static final String HTML_WARE = "html_ware";

    public static final String HTML_AFTERSALE = "html_aftersale";

    public static final String TAXRATE = "taxrate";

    /**
     * Minimum order quantity field; setField writes BigDecimal.ZERO when GoodsInfo carries none.
     */
    public static final String MINORDERQTY = "minorderqty";

    /**
     * Available quantity field, filled only for ECPLATFORM_SELF goods whose quantity is above zero
     * and hidden in every other case.
     */
    public static final String DETAIL_AVAILABLEQTY = "availableqty";

    /**
     * Page cache key for the product id that beforeTips sends to the stock and promise-tip
     * lookups; this class reads it but never writes it.
     */
    public final static String CACHE_PRODUCTID = "CACHE_PRODUCTID";

    /**
     * Page cache key for the GoodsInfo JSON that showImg turns back into an object through
     * getGoodsInfo.
     */
    public final static String CACHE_GOODSINFO = "CACHE_GOODSINFO";

    public final static String JUMP_PRODUCTSELFID = "productSelfId";

    public static final String DETAIL_ADD_CART_BTN = "add_cart_btn";

    public static final String MYCART_FLEX = "mycartflex";

    public static final String JUMP_ORIGIN = "origin";

    public static final String JUMP_PRODUCTDYN = "productDyn";

    public static final String JUMP_PRODUCTJD = "productJD";

    /**
     * Holds the same text as the literal parameter name that getMalTip puts in its URL and
     * parameter map.
     */
    public static final String JUMP_PRODUCTJDSKU = "productJdSku";

    /**
     * Serves both as the Html control key and as the page cache key under which setField stores
     * the shipping text plus promise tips; beforeTips rebuilds that text later.
     */
    public final static String PROMISETIPS = "promisetips";

    /**
     * Full-width full stop; beforeTips keeps the cached tip text up to its first occurrence and
     * appends fresh promise tips after it.
     */
    public static final String TIPS_PATTERN = "。";

    public static final String MYORDER_FLEX = "myorderflex";

    public static final String NOREASONTORETURN_TEXT = "noreasontoreturn";

    public final static String URL = "";

    /**
     * @param skuId       商品Id
     * @param jdAddrIdStr 京东地址编码（省_市_县_镇）
     * @return 京东配送时效提示
     */
    public static String getJDPromiseTips(String skuId, String jdAddrIdStr) {
        // Returns the empty string unless a code with non-blank province, city and county parts is
        // given, so callers can display the result without a null check.
        String res = "";
        if (StringUtils.isNotBlank(jdAddrIdStr)) {
            // The code is split on underscores into the four levels, in the order given in the
            // Javadoc.
            String[] address = jdAddrIdStr.split("_");
            if (StringUtils.isNotBlank(address[0]) && StringUtils.isNotBlank(address[1])
                    && StringUtils.isNotBlank(address[2])) {
                // A blank town part is sent as "0"; for "11_22_33_ " the fourth part is a single
                // space, which counts as blank, so the call receives 11, 22, 33 and "0".
                if (StringUtils.isBlank(address[3])) {
                    address[3] = "0";
                }
                res = JdApiUtil.getPromiseTips(skuId, address[0], address[1], address[2], address[3]);
            }
        }

        return res;
    }

    public static void weChat(IFormView view, String pk) {
        // Loads the full pbd_goods record by primary key only to read its supplier, which
        // SupplierChatEngineUtil turns into a result map.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(pk, "pbd_goods").getDynamicObject("supplier");
        Map<String, Object> resultMap = SupplierChatEngineUtil.createSupplierChat(supplier);

        // Success is reported as the string "true" under "succed"; the value under "data" is then
        // passed as the openId.
        if ("true".equals(resultMap.get("succed"))) {
            // A new YzjContextMenuClickPlugin is bound to the caller's view, so its createAndChat
            // call runs against that view with chattype "chat_pc" and an empty userName.
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            yzj.setView(view);
            Map<String, Object> mData = new HashMap<>();
            mData.put("openId", resultMap.get("data"));
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");
            yzj.yzjInterface("createAndChat", mData);
        } else {
            // On failure the map's "message" entry is shown to the user.
            view.showMessage(resultMap.get("message").toString());
        }
    }

    /**
     * Blank input yields a new, empty GoodsInfo instead of null, so callers such as showImg can
     * call getters directly; any other text is parsed as GoodsInfo JSON.
     */
    public static GoodsInfo getGoodsInfo(String goodsinfo) {
        if (StringUtils.isNotBlank(goodsinfo)) {
            GoodsInfo goodsInfo = (GoodsInfo) SerializationUtils.fromJsonString(goodsinfo, GoodsInfo.class);
            return goodsInfo;
        }
        return new GoodsInfo();
    }

    @Deprecated
    public static void updateCartNo(Control control) {
        // The control is cast before the null check; a null control casts to null, so only the
        // text update is skipped while the cart count is still read.
        Label cartNo = (Label) control;
        int currNo = MalProductUtil.getCartNumber();
        if (cartNo != null) {
            cartNo.setText(String.valueOf(currNo));
        }
    }

    /**
     * 将地址全称转换为京东地址编码（省_市_县_0）
     */
    public static String bdAddrFullName2JDAddrId(String fullName) {

        // Only names with more than two underscore-separated parts are converted; others return
        // "", which getJDPromiseTips turns into "" and getJDProductStock into "0".
        String jdAddrIdStr = "";
        if (fullName.split("_").length > 2) {
            // Underscores are removed, so the address lookup receives the joined name; "A_B_C"
            // becomes "ABC".
            String addrName = fullName.replace("_", "");
            JSONObject jdAddr = JSONObject.fromObject(JdApiUtil.getAddressJonString(addrName));
            // The town level is always "0", so the result has four parts; provinceId 1, cityId 2
            // and countyId 3 give "1_2_3_0".
            jdAddrIdStr = jdAddr.getString("provinceId") + "_" + jdAddr.getString("cityId") + "_"
                    + jdAddr.getString("countyId") + "_0";
        }

        return jdAddrIdStr;
    }

    /**
     * Returns the entity rows selected in the named entry grid, in the order the grid reports
     * their indexes.
     */
    public static List<DynamicObject> getSelectObject(IFormView view, String entryKey) {
        EntryGrid grid = (EntryGrid) view.getControl(entryKey);
        IDataModel model = view.getModel();
        // Stays an empty list when the control, the model or the grid's entry state is missing, so
        // callers can test size instead of null.
        List<DynamicObject> selectedRows = new ArrayList<>();
        if (Objects.nonNull(grid) && Objects.nonNull(model)) {
            if (Objects.nonNull(grid.getEntryState())) {
                int[] selectedIndexs = grid.getEntryState().getSelectedRows();
                selectedRows = new ArrayList<>(selectedIndexs.length);
                for (int i = 0; i < selectedIndexs.length; i++) {
                    selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
                }
            }
        }
        return selectedRows;
    }

    /**
     * Handles a click on a sales-attribute row: it resolves the sku for the new attribute
     * combination and opens that sku's detail form.
     */
    public static void RowClick(IFormView view, RowClickEvent evt) {

        // The "show" and "index" cache entries are written by setselectRows. While show is
        // "onshow", each call counts index down by one and returns without navigating.
        String show = (String) view.getPageCache().get("show");
        // index must already be cached, because parseInt fails on a missing entry; setselectRows
        // has to run before the first row click arrives.
        Integer index = Integer.parseInt(view.getPageCache().get("index"));
        if ("onshow".equals(show)) {
            Integer integer = index;
            index--;
            view.getPageCache().put("index", String.valueOf(index));
        }
        // Trace: setselectRows caches index 3, and three calls arrive while show is "onshow". They
        // leave 2, 1 and 0, the third call switches show to "show", and only a later click
        // navigates.
        if (index == 0) {
            view.getPageCache().put("show", "show");
        }

        // The local show still holds the value read on entry, so the call that brings index to
        // zero also returns here.
        if ("onshow".equals(show)) {
            return;
        }
        EntryGrid grid = (EntryGrid) evt.getSource();
        String entryKey = grid.getKey();
        // dim and pk come from setField; dim is the number of attribute dimensions and pk the
        // product number currently shown.
        Integer dim = Integer.parseInt(view.getPageCache().get("dim"));
        String pk = view.getPageCache().get("pk");
        String malSku = getMalSku(view, dim, pk, entryKey);
        String name = null;
        // The cached "prod" flag picks the target form: "0" gives mal_productdetail, "1" gives
        // mal_newproductdetail, and any other value leaves name null for getMalTip.
        if ("0".equals(view.getPageCache().get("prod"))) {
            name = "mal_productdetail";
        } else if ("1".equals(view.getPageCache().get("prod"))) {
            name = "mal_newproductdetail";
        }
        getMalTip(view, pk, malSku, name);
    }

    /**
     * 根据当前选中的销售属性行，定位对应的商品sku（苏宁按sn维度，其他按京东多维度）
     */
    public static String getMalSku(IFormView view, Integer dim, String pk, String entryKey) {
        String sku = null;
        // The skuidsN names are entry fields that hold each attribute row's sku ids. The skuN
        // names are page cache keys that setField fills with the id set of the current product's
        // row in dimension N.
        String skuids1 = "skuids1", skuids2 = "skuids2", skuids3 = "skuids3";
        String skuids4 = "skuids4", skuids5 = "skuids5";

        /** 京东多维度 **/
        String sku1 = "sku1", sku2 = "sku2", sku3 = "sku3";
        String sku4 = "sku4", sku5 = "sku5";
        // Each matcher uses only the first selected row of the clicked entry.
        List<DynamicObject> selectedRows = MalProductDetailUtil.getSelectObject(view, entryKey);
        // The "sn" marker, written by setField when SnGoodsInfo data was supplied, selects
        // matching on equal single ids; without it, the cached id sets are intersected.
        if (null != view.getPageCache().get("sn")) {
            // With one dimension the clicked row's ids are the answer: "[101]" loses its brackets
            // and is trimmed to "101".
            if (dim == 1) {
                if (selectedRows.size() > 0) {
                    String strid = selectedRows.get(0).getString(skuids1);
                    String strip = StringUtils.strip(strid, "[]");
                    sku = strip.trim();
                }
            } else if (dim == 2) {
                // The clicked entry's field always comes first and the other dimensions follow, so
                // each matcher starts from the clicked value and checks it against the current
                // selection in every other dimension.
                if ("entryentity1".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids1, skuids2);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids2, skuids1);
                }
            } else if (dim == 3) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids1, skuids2, skuids3);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids2, skuids1, skuids3);
                } else if ("entryentity3".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids3, skuids1, skuids2);
                }
            } else if (dim == 4) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids1, skuids2, skuids3, skuids4);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids2, skuids1, skuids3, skuids4);
                } else if ("entryentity3".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids3, skuids1, skuids2, skuids4);
                } else if ("entryentity4".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids4, skuids1, skuids2, skuids3);
                }
            } else if (dim == 5) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids1, skuids2, skuids3, skuids4, skuids5);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids2, skuids1, skuids3, skuids4, skuids5);
                } else if ("entryentity3".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids3, skuids1, skuids2, skuids4, skuids5);
                } else if ("entryentity4".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids4, skuids1, skuids2, skuids3, skuids5);
                } else if ("entryentity5".equals(entryKey)) {
                    sku = getSnSkus(view, selectedRows, skuids5, skuids1, skuids2, skuids3, skuids4);
                }
            }
        } else {
            if (dim == 1) {
                if (selectedRows.size() > 0) {
                    String strid = selectedRows.get(0).getString(skuids1);
                    String strip = StringUtils.strip(strid, "[]");
                    sku = strip.trim();
                }
            } else if (dim == 2) {
                if ("entryentity1".equals(entryKey)) {
                    // Example with two dimensions: a click on an entryentity1 row whose skuids1 is
                    // "[101, 102]", while sku2 holds "[102, 202]", returns "102", the only sku
                    // that has the clicked first value and the current second value.
                    sku = getJdSku(view, selectedRows, skuids1, sku2);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids2, sku1);
                }
            } else if (dim == 3) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids1, sku2, sku3);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids2, sku1, sku3);
                } else if ("entryentity3".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids3, sku1, sku2);
                }
            } else if (dim == 4) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids1, sku2, sku3, sku4);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids2, sku1, sku3, sku4);
                } else if ("entryentity3".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids3, sku1, sku2, sku4);
                } else if ("entryentity4".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids4, sku1, sku2, sku3);
                }
            } else if (dim == 5) {
                if ("entryentity1".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids1, sku2, sku3, sku4, sku5);
                } else if ("entryentity2".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids2, sku1, sku3, sku4, sku5);
                } else if ("entryentity3".equals(entryKey)) {
                    // For entries 3 to 5 the other sets are passed as sku2 then sku1. getJdSku
                    // intersects all of them, so this order only decides which common id wins when
                    // more than one is shared.
                    sku = getJdSku(view, selectedRows, skuids3, sku2, sku1, sku4, sku5);
                } else if ("entryentity4".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids4, sku2, sku1, sku3, sku5);
                } else if ("entryentity5".equals(entryKey)) {
                    sku = getJdSku(view, selectedRows, skuids5, sku2, sku1, sku3, sku4);
                }
            }
        }
        // Stays null when nothing is selected, dim is outside 1 to 5, the entry key does not fit
        // dim, or no sku matches; getMalTip then shows its not-found message.
        return sku;
    }

    /**
     * Two-dimension Sn matcher: it reads the clicked row's id from the first field name and
     * compares it with the model's current value of the second field, returning the id only when
     * they are equal and null otherwise.
     */
    public static String getSnSkus(IFormView view, List<DynamicObject> selectedRows, String skuids1, String skuids2) {
        String sku = null;
        String strid;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids1);
            Object sku2 = view.getModel().getValue(skuids2);
            // setField stores exactly one sku id per Sn row, so equal values mean both dimensions
            // point at the same sku.
            if (sku2.equals(strid)) {
                sku = strid;
            }
        }
        return sku;
    }

    /**
     * Three-dimension form: the model values of both other fields must equal the clicked row's id.
     */
    public static String getSnSkus(IFormView view, List<DynamicObject> selectedRows, String skuids1, String skuids2,
                                   String skuids3) {
        String sku = null;
        String strid;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids1);
            Object sku2 = view.getModel().getValue(skuids2);
            Object sku3 = view.getModel().getValue(skuids3);
            if (sku2.equals(strid) && sku3.equals(strid)) {
                sku = strid;
            }
        }
        return sku;
    }

    /**
     * Four-dimension form: all three other field values must equal the clicked id.
     */
    public static String getSnSkus(IFormView view, List<DynamicObject> selectedRows, String skuids1, String skuids2,
                                   String skuids3, String skuids4) {
        String strid;
        String sku = null;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids1);
            Object sku2 = view.getModel().getValue(skuids2);
            Object sku3 = view.getModel().getValue(skuids3);
            Object sku4 = view.getModel().getValue(skuids4);
            if (sku2.equals(strid) && sku3.equals(strid) && sku4.equals(strid)) {
                sku = strid;
            }
        }
        return sku;
    }

    /**
     * Five-dimension form: all four other field values must equal the clicked id before it is
     * returned.
     */
    public static String getSnSkus(IFormView view, List<DynamicObject> selectedRows, String skuids1, String skuids2,
                                   String skuids3, String skuids4, String skuids5) {
        String strid;
        String sku = null;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids1);
            Object sku2 = view.getModel().getValue(skuids2);
            Object sku3 = view.getModel().getValue(skuids3);
            Object sku4 = view.getModel().getValue(skuids4);
            Object sku5 = view.getModel().getValue(skuids5);
            if (sku2.equals(strid) && sku3.equals(strid) && sku4.equals(strid) && sku5.equals(strid)) {
                sku = strid;
            }
        }
        return sku;
    }

    /**
     * Two-dimension matcher: returns the first id of the clicked row, in that row's order, that
     * also appears in the other dimension's cached set, and null when none does.
     */
    public static String getJdSku(IFormView view, List<DynamicObject> selectedRows, String skuids, String skuSet) {
        String sku = null;
        String strid;
        List<String> list;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids);
            list = getList(strid);
            String skuSets = view.getPageCache().get(skuSet);
            List<String> skuList = getList(skuSets);
            for (int i = 0; i < list.size(); i++) {
                if (skuList.contains(list.get(i))) {
                    sku = list.get(i);
                    return sku;
                }
                sku = null;
            }
        }
        return sku;
    }

    /**
     * Three dimensions: ids found in both the clicked row and the second cached set are collected
     * first, then the third set is scanned in its own order. Clicked "[1, 2, 3]", second "[2, 3]"
     * and third "[3, 4]" give the collected ids 2 and 3, and the result "3".
     */
    public static String getJdSku(IFormView view, List<DynamicObject> selectedRows, String skuids, String skuSet,
                                  String setsku) {
        String sku = null;
        String strid;
        List<String> list;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids);
            list = getList(strid);
            String skuSet2 = view.getPageCache().get(skuSet);
            String skuSet3 = view.getPageCache().get(setsku);
            List<String> skuList = getList(skuSet2);
            List<String> skuSetList = getList(skuSet3);
            List<String> setList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (skuList.contains(list.get(i))) {
                    setList.add(list.get(i));
                }
            }
            if (setList.size() > 0) {
                for (int i = 0; i < skuSetList.size(); i++) {
                    if (setList.contains(skuSetList.get(i))) {
                        sku = skuSetList.get(i);
                        return sku;
                    }
                    sku = null;
                }
            } else {
                sku = null;
            }
        }
        return sku;
    }

    /**
     * Four dimensions work pairwise: setList1 holds the clicked ids found in the second set,
     * setList2 the third-set ids found in the fourth, and the first setList2 id also in setList1
     * is returned. Clicked [1, 2], second [2, 5], third [2, 7] and fourth [2, 8] give "2".
     */
    public static String getJdSku(IFormView view, List<DynamicObject> selectedRows, String skuids, String sku2,
                                  String sku3, String sku4) {
        String sku = null;
        String strid;
        List<String> list;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids);
            list = getList(strid);
            String skuSet2 = view.getPageCache().get(sku2);
            String skuSet3 = view.getPageCache().get(sku3);
            String skuSet4 = view.getPageCache().get(sku4);
            List<String> skuList = getList(skuSet2);
            List<String> skuSetList = getList(skuSet3);
            List<String> skuList4 = getList(skuSet4);
            List<String> setList1 = new ArrayList<>();
            List<String> setList2 = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (skuList.contains(list.get(i))) {
                    setList1.add(list.get(i));
                }
            }
            for (int i = 0; i < skuSetList.size(); i++) {
                if (skuList4.contains(skuSetList.get(i))) {
                    setList2.add(skuSetList.get(i));
                }
            }
            if (setList1.size() > 0 && setList2.size() > 0) {
                for (int i = 0; i < setList2.size(); i++) {
                    if (setList1.contains(setList2.get(i))) {
                        sku = setList2.get(i);
                        return sku;
                    }
                    sku = null;
                }
            } else {
                sku = null;
            }
        }
        return sku;
    }

    /**
     * Five dimensions add one step: setList3 keeps the setList2 ids present in setList1, and the
     * fifth set is scanned in its order for the first id in setList3. The returned id therefore
     * lies in all five sets.
     */
    public static String getJdSku(IFormView view, List<DynamicObject> selectedRows, String skuids, String sku2,
                                  String sku3, String sku4, String sku5) {
        String sku = null;
        String strid;
        List<String> list;
        if (selectedRows.size() > 0) {
            strid = selectedRows.get(0).getString(skuids);
            list = getList(strid);
            String skuSet2 = view.getPageCache().get(sku2);
            String skuSet3 = view.getPageCache().get(sku3);
            String skuSet4 = view.getPageCache().get(sku4);
            String skuSet5 = view.getPageCache().get(sku5);
            List<String> skuList = getList(skuSet2);
            List<String> skuSetList = getList(skuSet3);
            List<String> skuList4 = getList(skuSet4);
            List<String> skuList5 = getList(skuSet5);
            List<String> setList1 = new ArrayList<>();
            List<String> setList2 = new ArrayList<>();
            List<String> setList3 = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                if (skuList.contains(list.get(i))) {
                    setList1.add(list.get(i));
                }
            }
            for (int i = 0; i < skuSetList.size(); i++) {
                if (skuList4.contains(skuSetList.get(i))) {
                    setList2.add(skuSetList.get(i));
                }
            }
            if (setList1.size() > 0 && setList2.size() > 0) {
                for (int i = 0; i < setList2.size(); i++) {
                    if (setList1.contains(setList2.get(i))) {
                        setList3.add(setList2.get(i));
                    }
                }
                if (setList3.size() > 0) {
                    for (int i = 0; i < skuList5.size(); i++) {
                        if (setList3.contains(skuList5.get(i))) {
                            sku = skuList5.get(i);
                            return sku;
                        }
                        sku = null;
                    }
                } else {
                    sku = null;
                }
            } else {
                sku = null;
            }
        }
        return sku;
    }

    /**
     * Turns bracketed, comma-separated text into trimmed strings. "[101, 102]", the Set.toString
     * form that setField caches, becomes "101" and "102"; text without commas gives a one-element
     * list.
     */
    public static List<String> getList(String skuids) {
        String strip = StringUtils.strip(skuids, "[]");
        String[] split = strip.split(",");
        List<String> skuList = new ArrayList<>(split.length);
        for (int i = 0; i < split.length; i++) {
            skuList.add(split[i].trim());
        }
        return skuList;
    }

    public static void getMalTip(IFormView view, String pk, String sku, String name) {
        // A null sku means no sku has the chosen attribute combination, so the not-found message
        // is shown instead of navigating.
        if (sku != null) {
            // The resolved sku is the product already shown, so nothing is opened or closed.
            if (pk.equals(sku)) {
                return;
            } else {
                // The URL route is taken only when both pmm_compconfig and pmm_compconfig_0 have
                // an enabled row. Otherwise the form opens as a dynamic page in a new main tab
                // with the same two parameters.
                QFilter qfiter = new QFilter("enable", "=", "1");
                DynamicObject queryOne1 = QueryServiceHelper.queryOne("pmm_compconfig", "id", new QFilter[]{qfiter});
                DynamicObject queryOne2 = QueryServiceHelper.queryOne("pmm_compconfig_0", "id", new QFilter[]{qfiter});
                Map<String, Object> paramMap = new HashMap<>();
                String source = (String) view.getPageCache().get("source");
                paramMap.put("productJdSku", sku);
                paramMap.put("productsource", source);
                if (queryOne1 != null && queryOne2 != null) {
                    // The query string is built by plain concatenation, for example
                    // formId=mal_newproductdetail&productJdSku=102 followed by productsource and
                    // the cached source.
                    view.openUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + name + "&productJdSku=" + sku
                            + "&productsource=" + source);
                } else {
                    OpenFormUtil.openDynamicPage(view, name, ShowType.MainNewTabPage, paramMap, null);
                }
                // The current detail view is closed after the target is opened, on both routes.
                view.close();
            }
        } else {
            view.showMessage(ResManager.loadKDString("没有此同类商品。", "MalProductDetailUtil_0", "scm-mal-formplugin"));
        }
    }

    /**
     * 打开购物车页面
     */
    public static void showCat(IFormView view) {

        // Opens mal_newshopcart in app mal as a new window; the same ShowType is also passed as
        // the opentype custom parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_newshopcart");
        showParameter.setAppId("mal");
        showParameter.setCustomParam("opentype", ShowType.NewWindow);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(showParameter);
    }

    public static DynamicObject getMalPrice(String malId) {
        // Returns a single row of pbd_mallgoods_price for the given mall goods id, with the fields
        // nakedprice, price, taxrate and taxprice.
        DynamicObject price = QueryServiceHelper.queryOne("pbd_mallgoods_price", "nakedprice,price,taxrate,taxprice",
                new QFilter[]{new QFilter("mallgoods", "=", malId)});
        return price;
    }

    public static List<String> getLongNumber(String source, String level, String longnumber) {

        // Only level-3 classes of the goods-class standard configured for the source are
        // considered; getStandard's result must be numeric text for Long.valueOf.
        QFilter qFilter = new QFilter("standard", "=", Long.valueOf(EcApiUtil.getStandard(source)))
                .and(new QFilter("level", "=", 3));
        // For level "1" the given value is compared with the grandparent's number, and for level
        // "2" with the parent's long number; any other level returns null without a query.
        if ("1".equals(level)) {
            qFilter.and(new QFilter("parent.parent.number", "=", longnumber));
        } else if ("2".equals(level)) {
            qFilter.and(new QFilter("parent.longnumber", "=", longnumber));
        } else {
            return null;
        }

        DynamicObjectCollection query = QueryServiceHelper.query("mdr_goodsclass", "longnumber",
                new QFilter[]{qFilter});
        List<String> longList = new ArrayList<>(query.size());

        // An empty result returns null rather than an empty list, so callers test for null in both
        // the bad-level case and the no-match case.
        if (query.size() == 0) {
            return null;
        } else {
            for (DynamicObject dyn : query) {
                longList.add(dyn.getString("longnumber"));
            }
        }
        return longList;
    }

    public static void showImg(Button button, String key, IFormView view) {
        if (button != null && "imageap1".equals(key) || "imageap2".equals(key) || "imageap3".equals(key)
                || "imageap4".equals(key) || "imageap5".equals(key)) {
            // Each thumbnail key maps to one picture of the cached GoodsInfo: imageap1 to the
            // product image, and imageap2 to imageap5 to picture1 to picture4. The chosen URL
            // replaces the main picture's URL.
            GoodsInfo goodsInfo = getGoodsInfo((String) view.getPageCache().get(CACHE_GOODSINFO));
            Image image = (Image) view.getControl(DETAIL_IMAGEAP);
            String imageUrlPrefix = "";
            if (null != goodsInfo) {
                if ("imageap1".equals(key)) {
                    String productImgPath = goodsInfo.getProductImgPath();
                    if (Objects.nonNull(productImgPath)) {
                        // Paths without "http" are treated as stored files and expanded with
                        // UrlService.getImageFullUrl; paths that contain "http" are used as given.
                        if (!productImgPath.contains("http") && !productImgPath.contains("https")) {
                            imageUrlPrefix = UrlService.getImageFullUrl(productImgPath);
                        } else {
                            imageUrlPrefix = productImgPath;
                        }
                    }
                    // When the product image path is null, the prefix stays "" and the main
                    // picture's URL is set to the empty string.
                    image.setUrl(imageUrlPrefix);
                }
                if ("imageap2".equals(key)) {
                    String picture1 = goodsInfo.getPicture1();
                    if (!picture1.contains("http") && !picture1.contains("https")) {
                        imageUrlPrefix = UrlService.getImageFullUrl(picture1);
                    } else {
                        imageUrlPrefix = picture1;
                    }
                    image.setUrl(imageUrlPrefix);
                }
                if ("imageap3".equals(key)) {
                    String picture2 = goodsInfo.getPicture2();
                    if (!picture2.contains("http") && !picture2.contains("https")) {
                        imageUrlPrefix = UrlService.getImageFullUrl(picture2);
                    } else {
                        imageUrlPrefix = picture2;
                    }
                    image.setUrl(imageUrlPrefix);
                }
                if ("imageap4".equals(key)) {
                    String picture3 = goodsInfo.getPicture3();
                    if (!picture3.contains("http") && !picture3.contains("https")) {
                        imageUrlPrefix = UrlService.getImageFullUrl(picture3);
                    } else {
                        imageUrlPrefix = picture3;
                    }
                    image.setUrl(imageUrlPrefix);
                }
                if ("imageap5".equals(key)) {
                    String picture4 = goodsInfo.getPicture4();
                    if (!picture4.contains("http") && !picture4.contains("https")) {
                        imageUrlPrefix = UrlService.getImageFullUrl(picture4);
                    } else {
                        imageUrlPrefix = picture4;
                    }
                    image.setUrl(imageUrlPrefix);
                }
            }
        }
    }

    public static void beforeTips(IFormView view, PropertyChangedArgs e, int index) {
        // Reacts to property changes, but acts only when the source is cached, the changed
        // property is admindivisionfield, and the source is ECPLATFORM_JD or ECPLATFORM_JDPRO.
        String source = (String) view.getPageCache().get("source");
        if (null == source) {
            return;
        }
        if ("admindivisionfield".equals(e.getProperty().getName())
                && (source.equals(EcPlatformEnum.ECPLATFORM_JD.getVal())
                || source.equals(EcPlatformEnum.ECPLATFORM_JDPRO.getVal()))) {

            // The new administrative division id is taken from the first entry of the change set.
            DynamicObject addressDyn = MalAddressUtil
                    .getAdmindivisionById(String.valueOf(e.getChangeSet()[0].getNewValue()));
            if (addressDyn != null) {

                String fullName = addressDyn.getString("fullname");
                // Divisions whose fullname has fewer than three underscore levels are ignored,
                // which leaves stock and tips unchanged.
                if (fullName.split("_").length > 2) {

                    Label stock = (Label) view.getControl(STOCK);

                    String jdAddrIdStr = null;
                    String jdStock = null;
                    String jdMaddress = null;
                    String promiseTips = null;
                    // index 1 uses the EcApiUtil and EcGroupApiUtil route; any other index uses
                    // this class's getJDProductStock and getJDPromiseTips with a four-part code.
                    if (index == 1) {

                        // On this route jdAddrIdStr holds the division name with underscores
                        // removed, which is what getJdMaddress receives.
                        jdAddrIdStr = fullName.replace("_", "");
                        jdMaddress = EcApiUtil.getJdMaddress(jdAddrIdStr, source).toString();

                        Map<String, Map<String, Object>> stockParam = new HashMap<>(1);

                        List<String> jdSkuList = new ArrayList<>();
                        jdSkuList.add((String) view.getPageCache().get(CACHE_PRODUCTID));
                        // Stock is requested for one sku with quantity 1, keyed by source, for the
                        // selected division id.
                        Map<String, Object> jdDataMap = new HashMap<>(jdSkuList.size());
                        for (int i = 0; i < jdSkuList.size(); i++) {
                            jdDataMap.put(jdSkuList.get(i), 1);
                        }
                        stockParam.put(source, jdDataMap);

                        Map<String, Map<String, StockInfo>> ecStock = EcGroupApiUtil.getEcStock(stockParam,
                                addressDyn.getString("id"));

                        // An empty result, or a stock record without a description, shows
                        // StockEnum.SOLDOUT's name.
                        if (!ecStock.isEmpty()) {
                            Map<String, StockInfo> stockMap = (Map<String, StockInfo>) ecStock.get(source);

                            StockInfo stockInfo = (StockInfo) stockMap.get(view.getPageCache().get(CACHE_PRODUCTID));

                            if (stockInfo.getStockStateDesc() != null) {
                                jdStock = stockInfo.getStockStateDesc();
                            } else {
                                jdStock = StockEnum.SOLDOUT.getName();
                            }
                        } else {
                            jdStock = StockEnum.SOLDOUT.getName();
                        }

                        stock.setText(jdStock);

                        promiseTips = String.valueOf(EcApiUtil.getJdPromiseTips(
                                (String) view.getPageCache().get(CACHE_PRODUCTID), jdMaddress, source));

                    } else {

                        jdAddrIdStr = bdAddrFullName2JDAddrId(fullName);

                        jdStock = getJDProductStock((String) view.getPageCache().get(CACHE_PRODUCTID), jdAddrIdStr);
                        stock.setText(jdStock);
                        promiseTips = getJDPromiseTips((String) view.getPageCache().get(CACHE_PRODUCTID), jdAddrIdStr);
                    }

                    // Rewrites the tips only when the Html control exists and the cached text
                    // contains the full stop. Cached "A。B" with new tips "C" becomes
                    // "<div>A。C</div>", so the old tip B is dropped.
                    Html promisetipsCntl = (Html) view.getControl(PROMISETIPS);
                    String tipsContent = view.getPageCache().get(PROMISETIPS);
                    if (promisetipsCntl != null) {
                        if (tipsContent.contains(TIPS_PATTERN)) {
                            promisetipsCntl.setConent(
                                    "<div>" + tipsContent.split(TIPS_PATTERN)[0] + TIPS_PATTERN + promiseTips + "</div>");
                        }
                    }
                }
            }
        }
    }

    public static String getJDProductStock(String sku, String jdNumStr) {

        if (StringUtils.isNotBlank(jdNumStr)) {
            // The area drops the last part, so "1_2_3_0" becomes "1_2_3"; a non-blank input must
            // contain an underscore for substring to work.
            String area = jdNumStr.substring(0, jdNumStr.lastIndexOf('_'));
            JdStockCenter stock = new JdStockCenter();
            // JdStockCenter is queried for the current request's tenant, with null as the first
            // argument.
            Map<String, JdStockInfo> stockMap = stock.getStock(null, RequestContext.get().getTenantId(), sku, area);
            if (stockMap != null) {
                // Returns the stock description for the sku, or "0" when the map is null, lacks
                // the sku, or the address code is blank.
                return stockMap.get(sku) == null ? "0" : stockMap.get(sku).getDesc();
            }
        }

        return "0";
    }

    public static void setselectRows(IFormView view) {
        // Restores the attribute selections that setField cached: i, j, k, l and p are row indexes
        // for entryentity1 to entryentity5, and each is present only where the current product was
        // found.
        String indexi = (String) view.getPageCache().get("i");
        String indexj = (String) view.getPageCache().get("j");
        String indexk = (String) view.getPageCache().get("k");
        String indexl = (String) view.getPageCache().get("l");
        String indexp = (String) view.getPageCache().get("p");
        // Counts how many entries were given a selection.
        int index = 0;
        if (indexi != null) {
            CardEntry cardEntry1 = (CardEntry) view.getControl("entryentity1");
            cardEntry1.selectRows(new int[]{Integer.parseInt(indexi)}, Integer.parseInt(indexi));
            ++index;
        }
        if (indexj != null) {
            CardEntry cardEntry2 = (CardEntry) view.getControl("entryentity2");
            cardEntry2.selectRows(new int[]{Integer.parseInt(indexj)}, Integer.parseInt(indexj));
            ++index;
        }
        if (indexk != null) {
            CardEntry cardEntry3 = (CardEntry) view.getControl("entryentity3");
            cardEntry3.selectRows(new int[]{Integer.parseInt(indexk)}, Integer.parseInt(indexk));
            ++index;
        }
        if (indexl != null) {
            CardEntry cardEntry4 = (CardEntry) view.getControl("entryentity4");
            cardEntry4.selectRows(new int[]{Integer.parseInt(indexl)}, Integer.parseInt(indexl));
            ++index;
        }
        if (indexp != null) {
            CardEntry cardEntry5 = (CardEntry) view.getControl("entryentity5");
            cardEntry5.selectRows(new int[]{Integer.parseInt(indexp)}, Integer.parseInt(indexp));
            ++index;
        }
        // RowClick reads these two entries and ignores that many calls before it navigates again.
        view.getPageCache().put("show", "onshow");
        view.getPageCache().put("index", String.valueOf(index));
    }

    /**
     * Fills the detail form from goodsInfo and builds the five sales-attribute entries.
     * skuGoodsList and snGoodsInfo may be null; an index of 1 makes ECPLATFORM_JD goods show
     * productDesc as stock text instead of querying stock.
     */
    public static void setField(GoodsInfo goodsInfo, String origin, List<SkuGoodsInfo> skuGoodsList,
                                List<SnGoodsInfo> snGoodsInfo, IFormView view, int index) {
        // name, supplier, protocol, centralpurtype, promisetips, noReasonToReturnCnlt,
        // detailInHtml, htmlParam, priceDown, ware and aftersale are null-checked before use. The
        // images, the stock label and the salename labels are used without a check where their
        // branch runs.
        Image image = (Image) view.getControl(DETAIL_IMAGEAP);
        Image image1 = (Image) view.getControl(DETAIL_IMAGEAP1);
        Image image2 = (Image) view.getControl(DETAIL_IMAGEAP2);
        Image image3 = (Image) view.getControl(DETAIL_IMAGEAP3);
        Image image4 = (Image) view.getControl(DETAIL_IMAGEAP4);
        Image image5 = (Image) view.getControl(DETAIL_IMAGEAP5);
        Label name = (Label) view.getControl(DETAIL_NAME);
        Label supplier = (Label) view.getControl(DETAIL_SUPPLIER);
        Label protocol = (Label) view.getControl(DETAIL_PROTOCOL);
        Label centralpurtype = (Label) view.getControl(CENTRALPURTYPE);
        Label stock = (Label) view.getControl(STOCK);
        Html promisetips = (Html) view.getControl(PROMISETIPS);
        Label noReasonToReturnCnlt = (Label) view.getControl(NOREASONTORETURN_TEXT);
        Html detailInHtml = (Html) view.getControl(HTML_DETAIL);
        Html htmlParam = (Html) view.getControl(HTML_PARAM);
        Label salename1 = (Label) view.getControl("salename1");
        Label salename2 = (Label) view.getControl("salename2");
        Label salename3 = (Label) view.getControl("salename3");
        Label salename4 = (Label) view.getControl("salename4");
        Label salename5 = (Label) view.getControl("salename5");
        Label priceDown = (Label) view.getControl("pricedown");
        Html ware = (Html) view.getControl(HTML_WARE);
        Html aftersale = (Html) view.getControl(HTML_AFTERSALE);
        // 设置税率、最小起订量
        view.getModel().setValue(TAXRATE, goodsInfo.getTaxRate());
        view.getModel()
                .setValue(MINORDERQTY, goodsInfo.getMinOrderQty() == null ? BigDecimal.ZERO : goodsInfo.getMinOrderQty());
        // The product number is cached as "pk"; getMalTip compares a resolved sku with it, and the
        // attribute loops below use it to find the current rows.
        String pk = goodsInfo.getProductNumber();
        view.getPageCache().put("pk", pk);
        view.getModel().setValue(DETAIL_PRODUCT_PK, pk);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // One setter per entry collects rows for entryentity1 to entryentity5, which are created
        // together after both loops.
        TableValueSetter vs1 = new TableValueSetter();
        TableValueSetter vs2 = new TableValueSetter();
        TableValueSetter vs3 = new TableValueSetter();
        TableValueSetter vs4 = new TableValueSetter();
        TableValueSetter vs5 = new TableValueSetter();
        String saleDimName1 = null;
        String saleDimName2 = null;
        String saleDimName3 = null;
        String saleDimName4 = null;
        String saleDimName5 = null;
        if (skuGoodsList != null) {
            for (int i = 0; i < skuGoodsList.size(); ++i) {
                SkuGoodsInfo skuGoodsInfo = skuGoodsList.get(i);
                Integer dim = skuGoodsInfo.getDim();
                int size = skuGoodsList.size();
                // A single-element list is forced to dimension 1. For example, one element
                // reporting dim 3 still fills entryentity1 and caches dim "1".
                if (dim == 1 || size == 1) {
                    if (size == 1) {
                        dim = 1;
                    }
                    // "dim" is rewritten for every element, so the cached value is the dim of the
                    // last element processed.
                    view.getPageCache().put("dim", String.valueOf(dim));
                    saleDimName1 = skuGoodsInfo.getSaleName();
                    List<SaleAttrInfo> saleAttrList = skuGoodsInfo.getSaleAttrList();
                    for (int k = 0; k < saleAttrList.size(); ++k) {
                        vs1.set("salevalue1", saleAttrList.get(k).getSaleValue(), k);
                        // Each row stores its sku id set as text, such as "[101, 102]". The row
                        // containing pk is the current selection, so its set goes to sku1 and its
                        // index to i; if pk appears in several rows, the last one wins.
                        Set<Object> skuIds = saleAttrList.get(k).getSkuIds();
                        vs1.set("skuids1", skuIds.toString(), k);
                        for (Object skuIdValue : skuIds) {
                            if (StringUtils.equals(pk, Parser.toString(skuIdValue))) {
                                view.getPageCache().put("sku1", String.valueOf(skuIds));
                                view.getPageCache().put("i", String.valueOf(k));
                            }
                        }
                    }
                }
                // Dimensions 2 to 5 repeat the same steps with their own entry, set key and index
                // key (j, k, l, p).
                if (dim == 2) {
                    view.getPageCache().put("dim", String.valueOf(dim));
                    saleDimName2 = skuGoodsInfo.getSaleName();
                    List<SaleAttrInfo> saleAttrList = skuGoodsInfo.getSaleAttrList();
                    for (int k = 0; k < saleAttrList.size(); ++k) {
                        vs2.set("salevalue2", saleAttrList.get(k).getSaleValue(), k);
                        Set<Object> skuIds = saleAttrList.get(k).getSkuIds();
                        vs2.set("skuids2", skuIds.toString(), k);
                        for (Object skuIdValue : skuIds) {
                            if (StringUtils.equals(pk, Parser.toString(skuIdValue))) {
                                view.getPageCache().put("sku2", String.valueOf(skuIds));
                                view.getPageCache().put("j", String.valueOf(k));
                            }
                        }
                    }
                }
                if (dim == 3) {
                    view.getPageCache().put("dim", String.valueOf(dim));
                    saleDimName3 = skuGoodsInfo.getSaleName();
                    List<SaleAttrInfo> saleAttrList = skuGoodsInfo.getSaleAttrList();
                    for (int k = 0; k < saleAttrList.size(); ++k) {
                        vs3.set("salevalue3", saleAttrList.get(k).getSaleValue(), k);
                        Set<Object> skuIds = saleAttrList.get(k).getSkuIds();
                        vs3.set("skuids3", skuIds.toString(), k);
                        for (Object skuIdValue : skuIds) {
                            if (StringUtils.equals(pk, Parser.toString(skuIdValue))) {
                                view.getPageCache().put("sku3", String.valueOf(skuIds));
                                view.getPageCache().put("k", String.valueOf(k));
                            }
                        }
                    }
                }
                if (dim == 4) {
                    view.getPageCache().put("dim", String.valueOf(dim));
                    saleDimName4 = skuGoodsInfo.getSaleName();
                    List<SaleAttrInfo> saleAttrList = skuGoodsInfo.getSaleAttrList();
                    for (int k = 0; k < saleAttrList.size(); ++k) {
                        vs4.set("salevalue4", saleAttrList.get(k).getSaleValue(), k);
                        Set<Object> skuIds = saleAttrList.get(k).getSkuIds();
                        vs4.set("skuids4", skuIds.toString(), k);
                        for (Object skuIdValue : skuIds) {
                            if (StringUtils.equals(pk, Parser.toString(skuIdValue))) {
                                view.getPageCache().put("sku4", String.valueOf(skuIds));
                                view.getPageCache().put("l", String.valueOf(k));
                            }
                        }
                    }
                }
                if (dim == 5) {
                    view.getPageCache().put("dim", String.valueOf(dim));
                    saleDimName5 = skuGoodsInfo.getSaleName();
                    List<SaleAttrInfo> saleAttrList = skuGoodsInfo.getSaleAttrList();
                    for (int k = 0; k < saleAttrList.size(); ++k) {
                        vs5.set("salevalue5", saleAttrList.get(k).getSaleValue(), k);
                        Set<Object> skuIds = saleAttrList.get(k).getSkuIds();
                        vs5.set("skuids5", skuIds.toString(), k);
                        for (Object skuIdValue : skuIds) {
                            if (StringUtils.equals(pk, Parser.toString(skuIdValue))) {
                                view.getPageCache().put("sku5", String.valueOf(skuIds));
                                view.getPageCache().put("p", String.valueOf(k));
                            }
                        }
                    }
                }
            }
        }
        // Sn path: an element's position in the list decides its dimension, so element 0 fills
        // entryentity1 and element 4 fills entryentity5; elements past index 4 add nothing.
        if (null != snGoodsInfo) {
            for (int i = 0; i < snGoodsInfo.size(); ++i) {
                // The marker is written inside the loop, so only a non-empty list sets "sn"; the
                // cached dim ends as the list size capped at 5.
                view.getPageCache().put("sn", "sn");
                SnGoodsInfo snGoods = snGoodsInfo.get(i);
                List<SnCharacterInfo> snCharacterList = null;
                if (i == 0) {
                    saleDimName1 = snGoods.getSaleName();
                    view.getPageCache().put("dim", String.valueOf(1));
                    snCharacterList = snGoods.getSnCharacterInfo();
                    for (int j = 0; j < snCharacterList.size(); ++j) {
                        vs1.set("salevalue1", snCharacterList.get(j).getCharacterValueName(), j);
                        String skuId = snCharacterList.get(j).getSkuId();
                        // Each Sn row holds one sku id string, not a set, and this path writes no
                        // skuN cache entries; getMalSku therefore compares single model values
                        // here.
                        vs1.set("skuids1", skuId, j);
                        if (pk.equals(skuId)) {
                            view.getPageCache().put("i", String.valueOf(j));
                        }
                    }
                }
                if (i == 1) {
                    saleDimName2 = snGoods.getSaleName();
                    view.getPageCache().put("dim", String.valueOf(2));
                    snCharacterList = snGoods.getSnCharacterInfo();
                    for (int j = 0; j < snCharacterList.size(); ++j) {
                        vs2.set("salevalue2", snCharacterList.get(j).getCharacterValueName(), j);
                        String skuId = snCharacterList.get(j).getSkuId();
                        vs2.set("skuids2", skuId, j);
                        if (pk.equals(skuId)) {
                            view.getPageCache().put("j", String.valueOf(j));
                        }
                    }
                }
                if (i == 2) {
                    saleDimName3 = snGoods.getSaleName();
                    view.getPageCache().put("dim", String.valueOf(3));
                    snCharacterList = snGoods.getSnCharacterInfo();
                    for (int j = 0; j < snCharacterList.size(); ++j) {
                        vs3.set("salevalue3", snCharacterList.get(j).getCharacterValueName(), j);
                        String skuId = snCharacterList.get(j).getSkuId();
                        vs3.set("skuids3", skuId, j);
                        if (pk.equals(skuId)) {
                            view.getPageCache().put("k", String.valueOf(j));
                        }
                    }
                }
                if (i == 3) {
                    saleDimName4 = snGoods.getSaleName();
                    view.getPageCache().put("dim", String.valueOf(4));
                    snCharacterList = snGoods.getSnCharacterInfo();
                    for (int j = 0; j < snCharacterList.size(); ++j) {
                        vs4.set("salevalue4", snCharacterList.get(j).getCharacterValueName(), j);
                        String skuId = snCharacterList.get(j).getSkuId();
                        vs4.set("skuids4", skuId, j);
                        if (pk.equals(skuId)) {
                            view.getPageCache().put("l", String.valueOf(j));
                        }
                    }
                }
                if (i == 4) {
                    saleDimName5 = snGoods.getSaleName();
                    view.getPageCache().put("dim", String.valueOf(5));
                    snCharacterList = snGoods.getSnCharacterInfo();
                    for (int j = 0; j < snCharacterList.size(); ++j) {
                        vs5.set("salevalue5", snCharacterList.get(j).getCharacterValueName(), j);
                        String skuId = snCharacterList.get(j).getSkuId();
                        vs5.set("skuids5", skuId, j);
                        if (pk.equals(skuId)) {
                            view.getPageCache().put("p", String.valueOf(j));
                        }
                    }
                }
            }
        }
        // A batch create is issued for all five entries, including those whose setter received no
        // values.
        model.batchCreateNewEntryRow("entryentity1", vs1);
        model.batchCreateNewEntryRow("entryentity2", vs2);
        model.batchCreateNewEntryRow("entryentity3", vs3);
        model.batchCreateNewEntryRow("entryentity4", vs4);
        model.batchCreateNewEntryRow("entryentity5", vs5);
        // A dimension without a name hides its panel: flexpanelap1511, flexpanelap151,
        // flexpanelap1512, flexpanelap15121 and flexpanelap15122 belong to dimensions 1 to 5.
        if (saleDimName1 != null) {
            salename1.setText(saleDimName1);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap1511"});
        }
        if (saleDimName2 != null) {
            salename2.setText(saleDimName2);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap151"});
        }
        if (saleDimName3 != null) {
            salename3.setText(saleDimName3);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap1512"});
        }
        if (saleDimName4 != null) {
            salename4.setText(saleDimName4);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap15121"});
        }
        if (saleDimName5 != null) {
            salename5.setText(saleDimName5);
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap15122"});
        }
        if (null != name) {
            // The title is the product name, a tab, the model (empty when null), a localized code
            // prefix, the number and a closing full-width bracket.
            String prodmodel = goodsInfo.getProductModel() == null ? "" : goodsInfo.getProductModel();
            String msg = ResManager.loadKDString("（商品编码：", "MalProductDetailUtil_1", "scm-mal-formplugin");
            name.setText(
                    goodsInfo.getProductName() + "\t" + prodmodel + msg + goodsInfo.getProductNumber() + "）");
        }
        // Price follows the origin: "pur" shows the shop price, "sup" the tax price, and any other
        // origin leaves the price field unchanged.
        if ("pur".equals(origin)) {
            view.getModel().setValue(DETAIL_PRICE, goodsInfo.getShopPrice());
        } else if ("sup".equals(origin)) {
            view.getModel().setValue(DETAIL_PRICE, goodsInfo.getTaxPrice());
        }

        // 商家名称
        if (null != supplier && Objects.nonNull(goodsInfo.getSupplier())) {
            supplier.setText(goodsInfo.getSupplier());
        }

        // 协议编码
        if (null != protocol && Objects.nonNull(goodsInfo.getProtocolBillno())) {
            // The protocol panel flexpanelap7112 is shown only when the label exists and a bill
            // number is present; otherwise it is hidden.
            view.setVisible(Boolean.TRUE, new String[]{"flexpanelap7112"});
            protocol.setText(goodsInfo.getProtocolBillno());
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap7112"});
        }

        // 计量单位
        view.getModel().setValue(DETAIL_UNIT, goodsInfo.getProductUnitID());

        // 商品来源
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsInfo.getProductSource())) {
            // For ECPLATFORM_SELF goods the available quantity comes from MalProductUtil for the
            // product and its unit.
            BigDecimal availableqty = MalProductUtil.getAvailableqty(goodsInfo.getProductId(),
                    goodsInfo.getProductUnitID());
            // Only a positive quantity is displayed; zero gives compareTo 0, so the field is
            // hidden and labelap111 shows the localized plenty-in-stock text instead.
            if (BigDecimal.ZERO.compareTo(availableqty) < 0) {
                view.getModel().setValue(DETAIL_AVAILABLEQTY, availableqty);
            } else {
                view.setVisible(Boolean.FALSE, new String[]{DETAIL_AVAILABLEQTY});
                Label labelap111 = (Label) view.getControl("labelap111");
                labelap111.setText(ResManager.loadKDString("库存充足", "MalProductDetailUtil_6", "scm-mal-formplugin"));
            }
            view.setVisible(Boolean.FALSE, new String[]{STOCK});
        } else if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(goodsInfo.getProductSource())) {
            // For ECPLATFORM_JD goods, index 1 shows productDesc. Otherwise stock is looked up
            // with the default address's jdaddressnum, and a missing default address leaves the
            // label as it is.
            if (index == 1) {
                stock.setText(goodsInfo.getProductDesc());
            } else {
                DynamicObject jdReceipt = MalAddressUtil.getDefaultAddress();
                String jdNumStr;
                if (null != jdReceipt) {
                    jdNumStr = jdReceipt.getString("jdaddressnum");
                    stock.setText(getJDProductStock(goodsInfo.getProductNumber(), jdNumStr));
                }
            }
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_AVAILABLEQTY});
        } else {
            stock.setText(goodsInfo.getProductDesc());
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_AVAILABLEQTY});
        }

        // 收货地
        String shippingAddress = goodsInfo.getShippingAddress();
        // A null shipping address leaves admindivisionfield at its current value.
        if (null != shippingAddress) {
            view.getModel().setValue("admindivisionfield", shippingAddress);
        }

        // 发货、售后服务信息
        String tipsContent = null;
        // The localized manufacturer word is the fallback shipper name when the logistics flag
        // does not match.
        String manuFacturer = ResManager.loadKDString("厂商", "MalProductDetailUtil_2",
                "scm-mal-formplugin");
        // ECPLATFORM_SUNING goods treat the flag "01" as a match and all other sources treat "1"
        // as a match; a match names the supplier as shipper.
        if (EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(goodsInfo.getProductSource())) {
            tipsContent = String.format(
                    ResManager.loadKDString("由“%s”发货，并提供售后服务。", "MalProductDetailUtil_3",
                            "scm-mal-formplugin"),
                    "01".equals(goodsInfo.getIsJDLogistics()) ? goodsInfo.getSupplier() : manuFacturer);
        } else {
            tipsContent = String.format(
                    ResManager.loadKDString("由“%s”发货，并提供售后服务。", "MalProductDetailUtil_3",
                            "scm-mal-formplugin"),
                    "1".equals(goodsInfo.getIsJDLogistics()) ? goodsInfo.getSupplier() : manuFacturer);
        }
        if (null != promisetips) {
            // Null promise tips become "". The combined text is cached only when the control
            // exists, which is the same condition beforeTips checks before reading it.
            String promiseTips = goodsInfo.getPromiseTips() == null ? "" : goodsInfo.getPromiseTips();
            promisetips.setConent("<div>" + tipsContent + promiseTips + "</div>");
            view.getPageCache().put(PROMISETIPS, tipsContent + promiseTips);
        }

        // 无理由退货说明
        if (null != noReasonToReturnCnlt) {
            // The text is set even when blank, and the vectorap3 element is hidden in that case.
            noReasonToReturnCnlt.setText(goodsInfo.getNoReasonToReturnText());
            if (StringUtils.isBlank(goodsInfo.getNoReasonToReturnText())) {
                view.setVisible(Boolean.FALSE, new String[]{"vectorap3"});
            }
        }

        // 签约标识
        if (null != centralpurtype && null != goodsInfo.getCentralpurtype()) {
            // A non-null flag other than "1" clears the label; a null flag leaves the label
            // untouched.
            centralpurtype.setText("1".equals(goodsInfo.getCentralpurtype())
                    ? ResManager.loadKDString("签约商品", "MalProductDetailUtil_4", "scm-mal-formplugin")
                    : "");
        }
        //降价标识
        if (null != priceDown) {
            // MainPageUtils decides the price-drop marker per product id; without a drop the label
            // is cleared.
            priceDown.setText(MainPageUtils.isPriceDown(goodsInfo.getProductId()) ? ResManager
                    .loadKDString("降价", "MalProductDetailUtil_5", "scm-mal-formplugin") : "");
        }
        // 商品主图赋值
        String imageUrlPrefix = "";
        String productImgPath = goodsInfo.getProductImgPath();
        // The main image and the first thumbnail get the same URL: relative paths are expanded,
        // "http" paths are kept, and a null path gives "".
        if (Objects.nonNull(productImgPath) && !productImgPath.contains("http") && !productImgPath.contains("https")) {
            imageUrlPrefix = UrlService.getImageFullUrl(productImgPath);
        } else if (Objects.nonNull(productImgPath)) {
            imageUrlPrefix = productImgPath;
        }
        image.setUrl(imageUrlPrefix);
        image1.setUrl(imageUrlPrefix);
        String picture1 = goodsInfo.getPicture1();
        // picture1 to picture4 fill thumbnails imageap2 to imageap5, and a blank picture hides its
        // thumbnail. imageUrlPrefix is reassigned in each branch before it is used.
        if (StringUtils.isBlank(picture1)) {
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP2});
        } else {
            if (!picture1.contains("http") && !picture1.contains("https")) {
                imageUrlPrefix = UrlService.getImageFullUrl(picture1);
            } else {
                imageUrlPrefix = picture1;
            }
            image2.setUrl(imageUrlPrefix);
        }
        String picture2 = goodsInfo.getPicture2();
        if (StringUtils.isBlank(picture2)) {
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP3});
        } else {
            if (!picture2.contains("http") && !picture2.contains("https")) {
                imageUrlPrefix = UrlService.getImageFullUrl(picture2);
            } else {
                imageUrlPrefix = picture2;
            }
            image3.setUrl(imageUrlPrefix);
        }
        String picture3 = goodsInfo.getPicture3();
        if (StringUtils.isBlank(picture3)) {
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP4});
        } else {
            if (!picture3.contains("http") && !picture3.contains("https")) {
                imageUrlPrefix = UrlService.getImageFullUrl(picture3);
            } else {
                imageUrlPrefix = picture3;
            }
            image4.setUrl(imageUrlPrefix);
        }
        String picture4 = goodsInfo.getPicture4();
        if (StringUtils.isBlank(picture4)) {
            view.setVisible(Boolean.FALSE, new String[]{DETAIL_IMAGEAP5});
        } else {
            if (!picture4.contains("http") && !picture4.contains("https")) {
                imageUrlPrefix = UrlService.getImageFullUrl(picture4);
            } else {
                imageUrlPrefix = picture4;
            }
            image5.setUrl(imageUrlPrefix);
        }

        //商品详情
        String productDetail = goodsInfo.getProductDetail();
        if (null != detailInHtml) {
            if (null != productDetail) {
                detailInHtml.setConent(productDetail);
            }
        }

        //商品参数
        if (null != htmlParam) {
            String specification = goodsInfo.getSpecification();
            // The pattern removes inline width declarations. The dot is unescaped and matches any
            // character, so both "width: 750.5px;" and "width: 12px;" are removed.
            specification = specification == null ? "" : specification.replaceAll("width: \\d*.\\d*px;", "");
            htmlParam.setConent(specification);
        }

        // 包装清单
        String packinglist = goodsInfo.getPackinglist() == null ? "" : goodsInfo.getPackinglist();
        // For PRODUCTSOURCE_SELF goods, each "<" is replaced with the character reference "&#60"
        // before the text is displayed.
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsInfo.getProductSource())) {
            packinglist = packinglist.replaceAll("<", "&#60");
        }
        if (null != ware) {
            ware.setConent(packinglist);
        }
        // The model's packinglist field receives the same text the Html control shows, whether it
        // was replaced or not.
        view.getModel().setValue("packinglist", packinglist);

        // 售后信息
        String guarantee = goodsInfo.getGuarantee() == null ? "" : goodsInfo.getGuarantee();
        // Guarantee text gets the same "<" replacement for PRODUCTSOURCE_SELF goods, and the
        // result goes to both the Html control and the guarantee field.
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsInfo.getProductSource())) {
            guarantee = guarantee.replaceAll("<", "&#60");
        }
        if (null != aftersale) {
            aftersale.setConent(guarantee);
        }
        view.getModel().setValue("guarantee", guarantee);
    }

    public static void setMalImg(Map<String, Map<String, List<ImageInfo>>> ecSkuImgMap, String source, String sku,
            GoodsInfo goodsinfo) {

        // Pictures are looked up by source, then by sku; when the source has no entry, goodsinfo
        // keeps its current pictures.
        Map<String, List<ImageInfo>> imgMap = ecSkuImgMap.get(source);
        if (null != imgMap) {
            List<ImageInfo> pics = imgMap.get(sku);
            int index = 0;
            for (int i = 0; i < pics.size(); i++) {
                ImageInfo pic = pics.get(i);
                // Pictures count only while fewer than four extra slots are filled, and orderSort
                // 1 sets the main image without using a slot. Sorts 1 to 6 in order give sort 1 as
                // the main image, sorts 2 to 5 as picture1 to picture4, and sort 6 is ignored.
                if (index < 4) {
                    if (pic.getOrderSort() == 1) {
                        goodsinfo.setProductImgPath(pic.getImgPath());
                    } else if (index == 0) {
                        goodsinfo.setPicture1(pic.getImgPath());
                        ++index;
                    } else if (index == 1) {
                        goodsinfo.setPicture2(pic.getImgPath());
                        ++index;
                    } else if (index == 2) {
                        goodsinfo.setPicture3(pic.getImgPath());
                        ++index;
                    } else if (index == 3) {
                        goodsinfo.setPicture4(pic.getImgPath());
                        ++index;
                    }
                }
            }
        }
    }
}
