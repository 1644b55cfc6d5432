package kd.scm.mal.domain.model.productdetail;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商品详情页
 */
public class MalProductDetail {

    /** 商品详情（新版） */
    public static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";

    private MalProductDetail() {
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
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            showParameter.setCustomParam("productSelfId", goodsId);
        } else {
            showParameter.setCustomParam("productJdSku", sku);
        }
        showParameter.setCustomParam("productsource", source);
        if (origin != null) {
            showParameter.setCustomParam("origin", origin);
        }
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }
}
