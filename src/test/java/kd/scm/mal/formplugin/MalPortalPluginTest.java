/*
 * Checks which home page the mall portal form routes to, depending on the mall version parameter
 * and the loaded portal fixtures. The routes are the v1 page, the newer main page, the old H5 page
 * or the card home shown inside the portal. URL routes open the page and then close the portal,
 * while the card home keeps it open.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 商城门户：按商城版本进入新版首页、旧版 H5 首页或卡片首页；旧门户升级页
 */
public class MalPortalPluginTest {

    /**
     * Base URL the stub host uses for the pages opened by the portal.
     */
    private static final String DOMAIN = "http://localhost:8080/ierp";

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data portal.json", "login 2 100");
    }

    @Test
    public void newMallVersionOpensMainPageV1AndCloses() {
        // The version parameter is saved before the v1 fixture is loaded and the portal is opened.
        host.run("open mal_sysparam pkId=1", "set malversion true", "op save", "close");
        host.run("data portal_v1.json");
        String out = host.run("open mal_portal");
        assertTrue(out, out.contains("[mal_portal] openUrl " + DOMAIN + "/kingdee/scm/mainpage_v1/malmainpage.html#/\n"
                + "[mal_portal] close\n"));
    }

    @Test
    public void newMallVersionWithoutV1OpensNewMainPage() {
        // The same parameter without the v1 fixture falls back to the newer main page.
        host.run("open mal_sysparam pkId=1", "set malversion true", "op save", "close");
        String out = host.run("open mal_portal");
        assertTrue(out, out.contains("openUrl " + DOMAIN + "/kingdee/scm/mainpagenew/mainpage.html#/"));
        assertTrue(out, out.contains("[mal_portal] close"));
    }

    @Test
    public void enabledOldConfigOpensOldH5MainPage() {
        host.run("data portal_oldh5.json");
        String out = host.run("open mal_portal");
        assertTrue(out, out.contains("openUrl " + DOMAIN + "/isv/kingdee/scm/mainpage/mainpage.html#/\n[mal_portal] close"));
    }

    @Test
    public void otherwiseShowsCardHomePageInPortal() {
        // With neither the parameter nor an old H5 config, the card home is embedded in tabpageap
        // and its cart count starts at 0.
        String out = host.run("open mal_portal");
        assertTrue(out, out.startsWith("[host] open mal_portal\n[mal_portal] showForm mal_home_card InContainer target=tabpageap {}\n"
                + "[mal_home_card] setText cartno = 0\n"));
        assertFalse(out, out.contains("[mal_portal] close"));
    }

    @Test
    public void upgradePortalOpensOldH5MainPageAndCloses() {
        // The upgrade form always goes to the old H5 page and closes.
        String out = host.run("open mal_portalupgrade");
        assertTrue(out, out.contains("[mal_portalupgrade] openUrl " + DOMAIN + "/isv/kingdee/scm/mainpage/mainpage.html#/\n"
                + "[mal_portalupgrade] close\n"));
    }
}
