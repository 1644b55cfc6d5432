/*
 * Opens the older H5 mall main page and closes this form before binding, and the finally block
 * closes the form even if the parent hook or openUrl throws.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;

import kd.bos.url.UrlService;
import kd.scm.common.plugin.AbstractMalFormPlugin;

public class MalPortalUpgradePlugin extends AbstractMalFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            this.getView().openUrl(UrlService.getDomainContextUrl() + "/isv/kingdee/scm/mainpage/mainpage.html#/" );
        } finally {
            this.getView().close();
        }
    }
}
