/*
 * One characteristic dimension of a family of Suning goods: a name plus its values, each tied to
 * one SKU. The list starts empty, but the setter stores null as given.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 苏宁同类商品的一个特征维度：特征名称及各特征值
 */
public class SnGoodsInfo {

    /** 特征名称 */
    private String saleName;
    /** 特征值 */
    private List<SnCharacterInfo> snCharacterInfo = new ArrayList<>();

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public List<SnCharacterInfo> getSnCharacterInfo() {
        return snCharacterInfo;
    }

    public void setSnCharacterInfo(List<SnCharacterInfo> snCharacterInfo) {
        this.snCharacterInfo = snCharacterInfo;
    }
}
