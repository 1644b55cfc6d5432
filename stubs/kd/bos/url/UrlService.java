package kd.bos.url;

/**
 * Platform stand-in (Kingdee Cosmic): the addresses of this deployment. The domain comes from the
 * setting {@code domain.contextUrl} (a system property), by default this machine.
 */
public class UrlService {

    private UrlService() {
    }

    /** The address of an image of the file service. */
    public static String getImageFullUrl(String path) {
        return path == null || path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
