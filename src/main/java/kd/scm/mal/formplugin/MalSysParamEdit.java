/*
 * Keeps the confirmorder, isshowalways and isselfshowalways settings from being cleared by putting
 * back the previous value whenever one of them is changed to null or an empty string.
 */
package kd.scm.mal.formplugin;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 系统参数设置编辑页面
 *
 */
public class MalSysParamEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSets = e.getChangeSet();
        String key = e.getProperty().getName();
        for(ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object oldValue = changeSet.getOldValue();
            Object newValue = changeSet.getNewValue();

            // Only these three keys are guarded, and a value counts as cleared when its string
            // form is empty. Writing the old value back into the same row fires another change
            // event, but that event carries a non-empty value, so it stops there.
            if (("confirmorder".equals(key) || "isshowalways".equals(key) || "isselfshowalways".equals(key))
                    && (newValue == null || StringUtils.isEmpty(newValue.toString()))) {
                this.getModel().setValue(key, oldValue, rowIndex);
            }
        }

    }
}
