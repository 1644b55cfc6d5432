/*
 * Mutable bean for one review: its ID, time, reviewer as a Long, privacy setting as text, and the
 * list of module details. Every field stays null until set.
 */
package kd.scm.malcore.domain;

import java.util.Date;
import java.util.List;

/**
 * 一条商品评价：评价人、时间、隐私保护方式及各评价模块的内容
 */
public class ProdCommentContent {

    private Long id;
    private Date commentTime;
    private Long commentator;
    private String privacyProtectWay;
    /**
     * Stored and returned as the same list object, so changes made through the getter change this
     * review.
     */
    private List<ProdCommentContentDetail> prodCommentContentDetailList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(Date commentTime) {
        this.commentTime = commentTime;
    }

    public Long getCommentator() {
        return commentator;
    }

    public void setCommentator(Long commentator) {
        this.commentator = commentator;
    }

    public String getPrivacyProtectWay() {
        return privacyProtectWay;
    }

    public void setPrivacyProtectWay(String privacyProtectWay) {
        this.privacyProtectWay = privacyProtectWay;
    }

    public List<ProdCommentContentDetail> getProdCommentContentDetailList() {
        return prodCommentContentDetailList;
    }

    public void setProdCommentContentDetailList(List<ProdCommentContentDetail> prodCommentContentDetailList) {
        this.prodCommentContentDetailList = prodCommentContentDetailList;
    }
}
