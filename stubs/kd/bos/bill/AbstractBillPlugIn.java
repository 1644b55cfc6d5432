package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Platform stand-in (Kingdee Cosmic): base of the plug-ins of bill forms.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
