/*
 * List plugin for the current user's goods browsing history. It limits rows to the current user
 * and swaps in MalProdBrowsingHistoryListDataProvider so each page gets its goods status filled. A
 * click on a row's link opens that goods' detail page. After the deleteall operation it clears the
 * user's history through the domain service and refreshes the list.
 */
package kd.scm.mal.formplugin.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.business.history.MalProBrowsingHistoryService;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.domain.service.DomainServiceFactory;

public class MalProdBrowsingHistoryListPlugin extends AbstractListPlugin {

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The caption is replaced only when the list opens in a new window or inside a container
		// and the default mall version flag is set.
		if ((ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType()
				|| ShowType.InContainer == this.getView().getFormShowParameter().getOpenStyle().getShowType())
				&& MalOrderUtil.getDefaultMalVersion()) {
			this.getView()
					.executeClientCommand("setCaption",
							new Object[] { ResManager.loadKDString("浏览记录", "MalProdBrowsingHistoryListPlugin_0",
									"scm-mal-formplugin", new Object[0]) });
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancelling stops the platform's default link handling, so only the detail page opened
		// below appears.
		args.setCancel(true);
		Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
				.getPrimaryKeyValue();
		// Reads the goods fields of the clicked history record, found by the selected row's
		// primary key.
		DynamicObject goods = QueryServiceHelper.queryOne("mal_browsinghistory",
				"goods.id,goods.number,goods.source,goods.name", new QFilter[] { new QFilter("id", "=", pk) });

		String source = goods.getString("goods.source");
		// Self-platform goods are opened by their id, goods from any other source by their number.
		String goodsId = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) ? goods.getString("goods.id")
				: goods.getString("goods.number");
		String caption = goods.getString("goods.name");
		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		// The default mall version always opens the new detail page in a new window. Otherwise the
		// older detail page uses the show type derived from how this list was opened.
		if (defaultMalVersion) {
			MainPageUtils.showNewDetailPage(this.getView(), goodsId, source, caption, ShowType.NewWindow);
		} else {
			MainPageUtils.showDetailPage(this.getView(), goodsId, source, caption,
					MainPageUtils.getShowType(this.getView().getFormShowParameter()));
		}
	}

	public void setFilter(SetFilterEvent e) {
		// Adds a filter on the user field, so the list shows only records of the current user.
		super.setFilter(e);
		// 查询用户
		e.getQFilters().add(new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId())));
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

		// Only deleteall triggers the clear. The refresh afterwards reloads the list so the
		// cleared rows disappear from view.
		if (StringUtils.equals(operateKey, "deleteall")) {
			MalProBrowsingHistoryService malProBrowsingHistoryService = (MalProBrowsingHistoryService) DomainServiceFactory
					.serviceOf(MalProBrowsingHistoryService.class);
			malProBrowsingHistoryService.clearCurrUserAllBrowsingHistory();
			getView().invokeOperation("refresh");
		}
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default provider, so every page of rows passes through the goods status
		// fill before display.
		args.setListDataProvider(new MalProdBrowsingHistoryListDataProvider());
	}

}
