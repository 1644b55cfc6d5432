package kd.scm.malcore.enums;

/**
 * 商品评价的内容类型（评价模块类型 pmm_commentmoduletype 的编码，与其 ID 一致）
 */
public enum ProdCommentTypeEnum {

    /** 星级 */
    STARS("1"),
    /** 评分 */
    SCORE("2"),
    /** 文本 */
    TEXT("3"),
    /** 特色标签：内容为评价标签（pmm_commentlabel）ID */
    LABEL("4"),
    /** 晒图 */
    PICTURE("5"),
    /** 评价等级：内容为 A 好评、B 中评、C 差评 */
    LEVEL("6");

    private final String val;

    ProdCommentTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 按编码取类型，没有时为 null
     */
    public static ProdCommentTypeEnum fromVal(String val) {
        for (ProdCommentTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
