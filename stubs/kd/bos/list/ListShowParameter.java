package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows the list of a bill's entity, with its filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);

    private final ListUserOption listUserOption = new ListUserOption();
    private boolean lookUp;
    private boolean multiSelect = true;
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    /** Opened to choose rows, which return to the opener. */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }


    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Opened from a link: the list shows only these bills. */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    /** The entry whose rows the list shows. */
    public void setSelectedEntity(String selectedEntity) {
        // the list's rows are given by its metadata ("listentry") on this stand-in
    }
}
