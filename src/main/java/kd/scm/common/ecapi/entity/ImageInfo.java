/*
 * One image of an e-commerce goods item: its path and its sort number. orderSort is a primitive
 * int, so an image whose order was never set reads as 0, not 1.
 */
package kd.scm.common.ecapi.entity;

/**
 * 电商商品图片
 */
public class ImageInfo {

    /** 图片路径 */
    private String imgPath;
    /** 排序号：1 为主图 */
    private int orderSort;

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(int orderSort) {
        this.orderSort = orderSort;
    }
}
