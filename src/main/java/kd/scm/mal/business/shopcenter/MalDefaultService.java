/*
 * Default personal-center service that opens one business object as a list, with tabs and filters
 * taken from menu tab records. getTabData builds tabs from mal_tab rows, or a single default tab
 * when there are none. getBillParams maps a tab key back to its stored filter and compiles it into
 * a QFilter under "qf". getFormType and checkPermission read the object's bos_entityobject record.
 * With a null menu ID, as every subclass here passes, tabs are found through the menu group's
 * entity number.
 */
package kd.scm.mal.business.shopcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 个人中心菜单的默认服务：菜单（mal_menu）的业务对象按其模型类型打开，页签为菜单分组（mal_tab），
 * 页签的过滤条件（filter_tag）作为列表的过滤；没有分组时只有一个页签。
 */
public class MalDefaultService implements INewShopCenterService {

    /** 查看权限项 */
    private static final String VIEW_PERMITEM = "47150e89000000ac";
    /** 页签标识的前缀，其后为菜单分组 ID */
    protected static final String TAB_PREFIX = "tabap";
    /**
     * Parameter key under which getBillParams returns the compiled filter.
     */
    private static final String QF = "qf";

    private final String formId;
    /**
     * Menu group ID as text. A null or non-numeric value selects tabs by the form's entity number
     * instead.
     */
    private final String menuId;

    public MalDefaultService(String formId, String menuId) {
        this.formId = formId;
        this.menuId = menuId;
    }

    @Override
    public Map<String, Object> getBillParams(String tabKey) {
        Map<String, Object> params = new HashMap<>(4);
        // Only keys made of the prefix followed by digits carry a tab ID. For example, "tabap123"
        // loads tab 123, while keys without the prefix get no filter.
        if (tabKey == null || !tabKey.startsWith(TAB_PREFIX) || !StringUtils.isNumeric(tabKey.substring(TAB_PREFIX.length()))) {
            return params;
        }
        DynamicObject tab = QueryServiceHelper.queryOne("mal_tab", "filter_tag",
                new QFilter("id", "=", Long.parseLong(tabKey.substring(TAB_PREFIX.length()))).toArray());
        if (tab != null && StringUtils.isNotBlank(tab.getString("filter_tag"))) {
            // The stored JSON filter condition is compiled against this form's metadata. A
            // condition that builds no QFilter leaves params empty.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(getFormId()),
                    SerializationUtils.fromJsonString(tab.getString("filter_tag"), FilterCondition.class));
            builder.buildFilter();
            if (builder.getQFilter() != null) {
                params.put(QF, builder.getQFilter());
            }
        }
        return params;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public boolean checkPermission() {
        DynamicObject entity = getEntityObject();
        String appId = entity == null ? "" : entity.getString("bizappid");
        RequestContext context = RequestContext.get();
        // Checks the current user in the current organisation, and only a result of 1 counts as
        // granted. A missing entity record passes an empty app ID.
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), "15", appId,
                getFormId(), VIEW_PERMITEM) == 1;
    }

    @Override
    public String getFormType() {
        DynamicObject entity = getEntityObject();
        String modelType = entity == null ? "" : entity.getString("modeltype");
        // Model types map to form type codes: a dynamic form gives "2", a report gives "3", and
        // anything else, including a missing record, gives "1".
        if ("DynamicFormModel".equals(modelType)) {
            return "2";
        }
        return "ReportFormModel".equals(modelType) ? "3" : "1";
    }

    @Override
    public List<Map<String, Object>> getTabData() {
        QFilter menuFilter = StringUtils.isNumeric(menuId) ? new QFilter("group", "=", Long.parseLong(menuId))
                : new QFilter("group.entity.number", "=", getFormId());
        List<Map<String, Object>> tabs = new ArrayList<>();
        // Rows are ordered by ID so the tab order is stable. The first row becomes the default
        // because tabs is still empty when it is added.
        for (DynamicObject tab : QueryServiceHelper.query("mal_tab", "id,name", menuFilter.toArray(), "id")) {
            tabs.add(tab(TAB_PREFIX + tab.getString("id"), tab.getString("name"), tabs.isEmpty()));
        }
        if (tabs.isEmpty()) {
            DynamicObject entity = getEntityObject();
            // The fallback tab uses the bare prefix and is named after the business object, or
            // after the form ID if that record is missing.
            tabs.add(tab(TAB_PREFIX, entity == null ? getFormId() : entity.getString("name"), true));
        }
        return tabs;
    }

    /**
     * 页签
     *
     * @param isDefault 是否默认打开
     */
    protected static Map<String, Object> tab(String id, String name, boolean isDefault) {
        Map<String, Object> tab = new HashMap<>(4);
        tab.put("id", id);
        tab.put("name", name);
        // "1" marks the tab opened by default, and "0" marks the others.
        tab.put("type", isDefault ? "1" : "0");
        return tab;
    }

    /** 业务对象（bos_entityobject）：名称、模型类型、所属应用 */
    private DynamicObject getEntityObject() {
        return QueryServiceHelper.queryOne("bos_entityobject", "name,modeltype,bizappid",
                new QFilter("number", "=", getFormId()).toArray());
    }
}
