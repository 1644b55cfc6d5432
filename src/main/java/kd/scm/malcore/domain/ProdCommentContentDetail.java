/*
 * Mutable bean for one module of a review. The type code, title and value are plain strings that
 * stay null until set; the value holds text for every module type, and mustInput defaults to
 * false.
 */
package kd.scm.malcore.domain;

/**
 * 评价的一个模块：模块类型、标题和内容（图片模块为图片地址）
 */
public class ProdCommentContentDetail {

    private String moduleType;
    private String commentTitle;
    private String value;
    private boolean mustInput;

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** 该模块是否必填 */
    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
