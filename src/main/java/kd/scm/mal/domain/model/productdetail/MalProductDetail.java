/*
 * Builds the show parameters that open the new product detail form, and reads settings from that
 * page's data package, falling back to built-in defaults. Self-operated goods are opened by goods
 * id and all others by SKU, chosen by comparing the source with the self platform value.
 */
package kd.scm.mal.domain.model.productdetail;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商品详情页：打开详情页的参数，及详情页数据包上的默认设置（如加购时是否校验最小订货量）
 */
public class MalProductDetail {

    /** 商品详情（新版） */
    public static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";
    /** 设置：加入购物车时校验最小订货量 */
    public static final String CHECKMINORDERQTY = "checkminorderqty";

    /** 页面没有某设置字段时的默认值 */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(CHECKMINORDERQTY, Boolean.TRUE);
    }

    private final DynamicObject dataEntity;

    /**
     * @param dataEntity 详情页的数据包
     */
    public MalProductDetail(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * 设置的值：详情页数据包有该字段且有值时取它（页面建立时的值），否则取默认值（checkminorderqty 默认校验，为 true）；
     * 没有默认值的设置为 null
     */
    public Object getDefValue(String key) {
        // The page is checked with the key as passed; a property that exists but holds null still
        // falls back to the default.
        if (dataEntity != null && key != null && dataEntity.containsProperty(key) && dataEntity.get(key) != null) {
            return dataEntity.get(key);
        }
        // Only the default lookup lower-cases the key, e.g. "CheckMinOrderQty" missing from the
        // page finds checkminorderqty and gives TRUE; an unknown key gives null.
        return key == null ? null : DEFAULTS.get(key.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * 打开商品详情的参数：自营商品按商品 ID，电商商品按 SKU
     *
     * @param origin 从哪个页面打开
     */
    public static FormShowParameter getDetailPageFormShowParam(String goodsId, String sku, String source, String caption,
            String origin, ShowType showType, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MAL_NEWPRODUCTDETAIL);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCaption(caption);
        // Custom params are copied first, so the fixed keys set below replace any entries with the
        // same name.
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        // Calling equals on the enum value means a null source does not throw; it takes the SKU
        // branch.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            showParameter.setCustomParam("productSelfId", goodsId);
        } else {
            // For non-self sources goodsId is not passed; only the SKU reaches the page.
            showParameter.setCustomParam("productJdSku", sku);
        }
        showParameter.setCustomParam("productsource", source);
        // When origin is null, no origin param is added at all.
        if (origin != null) {
            showParameter.setCustomParam("origin", origin);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
