/*
 * Drives a price-monitor detail form whose tabs show compare records, same-style goods, and quote
 * or deal price trends for one goods item. The item is identified by the custom params goodsId,
 * source, org and compareid. afterCreateNewData builds the list of visible tab keys, caches it as
 * JSON under page-cache key tabvisibleTrue, activates its first key and fills the summary for that
 * tab. afterBindData must run after it, because it reads that cache to hide every other tab. On
 * each tab switch, tabSelected fills the summary fields and embeds a child form in the content
 * container, or shows the empathflex placeholder when there is no data. The page-cache key price
 * carries the item's tax price to the same-goods comparison.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.model.trend.MalTrend;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IGetMalTrendPriceService;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.domain.service.MalPriceTrendService;
import kd.scm.malcore.domain.GoodsSameRule;

/**
 * Registers itself as the tab listener in registerListener, so tabSelected receives selections on
 * the tabap control.
 */
public class MalPriceMonitorDetailPlugin extends AbstractFormPlugin implements TabSelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        // The null check lets the plugin attach to a layout without tabap without throwing here.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Starts from every tab item key in layout order, so after the removals below the first
        // remaining key is the tab activated and summarized.
        List<String> tabvisibleTrue = new ArrayList<>(16);
        Tab tab = this.getControl("tabap");
        List<Control> items = tab.getItems();
        for(Control item : items){
            tabvisibleTrue.add(item.getKey());
        }
        MalGoods malGoods = this.getMalGoods();
        MalPriceMonitorService service = new MalPriceMonitorService();
        // The samegoods tab is dropped whenever the monitor service reports that this item has no
        // same-style goods.
        if(!service.isSamegoods(malGoods)){
            tabvisibleTrue.remove("samegoods");
        }
        if(null!=customParams.get("invisibletabs")){
            // invisibletabs holds a JSON array of tab keys such as ["orgprice"], and removeAll
            // drops each listed key from the visible list.
            List<String> tabvisible = SerializationUtils.fromJsonString(String.valueOf(customParams.get("invisibletabs")),List.class);
            tabvisibleTrue.removeAll(tabvisible);
        }
        if(tabvisibleTrue.size()>0){
            tab.activeTab(tabvisibleTrue.get(0));
        }
        // Stored as JSON in the page cache because afterBindData runs as a later event and
        // rebuilds the hidden-tab set from this list.
        this.getPageCache().put("tabvisibleTrue", SerializationUtils.toJsonString(tabvisibleTrue));
        this.initGoodsInfoData(malGoods);
        // Only the initially active tab's summary is filled here; other tabs fill theirs when
        // tabSelected fires.
        this.initPriceInfoData(malGoods, tabvisibleTrue.get(0));
    }
    private void initPriceInfoData(MalGoods malGoods, String tab) {
        // Keys not listed here do nothing; historyprice and orgprice share the trend path and
        // differ only by the key passed on.
        switch (tab) {
            case "comparedetail":
                this.initComparePriceData(malGoods);
                break;
            case "samegoods":
                this.initSameGoods();
                break;
            case "historyprice":
            case "orgprice":
                this.initPriceTrend(malGoods, tab);
                break;
        }
    }
    private void initSameGoods() {
        // A null rule makes getMinSameGoodsData look the rule up itself; one row or none means
        // only the item itself matched, so the summary is left as is.
        List<Map<String, Object>> resultData = this.getMinSameGoodsData(null);
        if (null == resultData || resultData.size() <= 1) {
            return;
        }
        this.initSameGoodsData(resultData);
    }
    private void initGoodsInfoData(MalGoods malGoods) {
        if (null == malGoods) {
            return;
        }
        this.getModel().setValue("curr", malGoods.getCurrency());
        // Cached as text; initSameGoodsData parses it back into a BigDecimal as the current price
        // to compare against.
        this.getPageCache().put("price", String.valueOf(malGoods.getTaxPrice()));
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(null!=customParams.get("invisibletabs")){
            List<String> tabvisible = SerializationUtils.fromJsonString(String.valueOf(customParams.get("invisibletabs")),List.class);
            // Hides the tabs listed in the invisibletabs custom param, which arrives as the same
            // JSON array format read in afterCreateNewData.
            this.getView().setVisible(false,tabvisible.toArray(new String[0]));
        }
        String tabvisibleTrueStr = this.getPageCache().get("tabvisibleTrue");
        // Depends on afterCreateNewData having cached this list; each tab item missing from it,
        // such as an excluded samegoods tab, is hidden below.
        List<String> tabvisibleTrue  = SerializationUtils.fromJsonString(tabvisibleTrueStr,List.class);
        List<String> tabInvisible = new ArrayList<>(16);
        Tab tab = this.getControl("tabap");
        List<Control> items = tab.getItems();
        for(Control item : items){
            if(!tabvisibleTrue.contains(item.getKey())){
                tabInvisible.add(item.getKey());
            }
        }
        if(tabInvisible.size()>0){
            this.getView().setVisible(false,tabInvisible.toArray(new String[0]));
        }
        // lowpricefelx and priceflex are the two summary panels that setFlexVisible toggles.
        this.getView().setVisible(false, "lowpricefelx", "priceflex");
    }
    private MalGoods getMalGoods() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object goodsId = customParams.get("goodsId");
        Object source = customParams.get("source");
        Object org = customParams.get("org");
        Object compareid = customParams.get("compareid");
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
        // goodsId and org must parse as longs, or Long.parseLong throws NumberFormatException; the
        // quantity is fixed at BigDecimal.ONE.
        MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(Long.parseLong(String.valueOf(goodsId)), String.valueOf(source), BigDecimal.ONE, null, Long.parseLong(String.valueOf(org)));
        if(null!=compareid){
            param.setCompareId(Long.parseLong(String.valueOf(compareid)));
        } else {
            // With no compareid param, the compare id is set to 0.
            param.setCompareId(0L);
        }
        malMatGoodsInitParams.add(param);
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false,false);
        // Picks the entry keyed by goodsId from the batch result; callers treat a null return as
        // no data and show the empty placeholder.
        if(null!=malGoodsMap.get(Long.parseLong(String.valueOf(goodsId)))){
            return malGoodsMap.get(Long.parseLong(String.valueOf(goodsId)));
        } else {
            return null;
        }
    }
    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Resets to content shown and placeholder hidden; each show method switches these back
        // when it finds nothing to show.
        this.getView().setVisible(Boolean.TRUE,"content");
        this.getView().setVisible(Boolean.FALSE,"empathflex");
        switch (tabKey) {
            case "comparedetail":
                this.showCompareDetail();
                break;
            case "samegoods":
                this.showSameGoods();
                break;
            case "historyprice":
            case "orgprice":
                this.showPricetrend(tabKey);
                break;
        }
    }
    private void showSameGoods() {
        // Every early return below calls hideLoading to clear this indicator.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中","MalPriceMonitorDetailPlugin_10",
                "scm-mal-formplugin", new Object[0])));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object goodsId = customParams.get("goodsId");
        Object source = customParams.get("source");
        final Object purchase_org = customParams.get("purchase_org");
        // Fetches the same-goods rule for this goods id and source from the pmm business service;
        // its ES filter fields drive every same-goods search.
        GoodsSameRule goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm",
                "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId", new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
        // An empty filter list means no rule applies, so the content area and summary are replaced
        // by the empathflex placeholder.
        if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
            this.getView().setVisible(Boolean.FALSE, "content");
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            this.getView().setVisible(Boolean.TRUE,"empathflex");
            this.getView().hideLoading();
            return;
        }
        List<Map<String, Object>> resultData = this.getMinSameGoodsData(goodsSameRule);
        // One row or none means no other same-style goods matched, which is handled the same as
        // having no rule.
        if (null == resultData || resultData.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE, "content");
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            this.getView().setVisible(Boolean.TRUE,"empathflex");
            this.getView().hideLoading();
            return;
        }
        // The first row of the min search is taken as the low price and the first row of the max
        // search as the high price, each defaulting to zero when the row has no price.
        List<Map<String, Object>> maxResultData = getMaxSameGoodsData(goodsSameRule);
        BigDecimal lowPrice = BigDecimal.ZERO;
        if(null!=resultData.get(0).get("price")){
            lowPrice = new BigDecimal(String.valueOf(resultData.get(0).get("price")));
        }
        BigDecimal hightPrice = BigDecimal.ZERO;
        if(null!=maxResultData.get(0).get("price")){
            hightPrice = new BigDecimal((String.valueOf(maxResultData.get(0).get("price"))));
        }
        this.initSameGoodsData(resultData);
        FormShowParameter showParameter = new FormShowParameter();
        // A purchase_org param selects mal_samepickgoods as the embedded form; otherwise
        // mal_samegoods is shown.
        if(null!=purchase_org){
            showParameter.setFormId("mal_samepickgoods");
        } else {
            showParameter.setFormId("mal_samegoods");
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> searchParamMap = new HashMap<>();
        MalSearchParam malSearchParam = new MalSearchParam();
        malSearchParam.setSort(goodsSameRule.getSort());
        malSearchParam.setCustomEsFilterFields(goodsSameRule.getEsFilterFields());
        // The child form receives the rule's sort and filter fields with a page size of 3,
        // serialized as JSON under param_search.
        malSearchParam.setPageSize(3);
        searchParamMap.put("param_search", SerializationUtils.toJsonString(malSearchParam));
        searchParamMap.put("firstgoodsid", goodsId);
        searchParamMap.put("sourceForm", customParams.get("sourceForm"));
        searchParamMap.put("purchase_org", purchase_org);
        // The range is passed only when the bounds differ; low 80 and high 120 sends both, while
        // one shared price sends neither.
        if(lowPrice.compareTo(hightPrice)!=0){
            searchParamMap.put("maxprice", String.valueOf(hightPrice));
            searchParamMap.put("minprice", String.valueOf(lowPrice));
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("content");
        // The samegoods action id lets closedCallBack forward the child's return data to this
        // form's parent.
        CloseCallBack closeCallBack = new CloseCallBack(this, "samegoods");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);

    }
    private void initSameGoodsData(List<Map<String, Object>> resultData) {
        // One row or none hides the description panels, because there is no other same-style goods
        // to compare against.
        if (null == resultData || resultData.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE,"descflex","alldescflex");
        }
        BigDecimal curPrice = BigDecimal.ZERO;
        if(null!=this.getPageCache().get("price")){
            curPrice = new BigDecimal(String.valueOf(this.getPageCache().get("price")));
        }
        BigDecimal lowPrice = BigDecimal.ZERO;
        if(null!=resultData.get(0).get("price")){
            lowPrice = new BigDecimal(String.valueOf(resultData.get(0).get("price")));
        }
        // Equal prices show the lowest-price message; otherwise reduceprice is current minus low,
        // so current 120 and low 95 shows low price 95 and reduction 25.
        if (curPrice.compareTo(lowPrice) == 0) {
            this.getModel().setValue("lowedesc",
                    ResManager.loadKDString("当前商品价格为同款最低，建议购买","MalPriceMonitorDetailPlugin_2",
                            "scm-mal-formplugin", new Object[0]));
            this.setFlexVisible(true, false,false);
        } else {
            this.getModel().setValue("lower",ResManager.loadKDString("存在更低价格的同款商品",
                    "MalPriceMonitorDetailPlugin_3", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("lowprice", lowPrice);
            this.getModel().setValue("reduceprice", curPrice.subtract(lowPrice));
            this.setFlexVisible(false,  true,false);
        }
    }
    private List<Map<String, Object>> getMinSameGoodsData(GoodsSameRule goodsSameRule) {
        // With no rule supplied it fetches one; empty filter fields switch the view to the empty
        // state and return null, which every caller checks.
        if (null == goodsSameRule) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object goodsId = customParams.get("goodsId");
            Object source = customParams.get("source");
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm",
                    "pmm", "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId",
                    new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                this.getView().setVisible(Boolean.FALSE, "content");
                this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
                this.getView().setVisible(Boolean.TRUE,"empathflex");
                return null;
            }
        }
        // Searches page 0 with 10 rows, sorted by price_true and filtered only by the rule's ES
        // filter fields; callers read only the first row and the row count.
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_true");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());
        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);
        return search.getResultData();
    }
    /**
     * 获取同款的最高价格的商品
     */
    private List<Map<String, Object>> getMaxSameGoodsData(GoodsSameRule goodsSameRule) {
        if (null == goodsSameRule) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            final Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object goodsId = customParams.get("goodsId");
            Object source = customParams.get("source");
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm",
                    "pmm", "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId",
                    new Object[]{Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                this.getView().setVisible(Boolean.FALSE, "content");
                this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
                this.getView().setVisible(Boolean.TRUE,"empathflex");
            }
            return null;
        }
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_false");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());
        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);
        return search.getResultData();
    }
    private void showPricetrend(String tabKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object goodsId = customParams.get("goodsId");
        // Each missing piece, whether goods id, goods or trend, switches to the empty placeholder
        // and hides the description panels before returning.
        if (null == goodsId) {
            this.getView().setVisible(Boolean.FALSE, "content");
            this.getView().setVisible(Boolean.TRUE,"empathflex");
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            return;
        }
        MalGoods malGoods = this.getMalGoods();
        if (null == malGoods) {
            this.getView().setVisible(Boolean.FALSE, "content");
            this.getView().setVisible(Boolean.TRUE,"empathflex");
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            return;
        }
        // historyprice uses the malQuotePriceTrend service and any other key the malDealPriceTrend
        // service; a null trend means no history to chart.
        if ("historyprice".equals(tabKey)) {
            MalPriceTrendService malQuotePriceTrend = new MalPriceTrendService("malQuotePriceTrend");
            MalTrend quoTrend = malQuotePriceTrend.createMalTrend(malGoods);
            if (null == quoTrend) {
                this.getView().setVisible(Boolean.FALSE, "content");
                this.getView().setVisible(Boolean.TRUE,"empathflex");
                this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
                return;
            }
        } else {
            MalPriceTrendService malQuotePriceTrend = new MalPriceTrendService("malDealPriceTrend");
            MalTrend quoTrend = malQuotePriceTrend.createMalTrend(malGoods);
            if (null == quoTrend) {
                this.getView().setVisible(Boolean.FALSE, "content");
                this.getView().setVisible(Boolean.TRUE,"empathflex");
                this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
                return;
            }
        }
        // initPriceTrend builds the trend again to fill the summary fields before the chart form
        // is embedded.
        this.initPriceTrend(malGoods, tabKey);
        this.getView().setVisible(Boolean.TRUE,"descflex","alldescflex");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setShowClose(Boolean.FALSE);
        fsp.setShowTitle(Boolean.FALSE);
        fsp.setFormId("mal_price_trend");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        // The chart form receives the goods id as a Long, the tab key and the tax price as text.
        fsp.setCustomParam("malGood", Long.valueOf(String.valueOf(goodsId)));
        fsp.setCustomParam("tabKey", tabKey);
        fsp.setCustomParam("price", String.valueOf(malGoods.getTaxPrice()));
        fsp.getOpenStyle().setTargetKey("content");
        this.getView().showForm(fsp);
    }
    private void initPriceTrend(MalGoods malGoods, String tabKey) {
        MalPriceTrendService malQuotePriceTrend = null;
        // The tab key picks both the trend service and the labels for the lowest and first price
        // rows.
        if ("historyprice".equals(tabKey)) {
            malQuotePriceTrend = new MalPriceTrendService("malQuotePriceTrend");
            this.getModel().setValue("lowquopricedesc", ResManager.loadKDString("历史最低报价",
                    "MalPriceMonitorDetailPlugin_6", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("firstpricedesc",ResManager.loadKDString("首次上架价格",
                    "MalPriceMonitorDetailPlugin_7", "scm-mal-formplugin", new Object[0]));
        } else {
            malQuotePriceTrend = new MalPriceTrendService("malDealPriceTrend");
            this.getModel().setValue("lowquopricedesc", ResManager.loadKDString("历史最低成交价",
                    "MalPriceMonitorDetailPlugin_8", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("firstpricedesc",ResManager.loadKDString("首次成交价格",
                    "MalPriceMonitorDetailPlugin_9", "scm-mal-formplugin", new Object[0]));
        }
        MalTrend quoTrend = malQuotePriceTrend.createMalTrend(malGoods);
        if (null == quoTrend) {
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE,"descflex","alldescflex");
        }
        // Of the three summary panels, only pricetrendflex stays visible.
        this.setFlexVisible(false, false,true);
        BigDecimal hundred = new BigDecimal("100");
        this.setFristPrice(malGoods, tabKey);
        // The trend's show point Y value is treated as the historical minimum price.
        BigDecimal minprice = quoTrend.getShowPoint().getPointY();
        this.getModel().setValue("lowquoprice", minprice);
        IDataModel model = this.getModel();
        BigDecimal price = malGoods.getTaxPrice();
        // A change rate is shown only when the minimum is positive and differs from the current
        // price; a positive minimum also keeps the division below from dividing by zero.
        if (null != minprice && minprice.compareTo(BigDecimal.ZERO) > 0 && price.compareTo(minprice) != 0) {
            BigDecimal subtract = price.subtract(minprice);
            Map<String, Object> map = new HashMap<>();
            if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                // Setting the fc metadata recolors the quorate control, with one color for a rise
                // and another for a fall.
                map.put("fc", "#FF5F1F");
                this.getModel().setValue("quoratestr", ResManager.loadKDString("上涨","MalPriceMonitorDetailPlugin_11",
                        "scm-mal-formplugin", new Object[0]));
            } else {
                map.put("fc", "#77c404");
                this.getModel().setValue("quoratestr", ResManager.loadKDString("下跌","MalPriceMonitorDetailPlugin_12",
                        "scm-mal-formplugin", new Object[0]));
            }
            this.getView().updateControlMetadata("quorate", map);
            // Price 110 and minimum 100 give 10/100 = 0.1000 at scale 4, times 100 = 10.0000, and
            // setScale(2) yields 10.00%; the last two digits are zero, so setScale needs no
            // rounding mode.
            BigDecimal protocolpricelimit = subtract.divide(minprice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
            model.setValue("quorate", protocolpricelimit + "%");
        } else {
            // Otherwise the rate text is reset to black, shown as a dash and hidden, and
            // quoratestr states the price is flat.
            Map<String, Object> map = new HashMap<>();
            map.put("fc", "#000000");
            this.getView().updateControlMetadata("quorate", map);
            model.setValue("quorate", "-");
            this.getView().setVisible(Boolean.FALSE, "quorate");
            this.getModel().setValue("quoratestr",ResManager.loadKDString("与当前价格持平",
                    "MalPriceMonitorDetailPlugin_13", "scm-mal-formplugin", new Object[0]));
        }
    }
    private void setFristPrice(MalGoods malGoods, String tabKey) {
        BigDecimal taxPrice = malGoods.getTaxPrice();
        BigDecimal hundred = new BigDecimal("100");
        String type = "";
        if ("historyprice".equals(tabKey)) {
            type = "malQuotePriceTrend";
        } else {
            type = "malDealPriceTrend";
        }
        // The domain service implementation is chosen by the same trend type name that the tab key
        // selects.
        IGetMalTrendPriceService iGetMalTrendPriceService = DomainServiceFactory.serviceOf(IGetMalTrendPriceService.class, type);
        Map<List<Date>, List<BigDecimal>> malHistoryPrice = iGetMalTrendPriceService.getMalHistoryPrice(malGoods, 0);
        BigDecimal firstPrice = BigDecimal.ZERO;
        if (malHistoryPrice.size() > 0) {
            // Takes the first value list in the map's iteration order and uses its first element
            // as the first price; an empty map or list leaves it at zero.
            List<BigDecimal> list = (List) malHistoryPrice.values().toArray()[0];
            if (list.size() > 0) {
                firstPrice = list.get(0);
            }
        }
        this.getModel().setValue("firstprice", firstPrice);
        // A zero first price is reported as flat, which also avoids dividing by zero below.
        if (taxPrice.compareTo(firstPrice) == 0 || firstPrice.compareTo(BigDecimal.ZERO) == 0) {
            Map<String, Object> map = new HashMap<>();
            map.put("fc", "#000000");
            this.getView().updateControlMetadata("quorate", map);
            this.getModel().setValue("firstrate", "-");
            this.getModel().setValue("firstratestr",ResManager.loadKDString("与当前价格持平",
                    "MalPriceMonitorDetailPlugin_13", "scm-mal-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "firstrate");
            return;
        }
        BigDecimal subtract = taxPrice.subtract(firstPrice);
        Map<String, Object> map = new HashMap<>();
        if (subtract.compareTo(BigDecimal.ZERO) > 0) {
            map.put("fc", "#FF5F1F");
            this.getModel().setValue("firstratestr",ResManager.loadKDString("上涨",
                    "MalPriceMonitorDetailPlugin_11", "scm-mal-formplugin", new Object[0]));
        } else {
            map.put("fc", "#77c404");
            this.getModel().setValue("firstratestr", ResManager.loadKDString("下跌",
                    "MalPriceMonitorDetailPlugin_12", "scm-mal-formplugin", new Object[0]));
        }
        this.getView().updateControlMetadata("firstrate", map);
        // Tax price 95 and first price 100 give -5/100 = -0.0500, times 100 and at scale 2 this is
        // -5.00%.
        BigDecimal protocolpricelimit = subtract.divide(firstPrice, 4, RoundingMode.HALF_UP).multiply(hundred).setScale(2);
        this.getModel().setValue("firstrate", protocolpricelimit + "%");
    }
    /**
     * Every caller passes exactly one true, so exactly one of the three summary panels is shown.
     */
    private void setFlexVisible( boolean lowpricefelx, boolean priceflex,boolean pricetrendflex) {
        this.getView().setVisible(lowpricefelx, "lowpricefelx");
        this.getView().setVisible(priceflex, "priceflex");
        this.getView().setVisible(pricetrendflex,"pricetrendflex");
    }
    private void showCompareDetail() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_compareprice_detail");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("content");
        Map<String, Object> detailParamMap = new HashMap<>();
        MalGoods malGoods = this.getMalGoods();
        // No goods or no compare records switches to the empty placeholder instead of embedding
        // the compare detail form.
        if(null==malGoods||null==malGoods.getComparePrices()||malGoods.getComparePrices().size()<=0){
            this.getView().setVisible(Boolean.FALSE, "content");
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            this.getView().setVisible(Boolean.TRUE,"empathflex");
            return;
        }
        this.initComparePriceData(malGoods);
        // The detail form receives titlevisible "1", the product id and the compare records as
        // JSON.
        detailParamMap.put("titlevisible", "1");
        detailParamMap.put("goodsId", malGoods.getProductId());
        detailParamMap.put("comparePrices", SerializationUtils.toJsonString(malGoods.getComparePrices()));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }
    private void initComparePriceData(MalGoods malGoods) {
        if (null == malGoods || null == malGoods.getComparePrices() || malGoods.getComparePrices().size() == 0) {
            this.getView().setVisible(Boolean.FALSE,"descflex","alldescflex");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE,"descflex","alldescflex");
        }
        // Starts from the item's own tax price and keeps the smallest compare price; tax 100 with
        // records 98 and 105 gives low 98 and reduceprice 2.
        BigDecimal lowPrice = malGoods.getTaxPrice();
        for (ComparePriceInfo info : malGoods.getComparePrices()) {
            if (lowPrice.compareTo(info.getPrice()) > 0) {
                lowPrice = info.getPrice();
            }
        }
        // When no record is cheaper, the low price still equals the tax price and the lowest-price
        // message panel is shown.
        if (lowPrice.compareTo(malGoods.getTaxPrice()) == 0) {
            this.getModel().setValue("lowedesc",
                    ResManager.loadKDString("当前商品价格为比价记录最低,建议购买","MalPriceMonitorDetailPlugin_0",
                            "scm-mal-formplugin", new Object[0]));
            this.setFlexVisible(true, false,false);
        } else {
            this.getModel().setValue("lower",ResManager.loadKDString("存在更低价格的比价商品",
                    "MalPriceMonitorDetailPlugin_1", "scm-mal-formplugin", new Object[0]));
            this.getModel().setValue("lowprice", lowPrice);
            this.getModel().setValue("reduceprice", malGoods.getTaxPrice().subtract(lowPrice));
            this.setFlexVisible(false, true,false);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the samegoods child's close is handled: its return data goes up to this form's
        // parent, then this form closes.
        if ("samegoods".equals(actionId)) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
