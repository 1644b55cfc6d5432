/*
 * Decides what the mall portal form shows once its data is created. If the default mall version
 * flag is on, it opens one of two H5 main pages, chosen by the enableMainPage_v1 param. Otherwise,
 * if an enabled pmm_compconfig record with isnew false exists, it opens the older H5 page, and if
 * not, it embeds mal_home_card into tabpageap. Each URL path sets a closeView flag in the page
 * cache, which afterBindData reads to close the portal form itself, so afterCreateNewData has to
 * run before afterBindData.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamConfigUtil;

public class MalPortalPlugin extends AbstractFormPlugin implements TabSelectListener{

	/**
	 * Page cache key whose value "1" tells afterBindData to close this form after a URL has been
	 * opened.
	 */
	public static final String CLOSE_VIEW = "closeView";

	/**
	 * 根据控制给用户选择对应的版本
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.beforeBindData(e);

		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		if (defaultMalVersion) {
			getPageCache().put(CLOSE_VIEW, "1");
			if (ParamConfigUtil.getCacheBooleanParamConfig("enableMainPage_v1"))
			{
				getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpage_v1/malmainpage.html#/");
			}
			else
			{
				getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpagenew/mainpage.html#/");
			}
		} else if(isHasOldH5MainPage()){
			getPageCache().put(CLOSE_VIEW, "1");
			getView().openUrl(UrlService.getDomainContextUrl() + "/isv/kingdee/scm/mainpage/mainpage.html#/");
		}else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("mal_home_card");
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("tabpageap");
			getView().showForm(showParameter);
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if("1".equals(this.getPageCache().get(CLOSE_VIEW))) {
			this.getView().close();
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is attached only if the tab control exists, and tabSelected takes no
		// action.
		Tab tab = getControl("_submaintab_");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

	public boolean isHasNewMainPage() {
		// True when at least one enabled pmm_compconfig record is flagged isnew. Distinct ids are
		// counted, and try-with-resources closes the DataSet.
		final QFilter queryFilter = new QFilter("enable", "=", "1").and(new QFilter("isnew", "=", true));
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compconfig", "id", new QFilter[]{queryFilter}, "entryentity.seq")) {
			if(ds.count("id", true)>0){
				return true;
			}
		}
		return false;
	}
	public boolean isHasOldH5MainPage() {
		// Same query as isHasNewMainPage but with isnew false.
		final QFilter queryFilter = new QFilter("enable", "=", "1").and(new QFilter("isnew", "=", false));
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compconfig", "id", new QFilter[]{queryFilter}, "entryentity.seq")) {
			if(ds.count("id", true)>0){
				return true;
			}
		}
		return false;
	}
}
