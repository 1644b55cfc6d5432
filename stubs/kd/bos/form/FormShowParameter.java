package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): what form to show, how, and with which custom params.
 */
public class FormShowParameter {

    private kd.bos.bill.OperationStatus status;

    private String formId;
    private String caption;
    private String appId;
    private boolean showTitle = true;
    private String parentFormId;
    private String pageId = Long.toHexString(kd.bos.stub.Store.newId());
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowClose(boolean showClose) {
        // the stand-in has no close box to hide
    }

    /** The page id the shown form will have. */
    /** The form opens with the rights of its opener (no permission check of its own). */
    public void setHasRight(boolean hasRight) {
        // no permission checks on this stand-in
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The form id of the view that showed this form. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** The parameter the form was shown with (this one). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }
}
