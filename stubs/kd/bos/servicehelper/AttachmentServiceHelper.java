package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.url.UrlService;

/**
 * Platform stand-in (Kingdee Cosmic): the attachments of a bill's attachment field, as the file
 * service lists them: name and address ({@code url}) of each file kept in the field's rows.
 */
public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** Keeps files uploaded before the bill was saved: each attachment field → its files (rows of name, url...). */
    public static void saveTempAttachments(String entityName, Long pk, String appId, Map<String, Object> attachments) {
        DynamicObject data = Store.load(entityName, pk);
        attachments.forEach(data::set);
        Store.save(data);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getAttachments(String entityName, Object pk, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        DynamicObject data = Store.load(entityName, pk);
        Object files = data == null ? null : data.get(attachKey);
        if (files instanceof List) {
            for (Object file : (List<Object>) files) {
                Map<String, Object> attachment = new java.util.LinkedHashMap<>((Map<String, Object>) file);
                attachment.put("url", UrlService.getImageFullUrl(String.valueOf(attachment.get("url"))));
                attachments.add(attachment);
            }
        }
        return attachments;
    }
}
