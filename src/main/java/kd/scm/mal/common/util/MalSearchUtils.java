package kd.scm.mal.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 商城搜索工具类
 */
public class MalSearchUtils {

    /** 商品搜索列表 */
    public static final String MAL_SEARCHLIST = "mal_searchlist";

    private MalSearchUtils() {
    }

    /**
     * 以搜索框的内容打开商品搜索列表
     */
    public static void toSearch(String searchKey, SearchEnterEvent event, AbstractFormPlugin plugin, ShowType showType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MAL_SEARCHLIST);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("searchText", event.getText());
        showParameter.setCustomParam("searchFields", event.getFieldNames());
        plugin.getView().showForm(showParameter);
    }
}
