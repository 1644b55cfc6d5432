package kd.scm.common.jd.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * Stand-in for JD's HTTPS API (an outside server), answered by the JD stand-in: {@code product/getDetail}
 * with the form's {@code sku} gives the goods' detail as JSON (null when JD has no such SKU).
 */
public class JDHttpsUtil {

    private JDHttpsUtil() {
    }

    /**
     * Answers only product/getDetail, locally; the real one posts to JD.
     */
    public static String httpsJDPost(String url, String form) {
        if (!url.endsWith("/product/getDetail")) {
            throw new IllegalArgumentException("JD stand-in does not answer " + url);
        }
        String sku = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("sku=")) {
                try {
                    sku = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8.name());
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return JSON.toJSONString(JdApiUtil.getJdProdDetail(sku, true));
    }
}
