/*
 * Changes a control's fore and back colours at run time by pushing fc and bc metadata to the view
 * for the given control key.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 控件样式工具类
 */
public class StyleUtil {

    private StyleUtil() {
    }

    /**
     * 设置控件的前景色和背景色（空串恢复默认）
     */
    public static void setControlerColor(IFormView view, String key, String foreColor, String backColor) {
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("fc", foreColor);
        metadata.put("bc", backColor);
        view.updateControlMetadata(key, metadata);
    }
}
