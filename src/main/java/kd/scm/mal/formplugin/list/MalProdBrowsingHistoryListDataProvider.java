/*
 * Fills the goodsstatus field of each browsing-history row from live goods checks, on top of the
 * standard list data load. Rows are fetched first. One batch of goods init params is built from
 * the rows that have goods, and MalGoods.batchInstance resolves them keyed by goods id. A second
 * pass over the same rows then writes a status code. Pages whose rows lack a goodsstatus property,
 * and rows whose goods were not resolved, are returned as loaded.
 */
package kd.scm.mal.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

class MalProdBrowsingHistoryListDataProvider extends ListDataProvider {

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		if (rows.isEmpty()) {
			return rows;
		}
		// Only the first row's entity type is checked, so the whole page skips the status work
		// when goodsstatus is not among its properties.
		DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
		if (!properties.containsKey("goodsstatus")) {
			return rows;
		}
		long orgId = RequestContext.get().getOrgId();
		List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);
		for (DynamicObject row : rows) {
			DynamicObject goods = row.getDynamicObject("goods");
			if (null != goods) {
				String sku = goods.getString("number");
				String source = goods.getString("source");
				long goodsId = goods.getLong("id");
				// Quantity one is used for every goods, the same amount later passed to the stock
				// check.
				malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(Long.valueOf(goodsId), sku,
						source, BigDecimal.ONE, null, Long.valueOf(orgId)));
			}
		}
		if (malMatGoodsInitParams.size() > 0) {
			Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
			// Read once before the loop rather than once per row.
			boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
			for (DynamicObject row : rows) {
				DynamicObject goods = row.getDynamicObject("goods");
				if (null != goods) {
					long goodsId = goods.getLong("id");
					// Goods that the batch lookup did not resolve keep whatever goodsstatus the
					// query returned.
					if (null == malGoodsMap.get(Long.valueOf(goodsId))) {
						continue;
					}
					MalGoods malGoods = malGoodsMap.get(Long.valueOf(goodsId));
					// The checks run in order and the first failure wins: 2 when not saleable to
					// the current org, 3 when the mall status check fails, 1 when there is no
					// stock for one unit. For example, a self-platform goods with no stock passes
					// all three while self inventory is unlimited, and its status is left as
					// loaded; a goods on any other platform with no stock gets 1.
					if (!malGoods.validateOrgSaleable(RequestContext.get().getOrgId())) {
						row.set("goodsstatus", "2");
					} else if (!malGoods.validateMallStatus()) {
						row.set("goodsstatus", "3");
					} else if (!MalBusinessFactory.serviceOf(MalStockService.class)
							.validGoodsStock(malGoods, BigDecimal.ONE)
							&& ((EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())
									&& !selfInventoryUnlimited)
									|| !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()))) {
						row.set("goodsstatus", "1");
					}
				}
			}
		}
		return rows;
	}
}
