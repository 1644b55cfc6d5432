/*
 * Plain data holder for a comment label: an id, a display name and a label type. Each field is
 * read and written through its own getter and setter, with no checks.
 */
package kd.scm.malcore.domain;

/**
 * 评价标签
 */
public class ProdCommentLabel {

    private Long id;
    private String name;
    private String labelType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }
}
