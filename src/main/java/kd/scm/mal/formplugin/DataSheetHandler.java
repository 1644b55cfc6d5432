/*
 * Collects every sheet row passed to handleRow in arrival order, keyed by row index; getRows
 * returns the live map, not a copy.
 */
package kd.scm.mal.formplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

/**
 * 引入购物车的 Excel 行：行号 → 列号 → 单元格文本（空单元格不在其中），前两行为表头
 */
public class DataSheetHandler implements SheetHandler {

    private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();

    @Override
    public void handleRow(int rowIndex, Map<Integer, String> cells) {
        // The cells are copied, so later changes to the caller's map do not alter stored rows; a
        // repeated row index replaces the earlier row.
        rows.put(rowIndex, new LinkedHashMap<>(cells));
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }
}
