package kd.bos.mvc.form;

/**
 * Platform stand-in (Kingdee Cosmic): the view's controller; registerListener runs the plug-ins'
 * registerListener again (for controls added at run time).
 */
public interface IFormController {

    void registerListener();
}
