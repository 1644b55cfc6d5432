package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows a base-data form.
 */
public class BaseShowParameter extends BillShowParameter {
}
