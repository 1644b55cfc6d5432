/*
 * Mutable holder for a suggestion request: the target field, the typed text, the fuzziness and the
 * result count. It defaults to AUTO fuzziness and 10 suggestions.
 */
package kd.scm.common.es.storage;

/**
 * 搜索建议参数：在哪个字段上、按输入的文字给出建议，模糊程度和建议个数
 */
public class EsSuggestParam {

    /** 默认建议个数 */
    public static final int DEFAULT_SIZE = 10;

    private String field;
    private String text;
    private EsFuzzinessEnum fuzziness = EsFuzzinessEnum.AUTO;
    private int size = DEFAULT_SIZE;

    public EsSuggestParam() {
    }

    public EsSuggestParam(String field, String text) {
        this.field = field;
        this.text = text;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public EsFuzzinessEnum getFuzziness() {
        return fuzziness;
    }

    public void setFuzziness(EsFuzzinessEnum fuzziness) {
        // Passing null selects ZERO, not the AUTO level the field starts with, so a caller that
        // wants length-based fuzziness must leave it unset or set AUTO.
        this.fuzziness = fuzziness == null ? EsFuzzinessEnum.ZERO : fuzziness;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        // Stored as given; no range check is made here.
        this.size = size;
    }
}
