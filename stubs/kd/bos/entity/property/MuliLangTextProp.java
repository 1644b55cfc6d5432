package kd.bos.entity.property;

/**
 * Platform stand-in (Kingdee Cosmic): a text field in several languages (its texts in the
 * {@code <table>_l} table).
 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        super(null, "multilang");
    }
}
