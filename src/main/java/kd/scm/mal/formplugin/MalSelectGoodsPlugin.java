/*
 * Lets the user pick goods from a card-entry search list and hands them back to the form that
 * opened this one. Only button clicks drive it. Each returned item is a map with a Long "goodsId"
 * and a BigDecimal "qty", taken from the searchgoods_pk and qty1 fields of the same row. There are
 * two ways to return: every ticked row, or only the focused row. Two buttons swap visibility to
 * act as a select-all / clear-all toggle.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MalSelectGoodsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void registerListener(EventObject e) {
        // The four button keys must be registered here, or click never receives their events and
        // nothing can be returned or toggled.
        super.registerListener(e);
        this.addClickListeners("bt_return_selected", "bt_return_focus", "bt_unselect", "bt_selected");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Start state of the toggle is "nothing selected": only bt_unselect shows, and clicking it
        // selects every row.
        getView().setVisible(false,"bt_selected");
        getView().setVisible(true,"bt_unselect");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Button) {
            // 搜索列表
            Button button = (Button) source;
            // The card entry control is looked up once per click and shared by all four branches
            // below.
            CardEntry searchEntry = ((CardEntry) this.getControl("search_entryentity"));
            if ("bt_return_selected".equals(button.getKey())) {
                // 返回勾选的行数据
                int[] selectedRows = searchEntry.getEntryState().getSelectedRows();
                List<Map<String, Object>> goodsInfos = new ArrayList<>();
                if (selectedRows.length > 0) {
                    for (int index : selectedRows) {
                        Object goodsId = getModel().getValue("searchgoods_pk", index);
                        // qty1 is cast directly, so the field must hold a BigDecimal or null; a
                        // null quantity is passed through as is.
                        BigDecimal qty = (BigDecimal) getModel().getValue("qty1", index);
                        // Rows with no goods key are dropped, so the returned list can be shorter
                        // than the selection. For example, rows {0,2,5} where row 2 is blank give
                        // two maps.
                        if (!ObjectUtils.isEmpty(goodsId)) {
                            Map<String, Object> goodsInfo = new HashMap<>();
                            // The key is converted through its string form, so any numeric or
                            // textual id ends up as a Long.
                            goodsInfo.put("goodsId", Long.valueOf(goodsId.toString()));
                            goodsInfo.put("qty", qty);
                            goodsInfos.add(goodsInfo);
                        }
                    }
                }
                // 返回数据
                getView().returnDataToParent(goodsInfos);
                getView().close();
            }
            if ("bt_return_focus".equals(button.getKey()))  {
                // 返回焦点行数据
                List<Map<String, Object>> goodsInfos = new ArrayList<>();
                // If the focused row has no goods key, nothing is returned, but the form still
                // closes below.
                Object searchGoodsPk = getModel().getValue("searchgoods_pk", searchEntry.getEntryState().getFocusRow());
                if (!ObjectUtils.isEmpty(searchGoodsPk)) {
                    Long goodsId = Long.valueOf(searchGoodsPk.toString());
                    BigDecimal qty = (BigDecimal) getModel().getValue("qty1", searchEntry.getEntryState().getFocusRow());
                    Map<String, Object> goodsInfo = new HashMap<>();
                    goodsInfo.put("goodsId", goodsId);
                    goodsInfo.put("qty", qty);
                    goodsInfos.add(goodsInfo);
                    // 返回数据
                    getView().returnDataToParent(goodsInfos);
                }
                getView().close();
            }
            if ("bt_selected".equals(button.getKey())) {
                // 不选择全部
                searchEntry.selectRows(new int[0],0);
                getView().setVisible(false,"bt_selected");
                getView().setVisible(true,"bt_unselect");

            }
            if ("bt_unselect".equals(button.getKey())) {
                // 选择全部
                int[] selectedIndex = IntStream.range(0, getModel().getEntryEntity("search_entryentity").size()).toArray();
                searchEntry.selectRows(selectedIndex,0);
                getView().setVisible(true,"bt_selected");
                getView().setVisible(false,"bt_unselect");

            }
        }
    }
}
