package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Platform stand-in (Kingdee Cosmic): an open form as its plug-ins see it.
 */
public interface IFormView {

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void close();

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void executeClientCommand(String command, Object... args);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);
}
