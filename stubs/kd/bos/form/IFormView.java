package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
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

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirm box with details. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** A confirm box with details and custom button names (by {@link MessageBoxResult#getValue()}). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> btnNames);

    void showLoading(LocaleString message);

    void hideLoading();

    /** Sends what changed in that view to the client now. */
    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** The service of the view: IClientViewProxy, IFormController. */
    <T> T getService(Class<T> serviceType);

    /** The entity of the form's data. */
    String getEntityId();

    /** The open view of that page, its plug-ins not called. */
    IFormView getViewNoPlugin(String pageId);

    String getPageId();

    IFormView getParentView();

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void executeClientCommand(String command, Object... args);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);
}
