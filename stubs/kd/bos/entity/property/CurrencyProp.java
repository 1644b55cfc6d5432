package kd.bos.entity.property;

/**
 * Platform stand-in (Kingdee Cosmic): a currency field (a basedata field).
 */
public class CurrencyProp extends BasedataProp {
}
