/*
 * Edits a mall menu tab together with a stored filter over the business entity that the tab's menu
 * group points to. The filter grid's columns are built from that entity both on new data and
 * before every bind. On save, the grid's condition is serialized to JSON in filter_tag. After
 * bind, that JSON is read back into the grid. The filter panel is disabled and hidden when the
 * group's entity is neither a bill nor a base-data model.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 菜单管理表单插件
 */
public class MalTabPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        fillFilterGridFields();
    }

    /**
     * 填充过滤字段
     */
    public void fillFilterGridFields() {
        // Nothing is built when no entity type is found, leaving the grid without columns.
        MainEntityType mainType = getSrcMainType();

        if (mainType != null) {
            //创建字段设置构建选项
            FilterFieldBuildOption option=new FilterFieldBuildOption();
            //是否兼容产品模式，true，则如果单据开启了兼容产品模式，则会显示分录的字段
            option.setCompatibleProductMode(true);
            //构建字段选择树的列数据
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainType,option);

            FilterGrid filterGrid = this.getView().getControl("filtergrid");

            // The grid needs both the entity number and the column list so conditions can name
            // that entity's fields.
            filterGrid.setEntityNumber(mainType.getName());

            filterGrid.setFilterColumns(cols);

        }
    }

    private MainEntityType getSrcMainType(){
        // The group's entity number is looked up through the mal_menu record. With no group, the
        // lookup falls back to an empty number.
        Object group = this.getModel().getValue("group");
        String srcEntityNumber = "";
        if (null != group){
            DynamicObject gruoupDyn = (DynamicObject) group;
            QFilter qFilter = new QFilter("id", "=", gruoupDyn.getLong("id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_menu", "entity.number", qFilter.toArray());
            srcEntityNumber = dynamicObject.getString("entity.number");
        }

        return EntityMetadataCache.getDataEntityType(srcEntityNumber);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        FormOperate oprate = (FormOperate) evt.getSource();
        String operationKey = oprate.getOperateKey();

        // The operation key is compared case-insensitively. The filter is written to the model
        // before the base handler runs, so the save includes it.
        if (StringUtils.equalsIgnoreCase("save", operationKey)) {
            FilterCondition filterCondition = getFilter();
            saveFilterToText(filterCondition);
        }
        super.beforeDoOperation(evt);
    }
    /**
     * 获取并转换过滤条件
     * @return
     */
    private FilterCondition getFilter(){
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition=filterGridState.getFilterCondition();
        return condition;
    }

    /**
     * 将过滤条件转换为json存入文本字段
     * @param filterCondition
     * @return
     */
    private String saveFilterToText(FilterCondition filterCondition){
        String filter = null;

        if (filterCondition !=null) {
            // A null condition leaves filter null, so saving with no grid state clears the stored
            // text.
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue("filter_tag", filter);
        return filter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are filled before binding, so by the time afterBindData restores the saved
        // condition the grid already has its entity and fields.
        fillFilterGridFields();
    }

    @Override
    public void afterBindData(EventObject e) {
        Object filterObj = this.getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        // Only non-blank stored text is parsed; otherwise the grid keeps its empty state.
        if (!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);  // 获取过滤条件，从json串中转为过滤条件对象
        }

        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
        super.afterBindData(e);

        Object group = this.getModel().getValue("group");
        if (null != group) {
            DynamicObject gruoupDyn = (DynamicObject) group;
            QFilter qFilter = new QFilter("id", "=", gruoupDyn.getLong("id"));
            // The entity's model type decides whether a filter applies at all.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_menu", "entity.modeltype", qFilter.toArray());
            String type = dynamicObject.getString("entity.modeltype");
            // For example, a BillFormModel or BaseFormModel entity keeps the panel. Any other
            // type, or a missing type, disables and hides it.
            if (!("BillFormModel".equals(type) || "BaseFormModel".equals(type))) {
                // 非单据、非基础资料模型时隐藏过滤面板
                this.getView().setEnable(Boolean.FALSE,"flexpanelap");
                this.getView().setVisible(Boolean.FALSE,"flexpanelap");
            }
        }

    }

}
