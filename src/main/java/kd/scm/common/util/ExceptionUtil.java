/*
 * Turns a throwable's stack trace, and a list of operation messages, into plain text.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常工具类
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 异常的堆栈文本
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes into the in-memory writer, so the text includes the causes just
        // as console output would.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 操作的错误与校验信息，逐行
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder details = new StringBuilder();
        for (IOperateInfo info : infos) {
            // Each message ends with the platform line separator, so the result ends with one; an
            // empty list gives "".
            details.append(info.getMessage()).append(System.lineSeparator());
        }
        return details.toString();
    }
}
