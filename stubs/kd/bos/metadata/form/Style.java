package kd.bos.metadata.form;

/**
 * Platform stand-in (Kingdee Cosmic): the style of a control built at run time.
 */
public class Style {

    private Margin margin;
    private Padding padding;
    private Border border;

    public void setBorder(Border border) {
        this.border = border;
    }

    public Border getBorder() {
        return border;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Margin getMargin() {
        return margin;
    }

    public Padding getPadding() {
        return padding;
    }
}
