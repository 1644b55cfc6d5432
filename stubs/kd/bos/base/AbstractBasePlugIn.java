package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Platform stand-in (Kingdee Cosmic): base of the plug-ins of basedata forms.
 */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
