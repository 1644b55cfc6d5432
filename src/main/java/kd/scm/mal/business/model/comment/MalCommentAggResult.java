/*
 * Holds one aggregation type and the count for each of its values. The no-argument constructor
 * leaves type null but starts with an empty list.
 */
package kd.scm.mal.business.model.comment;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价聚合：按一种内容类型（ProdCommentTypeEnum 的编码：晒图、评价等级、特色标签）或评价类型（"commenttype"）统计的各取值的评价数
 */
public class MalCommentAggResult {

    private String type;
    private List<MalCommentAggValue> malCommentAggValueList = new ArrayList<>();

    public MalCommentAggResult() {
    }

    public MalCommentAggResult(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the held list itself, so adding to it changes this object.
     */
    public List<MalCommentAggValue> getMalCommentAggValueList() {
        return malCommentAggValueList;
    }

    public void setMalCommentAggValueList(List<MalCommentAggValue> malCommentAggValueList) {
        // Stores a copy, so later changes to the caller's list do not reach this object. A null
        // list becomes an empty one.
        this.malCommentAggValueList = malCommentAggValueList == null ? new ArrayList<>() : new ArrayList<>(malCommentAggValueList);
    }
}
