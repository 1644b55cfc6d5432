/*
 * Builds an xlsx workbook in memory for export. createSheet must run before any row is written,
 * because rows and styles are addressed by sheet index and the header methods use sheet 0. Values
 * are written as text cells in column order. toBytes serializes the workbook so ExcelUtil can
 * upload it.
 */
package kd.scm.common.util.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 要引出的 Excel 工作簿：文件名、列、表头与各行
 */
public class ExcelDataEntity {

    /**
     * One workbook per instance; every method writes into it, and toBytes reads it out.
     */
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private String fileName;
    private List<String> columnKeyList = new ArrayList<>();

    public void createSheet() {
        workbook.createSheet();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** 各列的标识，次序即列的次序 */
    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    /**
     * 第一张表的表头（第一行）
     */
    public void setExcelHeader(List<String> titles) throws IOException {
        // The header is row 0 of sheet 0; note the argument order is sheet, values, row.
        setRowValue(0, titles, 0);
    }

    public void createRow(int sheetIndex, int rowIndex) {
        workbook.getSheetAt(sheetIndex).createRow(rowIndex);
    }

    /**
     * 一行的值，按列的次序，空值为空单元格
     */
    public void setRowValue(int sheetIndex, List<?> values, int rowIndex) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        // An existing row is reused, so a second call fills the remaining cells of the same row.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null) {
                // Every value becomes a string cell through String.valueOf, so numbers are stored
                // as text. A null value leaves column i without a cell.
                row.createCell(i).setCellValue(String.valueOf(values.get(i)));
            }
        }
    }

    /**
     * 表头样式：前 headerRows 行加粗并冻结，冻结前 frozenColumns 列
     */
    public void setExcelHeaderStyle(int headerRows, int frozenColumns) {
        Sheet sheet = workbook.getSheetAt(0);
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        // Stops at the first missing row, so a gap ends the bolding early.
        for (int r = 0; r < headerRows && sheet.getRow(r) != null; r++) {
            sheet.getRow(r).forEach(cell -> cell.setCellStyle(style));
        }
        // The freeze pane takes the column count first and then the row count.
        sheet.createFreezePane(frozenColumns, headerRows);
    }

    /** 工作簿的内容（xlsx） */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }
}
