/*
 * Maps each fuzziness level to an allowed edit distance: fixed levels return their stored count,
 * and AUTO works it out from the length of the input.
 */
package kd.scm.common.es.storage;

/**
 * 搜索建议的模糊程度：允许的编辑距离（增、删、改一个字算一次）
 */
public enum EsFuzzinessEnum {

    /** 精确：须包含输入的文字 */
    ZERO(0),
    /** 允许一个字不同 */
    ONE(1),
    /** 允许两个字不同 */
    TWO(2),
    /** 按输入长度：两个字以内精确，五个字以内一个字不同，更长两个字不同 */
    AUTO(-1);

    private final int distance;

    EsFuzzinessEnum(int distance) {
        this.distance = distance;
    }

    /**
     * 输入这段文字时允许的编辑距离
     */
    public int getDistance(String text) {
        if (distance >= 0) {
            return distance;
        }
        int length = text == null ? 0 : text.length();
        // For AUTO (stored as -1), null or 2 chars gives 0, 4 chars gives 1, and 6 chars gives 2.
        return length <= 2 ? 0 : (length <= 5 ? 1 : 2);
    }
}
