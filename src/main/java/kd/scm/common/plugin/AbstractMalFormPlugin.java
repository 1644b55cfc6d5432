package kd.scm.common.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 商城表单插件基类
 */
public abstract class AbstractMalFormPlugin extends AbstractFormPlugin {
}
