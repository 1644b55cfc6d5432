/*
 * Drives the new shopping cart form through a stub host to test spreadsheet import. Each test
 * writes a small workbook in the import layout and uploads it through the import button. It then
 * checks the notification text, the stored cart bills and, when rows fail, the failure workbook
 * the form writes under the file service folder. setUp must run first: it points the file service
 * at a fresh temporary folder, loads the data fixtures and opens the form, so every test starts
 * from the same cart.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.stub.Host;

/**
 * 购物车引入：按商品编码与电商平台、供应商或物料加入购物车，失败的行写入工作簿供下载
 */
public class MalNewShopCartImpExpPluginTest {

    private static final String[] HEADER = {"物料编码", "物料名称", "商品编码", "商品名称", "电商平台", "供应商编码", "供应商名称", "商品数量"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws IOException {
        // Each test gets its own file service folder, so an exported failure file from one test
        // can never satisfy another test's checks.
        System.setProperty("kd.fileservice.dir", folder.newFolder("fileservice").getPath());
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data home.json", "data search.json", "data detail.json", "data cart.json", "login 2 100",
                "open mal_newshopcart opentype=NewWindow");
    }

    @After
    public void tearDown() {
        // Clearing the property keeps one test's temporary path from leaking into later tests that
        // read it.
        System.clearProperty("kd.fileservice.dir");
    }

    private String workbook(String[]... rows) throws IOException {
        // The nanoTime suffix keeps file names distinct if one test builds several workbooks,
        // since TemporaryFolder.newFile refuses a name that already exists.
        File file = folder.newFile("cart" + System.nanoTime() + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("引入购物车");
            // Starting at -1 writes the header first. For r = -1, HEADER lands on sheet row 1
            // under the title in row 0, and rows[0] goes to row 2, so data always begins on the
            // third row.
            for (int r = -1; r < rows.length; r++) {
                String[] values = r < 0 ? HEADER : rows[r];
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            workbook.write(out);
        }
        return file.getPath();
    }

    @Test
    public void importAddsGoodsByNumberPlatformAndSupplierAndExportsTheFailures() throws IOException {
        String out = host.run("upload btn_import " + workbook(
                new String[]{"", "", "G1006", "复印纸", "", "", "", "2"},
                new String[]{"", "", "100012043978", "笔记本电脑", "京东", "", "", "1"},
                new String[]{"", "", "G1007", "笔记本", "", "S02", "文具之家", "5"},
                new String[]{"M404", "未知物料", "", "", "", "", "", "1"}));
        // A single failed row is enough to turn the whole import into an error notification that
        // names the failure workbook.
        assertTrue(out, out.contains("errorNotification: 导入购物车的过程中发生错误，具体请参考“导入购物车失败信息.xlsx”中的失败原因"));
        assertEquals("[query mal_shopcartbill] {qty=2}\n", host.run("query mal_shopcartbill qty goods = 1005"));
        // The 1007 line already holds 3, as the supplier-mismatch test shows, so importing 5 more
        // gives 8: an import adds to an existing line rather than replacing it.
        assertEquals("[query mal_shopcartbill] {qty=8}\n", host.run("query mal_shopcartbill qty goods = 1007"));
        assertEquals("[query mal_shopcartbill] {qty=2}\n", host.run("query mal_shopcartbill qty goods = 1006"));
        assertEquals(6, host.view().getModel().getEntryRowCount("cart_entryentity"));
        // Both markers are five characters long, so the slice starts just after "path=" and ends
        // just after the ".xlsx" extension. The path is then resolved against the file service
        // folder.
        String path = out.substring(out.indexOf("path=") + 5, out.indexOf(".xlsx") + 5);
        try (InputStream in = Files.newInputStream(new File(System.getProperty("kd.fileservice.dir"), path).toPath());
             Workbook errors = WorkbookFactory.create(in)) {
            // The first failure sits in row 1. Column 8 is one past the eight header columns and
            // holds the reason. A last row number of 1 shows that M404 is the only failed row.
            Row row = errors.getSheetAt(0).getRow(1);
            assertEquals("M404", new DataFormatter().formatCellValue(row.getCell(0)));
            assertEquals("导入的物料编码不存在或者物料编码不合法，请检查。", row.getCell(8).getStringCellValue());
            assertEquals(1, errors.getSheetAt(0).getLastRowNum());
        }
    }

    @Test
    public void ownGoodsOfAnotherSupplierIsNotAdded() throws IOException {
        String out = host.run("upload btn_import " + workbook(new String[]{"", "", "G1007", "笔记本", "", "S01", "办公伙伴", "1"}));
        assertTrue(out, out.contains("errorNotification: 导入购物车的过程中发生错误"));
        // The quantity stays at the fixture's 3, so goods belonging to another supplier are not
        // added to that line.
        assertEquals("[query mal_shopcartbill] {qty=3}\n", host.run("query mal_shopcartbill qty goods = 1007"));
    }

    @Test
    public void aQuantityThatIsNoNumberFailsOnlyItsRow() throws IOException {
        String out = host.run("upload btn_import " + workbook(new String[]{"", "", "G1006", "复印纸", "", "", "", "两箱"},
                new String[]{"", "", "G1007", "笔记本", "", "S02", "文具之家", "5"}));
        assertTrue(out, out.contains("errorNotification: 导入购物车的过程中发生错误"));
        // An empty result means no bill exists for goods 1006, while the valid second row still
        // adds 5 to the 3 already held.
        assertEquals("", host.run("query mal_shopcartbill qty goods = 1006"));
        assertEquals("[query mal_shopcartbill] {qty=8}\n", host.run("query mal_shopcartbill qty goods = 1007"));
    }

    @Test
    public void importWithoutFailuresSucceeds() throws IOException {
        String out = host.run("upload btn_import " + workbook(new String[]{"", "", "G1006", "复印纸", "", "", "", "2"}));
        assertTrue(out, out.contains("successNotification: 导入购物车成功。"));
        // With no failures there is no download link, and no export folder is created under the
        // file service directory.
        assertFalse(out, out.contains("openUrl"));
        assertFalse(new File(System.getProperty("kd.fileservice.dir"), "export").exists());
    }
}
