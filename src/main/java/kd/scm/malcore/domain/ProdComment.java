/*
 * Mutable bean for a goods item's review summary, filled through setters. The int counts start at
 * 0, and the bean keeps no link between them, such as positive, moderate and negative summing to
 * commentQty.
 */
package kd.scm.malcore.domain;

import java.util.Map;

/**
 * 商品评价汇总：评价数及好评、中评、差评、有图、追评数，各标签的评价数
 */
public class ProdComment {

    private int commentQty;
    private int positiveQty;
    private int moderateQty;
    private int negativeQty;
    private int pictureQty;
    private int followQty;
    /**
     * Null until setLabelsQty is called, and stored as given without a copy, so callers should
     * check for null before reading it.
     */
    private Map<Long, Integer> labelsQty;

    public int getCommentQty() {
        return commentQty;
    }

    public void setCommentQty(int commentQty) {
        this.commentQty = commentQty;
    }

    public int getPositiveQty() {
        return positiveQty;
    }

    public void setPositiveQty(int positiveQty) {
        this.positiveQty = positiveQty;
    }

    public int getModerateQty() {
        return moderateQty;
    }

    public void setModerateQty(int moderateQty) {
        this.moderateQty = moderateQty;
    }

    public int getNegativeQty() {
        return negativeQty;
    }

    public void setNegativeQty(int negativeQty) {
        this.negativeQty = negativeQty;
    }

    public int getPictureQty() {
        return pictureQty;
    }

    public void setPictureQty(int pictureQty) {
        this.pictureQty = pictureQty;
    }

    public int getFollowQty() {
        return followQty;
    }

    public void setFollowQty(int followQty) {
        this.followQty = followQty;
    }

    public Map<Long, Integer> getLabelsQty() {
        return labelsQty;
    }

    public void setLabelsQty(Map<Long, Integer> labelsQty) {
        this.labelsQty = labelsQty;
    }
}
