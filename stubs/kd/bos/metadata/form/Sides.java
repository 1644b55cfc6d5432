package kd.bos.metadata.form;

/**
 * Platform stand-in (Kingdee Cosmic): the four sides (top, right, bottom, left) of a control's margin, padding or border.
 */
public class Sides {

    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    @Override
    public String toString() {
        return top + " " + right + " " + bottom + " " + left;
    }
}
