/*
 * Ladder-price bean whose three BigDecimal fields are never null. Each starts at zero, and each
 * setter, including through the three-argument constructor, turns null into zero.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * 阶梯价：数量从 qtyfrom 到 qtyto（含两端；qtyto 不大于 0 时不封顶）的含税单价
 */
public class LadderPriceInfo {

    private BigDecimal qtyfrom = BigDecimal.ZERO;
    private BigDecimal qtyto = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;

    public LadderPriceInfo() {
    }

    public LadderPriceInfo(BigDecimal qtyfrom, BigDecimal qtyto, BigDecimal price) {
        setQtyfrom(qtyfrom);
        setQtyto(qtyto);
        setPrice(price);
    }

    /** 起始数量 */
    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom == null ? BigDecimal.ZERO : qtyfrom;
    }

    /** 截止数量，不大于 0 时不封顶 */
    public BigDecimal getQtyto() {
        return qtyto;
    }

    /**
     * A null qtyto becomes 0, which readers such as the ladder table treat as no upper bound. For
     * example, new LadderPriceInfo(100, null, p) covers 100 and above.
     */
    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto == null ? BigDecimal.ZERO : qtyto;
    }

    /** 含税单价 */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price == null ? BigDecimal.ZERO : price;
    }
}
