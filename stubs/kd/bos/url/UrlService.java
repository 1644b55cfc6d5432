package kd.bos.url;

/**
 * Platform stand-in (Kingdee Cosmic): the addresses of this deployment. The domain comes from the
 * setting {@code domain.contextUrl} (a system property), by default this machine.
 */
public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
