/*
 * Mutable bean for one goods item as shown in the mall, filled either from a self-operated product
 * with its product pool or from an e-commerce platform SKU. Several fields carry source-specific
 * codes: productId, mallStatus and supplierMallStatus. prodPoolId belongs to self-operated goods,
 * so readers should look at productSource before interpreting these fields. Every accessor stores
 * or returns its field as is, with no validation, copying or conversion.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商商品信息（自营商品与电商平台商品共用）
 */
public class GoodsInfo {

    /** 商品 ID（自营为商品 ID，电商为 SKU） */
    private String productId;
    /** 商品编码 */
    private String productNumber;
    /**
     * Goods name, which like every reference field here stays null until its setter is called.
     */
    private String productName;
    /** 规格型号 */
    private String productModel;
    /** 主图 */
    private String productImgPath;
    /** 商品来源 */
    private String productSource;
    /** 描述 */
    private String productDesc;
    /** 详情 */
    private String productDetail;
    /** 计量单位 ID */
    private String productUnitID;
    /** 商城价 */
    private BigDecimal shopPrice;
    /** 含税价 */
    private BigDecimal taxPrice;
    /** 税率 */
    private BigDecimal taxRate;
    /** 起订量 */
    private BigDecimal minOrderQty;
    /** 供应商 */
    private String supplier;
    /** 集采类型：1 集团集采（签约商品） */
    private String centralpurtype;
    /**
     * Category identity as id, display name and number; the three are independent strings, so a
     * mapper that sets one must set the others itself to keep them consistent.
     */
    private String categoryId;
    private String categoryName;
    private String categoryNumber;
    /**
     * Brand identity in the same id / name / number form as the category fields, with the same
     * need to set all three together.
     */
    private String brandId;
    private String brandName;
    private String brandNumber;
    /** 售后保障 */
    private String guarantee;
    /** 包装清单 */
    private String packinglist;
    /** 规格参数 */
    private String specification;
    /**
     * Up to four extra image paths in fixed slots beside productImgPath; an unused slot stays
     * null, so a consumer must skip nulls when listing pictures.
     */
    private String picture1;
    private String picture2;
    private String picture3;
    private String picture4;
    /** 京东配送 */
    private String isJDLogistics;
    /** 无理由退货 */
    private String noReasonToReturnText;
    /** 配送时效 */
    private String promiseTips;
    /** 协议编号 */
    private String protocolBillno;
    /** 收货地址 */
    private String shippingAddress;
    /** 是否降价 */
    private boolean priceDown;
    /** 销量 */
    private BigDecimal sales;
    /** 商品视频的位置：true 在图片前，false 在图片后 */
    private boolean videoLocation;
    /** 商品池 ID（自营商品） */
    private Long prodPoolId;
    /** 商城上架状态：自营商品为商品池的上架状态（B 已上架），电商商品为商城电商商品状态（1 上架，0 下架） */
    private String mallStatus;
    /** 供应商上架状态：自营商品为商品的上架状态（B 已上架），电商商品总为 B */
    private String supplierMallStatus;

    /**
     * Holds the product ID for self-operated goods and the SKU for e-commerce goods. When both
     * sources are mixed in one collection, key by productSource together with this value.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }

    public String getProductSource() {
        return productSource;
    }

    public void setProductSource(String productSource) {
        this.productSource = productSource;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    /**
     * Unit ID kept as a String, so a caller that needs a numeric id has to convert it.
     */
    public String getProductUnitID() {
        return productUnitID;
    }

    public void setProductUnitID(String productUnitID) {
        this.productUnitID = productUnitID;
    }

    /**
     * The price fields are stored independently, and nothing in this class derives taxPrice from
     * shopPrice and taxRate. A mapper must therefore set each one, and arithmetic on them needs a
     * null check.
     */
    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Null here means no minimum was supplied, which is distinct from a zero minimum.
     */
    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    /**
     * Compared as text, e.g. "1".equals(getCentralpurtype()); a null value simply fails that
     * check.
     */
    public String getCentralpurtype() {
        return centralpurtype;
    }

    public void setCentralpurtype(String centralpurtype) {
        this.centralpurtype = centralpurtype;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandNumber() {
        return brandNumber;
    }

    public void setBrandNumber(String brandNumber) {
        this.brandNumber = brandNumber;
    }

    public String getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(String guarantee) {
        this.guarantee = guarantee;
    }

    public String getPackinglist() {
        return packinglist;
    }

    public void setPackinglist(String packinglist) {
        this.packinglist = packinglist;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getPicture1() {
        return picture1;
    }

    public void setPicture1(String picture1) {
        this.picture1 = picture1;
    }

    public String getPicture2() {
        return picture2;
    }

    public void setPicture2(String picture2) {
        this.picture2 = picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public void setPicture3(String picture3) {
        this.picture3 = picture3;
    }

    public String getPicture4() {
        return picture4;
    }

    public void setPicture4(String picture4) {
        this.picture4 = picture4;
    }

    /**
     * Held as a String rather than a boolean, so callers test it by comparing its text value.
     */
    public String getIsJDLogistics() {
        return isJDLogistics;
    }

    public void setIsJDLogistics(String isJDLogistics) {
        this.isJDLogistics = isJDLogistics;
    }

    public String getNoReasonToReturnText() {
        return noReasonToReturnText;
    }

    public void setNoReasonToReturnText(String noReasonToReturnText) {
        this.noReasonToReturnText = noReasonToReturnText;
    }

    public String getPromiseTips() {
        return promiseTips;
    }

    public void setPromiseTips(String promiseTips) {
        this.promiseTips = promiseTips;
    }

    public String getProtocolBillno() {
        return protocolBillno;
    }

    public void setProtocolBillno(String protocolBillno) {
        this.protocolBillno = protocolBillno;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Sales are kept as a BigDecimal that stays null when unknown, rather than defaulting to zero.
     */
    public BigDecimal getSales() {
        return sales;
    }

    public void setSales(BigDecimal sales) {
        this.sales = sales;
    }

    /**
     * Primitive boolean that defaults to false, so an item never marked reads as having no price
     * drop.
     */
    public boolean isPriceDown() {
        return priceDown;
    }

    public void setPriceDown(boolean priceDown) {
        this.priceDown = priceDown;
    }

    /** 商品视频的位置：true 在图片前，false 在图片后 */
    public boolean getVideoLocation() {
        // When unset the primitive defaults to false, so the video goes after the pictures unless
        // a mapper sets true.
        return videoLocation;
    }

    public void setVideoLocation(boolean videoLocation) {
        this.videoLocation = videoLocation;
    }

    /** 商品池 ID（自营商品），没有时为 null */
    public Long getProdPoolId() {
        // Boxed Long, so absence is null rather than 0; a caller that unboxes it must check for
        // null first.
        return prodPoolId;
    }

    public void setProdPoolId(Long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    /** 商城上架状态：自营商品 B 为已上架（在已上架的商品池中），电商商品 1 上架、0 下架 */
    public String getMallStatus() {
        // Because the code set depends on productSource, a check written for one source misreads
        // the other. For example "1" means listed for e-commerce goods, but it is not B, the
        // listed value for self-operated goods.
        return mallStatus;
    }

    public void setMallStatus(String mallStatus) {
        this.mallStatus = mallStatus;
    }

    /** 供应商上架状态：B 为已上架 */
    public String getSupplierMallStatus() {
        // E-commerce goods hold B here, so a listing check that reads only this field lets them
        // through; pair it with getMallStatus.
        return supplierMallStatus;
    }

    public void setSupplierMallStatus(String supplierMallStatus) {
        this.supplierMallStatus = supplierMallStatus;
    }
}
