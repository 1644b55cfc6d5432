/*
 * Stores one chart point as a date string and a price, and derives the shorter date label shown on
 * the axis.
 */
package kd.scm.mal.domain.model.trend;

import java.math.BigDecimal;

/**
 * 价格走势图上的一个点：日期（yyyy-MM-dd）与价格
 */
public class MalPoint {

    private String pointX;
    private BigDecimal pointY;

    public MalPoint() {
    }

    public MalPoint(String pointX, BigDecimal pointY) {
        this.pointX = pointX;
        this.pointY = pointY;
    }

    public String getPointX() {
        return pointX;
    }

    public void setPointX(String pointX) {
        this.pointX = pointX;
    }

    public BigDecimal getPointY() {
        return pointY;
    }

    public void setPointY(BigDecimal pointY) {
        this.pointY = pointY;
    }

    /**
     * 横轴上显示的日期：月-日
     */
    public String getDateShowFormat() {
        // For a ten-character yyyy-MM-dd value, drops the year and dash to leave MM-dd. Null or
        // shorter strings are returned unchanged.
        return pointX == null || pointX.length() < 10 ? pointX : pointX.substring(5);
    }
}
