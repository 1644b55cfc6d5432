/*
 * Exports a workbook by uploading its bytes to the attachment file service and opening the
 * download URL in the client.
 */
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.url.UrlService;

/**
 * Excel 工具类
 */
public class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * 引出工作簿：放到文件服务，再让浏览器下载
     */
    public static void exportExcel(IFormView view, ExcelDataEntity excelDataEntity) throws IOException {
        // The millisecond timestamp folder keeps exports with the same file name apart.
        String path = FileServiceFactory.getAttachmentFileService().upload("export/" + System.currentTimeMillis() + "/"
                + excelDataEntity.getFileName(), new ByteArrayInputStream(excelDataEntity.toBytes()));
        view.openUrl(UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path);
    }
}
