package kd.bos.impt;

import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): receives the rows an {@link ExcelReader} reads.
 */
public interface SheetHandler {

    /**
     * One row of the first sheet.
     *
     * @param rowIndex the row (0 = first)
     * @param cells column (0 = first) → text of the cells that are not blank
     */
    void handleRow(int rowIndex, Map<Integer, String> cells);
}
