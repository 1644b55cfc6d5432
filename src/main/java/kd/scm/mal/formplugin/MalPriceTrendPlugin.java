/*
 * Shows two price-trend line charts for one goods item, one for quotes and one for deals, on tabs,
 * and closes itself when neither has data. For each chart, `initMalTrend` builds the trend, adds
 * clickable time-filter labels and draws the chart. It then stores the trend as JSON in the page
 * cache under the chart's trend key, where `click` and `setShowMinPointView` later read it back.
 * The page cache also remembers which filter label is selected in each container, stored as
 * "container_days". When the form is opened with a `tabKey`, a filter click also writes the shown
 * minimum price and its deviation from a given price into the parent view.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.trend.MalPoint;
import kd.scm.mal.domain.model.trend.MalTrend;
import kd.scm.mal.domain.service.IGetMalTrendPriceService;
import kd.scm.mal.domain.service.MalPriceTrendService;

public class MalPriceTrendPlugin
        extends AbstractFormPlugin {
    /**
     * Control keys of the containers that hold the generated filter labels; each label key is one
     * of these names, "_" and a day count.
     */
    private static final String QUOTE_TIME_FILTER_CONTAINER = "quotetimefiltercontainer";
    private static final String DEAL_TIME_FILTER_CONTAINER = "dealtimefiltercontainer";
    private static final String QUOTE_POINT_LINE_CHART_AP = "quotepointlinechartap";
    private static final String DEAL_POINT_LINE_CHART_AP = "dealpointlinechartap";
    /**
     * Page-cache keys under which each chart's trend is stored as JSON.
     */
    private static final String QUOTE_MAL_TREND = "quoteMalTrend";
    private static final String DEAL_MAL_TREND = "dealMalTrend";
    /**
     * Suffix appended to a container key to form the page-cache key of that container's selected
     * label.
     */
    private static final String CLICK_BUTTON = "clickButton";
    private static final String QUOTE_MIN_PRICE =  "quoteminprice";
    private static final String QUOTE_MIN_PRICE_DATE =  "quoteminpricedate";
    private static final String DEAL_MIN_PRICE =  "dealminprice";
    private static final String DEAL_MIN_PRICE_DATE =  "dealminpricedate";
    /**
     * Names passed to `MalPriceTrendService` to pick the quote or deal trend source.
     */
    private static final String MAL_QUOTE_PRICE_TREND = "malQuotePriceTrend";
    private static final String MAL_DEAL_PRICE_TREND = "malDealPriceTrend";
    private static final String CURRENCY = "currency";



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object malGood = fsp.getCustomParams().get("malGood");
        Object org = fsp.getCustomParams().get("orgId");
        long orgId = 0;
        // A missing or zero `orgId` parameter falls back to the organization of the current
        // request.
        if(org != null && Long.parseLong(String.valueOf(org)) != 0){
            orgId = Long.parseLong(String.valueOf(org));
        }else{
            orgId = RequestContext.get().getOrgId();
        }
        boolean quoteHasData = false;
        boolean dealHasData = false;
        if (malGood != null) {
            // The `malGood` parameter must hold a `Long` id; any other type fails this cast.
            MalGoods malGoods = MalGoods.of((Long)malGood);
            malGoods.setOrg(orgId);
            this.getModel().setValue(CURRENCY, malGoods.getCurrency());
            quoteHasData = initMalTrend(MAL_QUOTE_PRICE_TREND, QUOTE_TIME_FILTER_CONTAINER, QUOTE_POINT_LINE_CHART_AP, QUOTE_MAL_TREND, malGoods);
            dealHasData = initMalTrend(MAL_DEAL_PRICE_TREND, DEAL_TIME_FILTER_CONTAINER, DEAL_POINT_LINE_CHART_AP, DEAL_MAL_TREND, malGoods);
        } else {
            // Without a goods id, neither chart is built, both flags stay false and the form is
            // closed below.
            this.setIfShowMinPointView(false,QUOTE_TIME_FILTER_CONTAINER);
            this.setIfShowMinPointView(false,DEAL_TIME_FILTER_CONTAINER);
        }
        /*无折线图时关闭页面*/
        if (!quoteHasData && !dealHasData){
            // Tells the parent that nothing can be shown, so it can react to `hasData` being
            // "false".
            Map<String , String> returnData = new HashMap<>();
            returnData.put("hasData","false");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if (!quoteHasData && dealHasData){
            //默认显示第二个成交price页签
            IPageCache pageCache = this.getPageCache();
            // The tab cannot be switched here, so the choice is cached and applied in
            // `afterBindData`.
            pageCache.put("showTabPage","tabpageap1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IPageCache pageCache = this.getPageCache() ;
        String showTabPage = pageCache.get("showTabPage");
        if("tabpageap1".equals(showTabPage)){
            Tab dealTab = this.getControl("tabap");
            dealTab.activeTab("tabpageap1");
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object tabKey = customParams.get("tabKey");
        if(null != tabKey){
            // "historyprice" shows only the quote tab and hides the `flexpanelap` panel, the same
            // panel `setIfShowMinPointView` toggles for quotes.
            if(tabKey.equals("historyprice")){
                //报价历史
                Tab dealTab = this.getControl("tabap");
                dealTab.activeTab("tabpageap");
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" });
            }
            // "orgprice" shows only the deal tab and hides `flexpanelap2`.
            if(tabKey.equals("orgprice")){
                //成交历史
                Tab dealTab = this.getControl("tabap");
                dealTab.activeTab("tabpageap1");
                this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap2" });

            }
            // With any `tabKey`, the tab navigation is hidden, so the user cannot switch to the
            // other tab.
            Map<String, Object> propertiesMap = new HashMap();
            propertiesMap.put("hideNav", Boolean.valueOf(true));
            this.getView().updateControlMetadata("tabap", propertiesMap);
            this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap3", "buttonap" });
        }
    }

    /**
     * Builds one chart and returns whether its trend exists; a null trend hides that chart's
     * minimum-price panel instead.
     */
    private boolean initMalTrend(String instance, String container, String lineChartAp, String malTrendName, MalGoods malGoods) {
        MalPriceTrendService malPriceTrendService = new MalPriceTrendService(instance);
        MalTrend malTrend = malPriceTrendService.createMalTrend(malGoods);
        if (malTrend != null) {
            allotTimeFilterContainer(malTrend.getFilterTabMap(), container);
            // Relies on `allotTimeFilterContainer` having just cached the default label key
            // "container_days". The day count after "_" is the first filter window used for the
            // chart.
            Integer timeFilter = Integer.valueOf(Integer.parseInt(this.getPageCache().get(container + "clickButton").split("_")[1]));
            // Passes no service, so `allotPointLineChart` keeps the show point the trend already
            // carries and does not recompute it.
            allotPointLineChart(malTrend, this.getControl(lineChartAp), timeFilter, null, malTrendName);
            setShowMinPointView(container);
        } else {
            setIfShowMinPointView(false, container);
        }
        return (malTrend != null);
    }

    /**
     * 分配时间筛选容器
     * @param filterTimeMap 时间筛选
     */
    private void allotTimeFilterContainer(Map<String,Integer> filterTimeMap, String container){
        // If the container control is absent, no labels are added and no selected label is cached.
        Container timeFilterContainer = this.getControl(container);
        if (timeFilterContainer==null){
            return;
        }
         // Makes one clickable label per map entry; the entry key is the label text and the value,
         // a day count, goes into the label key and id.
         List<Map<String, Object>> sourceLabelList = new ArrayList<>(filterTimeMap.size());
         // A single `LabelAp` is reconfigured for each entry; `createControl()` is called inside
         // the loop to produce that entry's control.
         LabelAp labelAp = new LabelAp();
        Iterator<Map.Entry<String, Integer>> filterTimeIterator = filterTimeMap.entrySet().iterator();
        while (filterTimeIterator.hasNext()){
            Map.Entry<String, Integer> filterTime = filterTimeIterator.next();
            String filter = filterTime.getKey();
            String clickButton = container + "_" + filterTime.getValue();
            labelAp.setClickable(true);
            labelAp.setKey(clickButton);
            labelAp.setId(String.valueOf(filterTime.getValue()));
            labelAp.setName(new LocaleString(filter));
            labelAp.setFontSize(13);
            labelAp.setStyle(getFilterStyle());
            labelAp.setRadius("2px");
           sourceLabelList.add(labelAp.createControl());
        }
        timeFilterContainer.addControls(sourceLabelList);
        // The label first returned by the map's value iteration is highlighted and cached as the
        // initial selection.
        String clickButton = container + "_" + filterTimeMap.values().toArray(new Integer[0])[0];
        this.cliCkStyleChange(clickButton, true);
        this.getPageCache().put(container + "clickButton",clickButton);
    }



    @Override
    public void click(EventObject evt) {
        Button btn = null;
        if (evt.getSource() instanceof Button) {
            btn = (Button) evt.getSource();
        }

        if (btn != null) {
            // Container names contain no "_", so a key like "dealtimefiltercontainer_30" splits
            // into the container and the day count.
            String container = btn.getKey().split("_")[0];
            if (DEAL_TIME_FILTER_CONTAINER.equals(container) || QUOTE_TIME_FILTER_CONTAINER.equals(container)) {
                String lastClickButton = this.getPageCache().get(container + CLICK_BUTTON);
                // The previously selected label is reset to the plain style before the new one is
                // highlighted and recorded.
                cliCkStyleChange(lastClickButton, false);
                cliCkStyleChange(btn.getKey(), true);
                this.getPageCache().put(container + CLICK_BUTTON, btn.getKey());
                // Redraws the chart before the minimum price is read below, so the model holds the
                // minimum for the new filter window.
                updateLineSeries(btn.getKey());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Object tabKey = customParams.get("tabKey");
                if(null != tabKey){
                    if(tabKey.equals("historyprice")){
                        Object quoteminpriceStr = this.getModel().getValue(QUOTE_MIN_PRICE);
                        // The quote minimum is pushed only when the model has a value and this
                        // form has a parent view, since `initPriceMonitorTrend` writes into that
                        // parent.
                        if(null != quoteminpriceStr && null != this.getView().getParentView()){
                            BigDecimal minprice = new BigDecimal(String.valueOf(quoteminpriceStr));
                            initPriceMonitorTrend(minprice);
                        }
                    }
                    if(tabKey.equals("orgprice")){
                        Object quoteminpriceStr = this.getModel().getValue(DEAL_MIN_PRICE);
                        if(null != quoteminpriceStr && null != this.getView().getParentView()){
                            BigDecimal minprice = new BigDecimal(String.valueOf(quoteminpriceStr));
                            initPriceMonitorTrend(minprice);
                        }
                    }
                }
            }
        }

    }
    /**
     * Writes the minimum price into the parent's `lowquoprice` field. It sets `quorate` to the
     * percentage by which the passed `price` deviates from that minimum, coloured by sign.
     */
    private void initPriceMonitorTrend(BigDecimal minprice) {
        BigDecimal hundred = new BigDecimal("100");
        this.getView().getParentView().getModel().setValue("lowquoprice", minprice);
        //赋值偏离比率
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object priceStr = customParams.get("price");
        // A missing `price` parameter counts as zero.
        BigDecimal price = BigDecimal.ZERO;
        if(null != priceStr){
            price = new BigDecimal(String.valueOf(priceStr));
        }
        // A non-positive minimum, which would make the division meaningless, or a price equal to
        // the minimum shows "-" in black.
        if( (null != minprice && minprice.compareTo(BigDecimal.ZERO) > 0) && (price.compareTo(minprice) != 0) ){
            BigDecimal subtract = price.subtract(minprice);
            Map<String, Object> map = new HashMap<>();
            // Above the minimum the rate is shown in orange; below it, in green.
            if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                map.put("fc","#FF5F1F");
            } else {
                map.put("fc","#77c404");
            }
            this.getView().getParentView().updateControlMetadata("quorate", map );
            // E.g. price 110 and minimum 100: 10 / 100 = 0.1000, times 100 = 10.0000, scaled to
            // 10.00, giving "10.00%". Price 90 gives "-10.00%".
            BigDecimal protocolpricelimit = subtract.divide(minprice ,4 ,RoundingMode.HALF_UP).multiply(hundred).setScale(2);
            this.getView().getParentView().getModel().setValue("quorate", protocolpricelimit + "%");
        } else {
            Map<String, Object> map =  new HashMap<>();
            map.put("fc","#000000");
            this.getView().getParentView().updateControlMetadata("quorate", map );
            this.getView().getParentView().getModel().setValue("quorate", "-");
        }
        // This runs in the child view's request, so the parent's pending changes are sent to the
        // client explicitly.
        this.getView().sendFormAction(getView().getParentView());
    }
    /**
     * 点击按钮样式变化
     */
    private void cliCkStyleChange(String key, boolean isClicking) {
        // Sends an `updateControlMetadata` client action whose list is the control key followed by
        // its new style. Selected labels get the tinted text and background; unselected ones get
        // black text and a blank background.
        List list = new ArrayList();
        Map dataMap = new HashMap();
        list.add(key);
        if (isClicking) {
            dataMap.put("fc", "rgba(255,82,87,0.8)");
            dataMap.put("bc", "rgba(255,153,28,0.18)");
        } else {
            dataMap.put("fc", "#000000");
            dataMap.put("bc", "");
        }
        list.add(dataMap);
        final IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if((e.getKey().split("_").length > 1) &&
                (StringUtils.equals(QUOTE_TIME_FILTER_CONTAINER, e.getKey().split("_")[0]) ||
                        StringUtils.equals(DEAL_TIME_FILTER_CONTAINER, e.getKey().split("_")[0]))){
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 筛选tab样式
     */
    private static Style getFilterStyle(){
        // Shared spacing for the filter labels: a left margin separates neighbours and a small
        // padding surrounds the text.
        Style style=new Style();
        Margin margin=new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        Padding padding=new Padding();
        padding.setBottom("3px");
        padding.setLeft("3px");
        padding.setRight("3px");
        padding.setTop("3px");
        style.setPadding(padding);
        return style;
    }
    /**
     * Draws the chart from the trend's points that fall inside the last `timeFilter` days, sets
     * axis styling and caches the trend. When a service is given, it also recomputes the point to
     * show as the minimum.
     */
    private void allotPointLineChart(MalTrend malTrend, PointLineChart pointLineChart, Integer timeFilter,MalPriceTrendService malPriceTrendService,String malTrendName){
        List<MalPoint> pointList = malTrend.getPointList();
        List<String> dateList = new ArrayList<>( pointList.size());
        // E.g. with `timeFilter` 30, only points whose "yyyy-MM-dd" date is after the moment 30
        // days before now are plotted.
        Date filterDate = DateUtil.addDays(TimeServiceHelper.now(), -timeFilter);
        List<BigDecimal> priceList = new ArrayList<>(pointList.size());
        int i = 0;
        MalPoint newShowMalPoint = null;
        for (MalPoint malPoint : pointList){
            String pointX = malPoint.getPointX();
            Date date = DateUtil.string2date(pointX, "yyyy-MM-dd");
            if (date.after(filterDate)){
                dateList.add(malPoint.getDateShowFormat());
                priceList.add(malPoint.getPointY());
                // Only filter clicks pass a service. The service folds each kept point into
                // `newShowMalPoint` with its index `i`, so `i` ends as the count of kept points.
                if(malPriceTrendService != null){
                    IGetMalTrendPriceService iGetMalTrendPriceService = malPriceTrendService.getIGetMalTrendPriceService();
                    if(iGetMalTrendPriceService != null){
                        newShowMalPoint = iGetMalTrendPriceService.setShowMalPoint(newShowMalPoint, new MalPoint(pointX,malPoint.getPointY()),i);
                        i++;
                    }
                }
            }
        }
        // Sets the axis-label interval, the number of labels skipped between shown ones. E.g. 5
        // kept points give interval 3, showing labels 0 and 4. On the first draw, with no service,
        // the full point count minus 2 is used instead.
        int splitNumber = 0;
        if(i > 2){
            splitNumber = i-2;
        }else if(malPriceTrendService == null){
            splitNumber = pointList.size() -2;
        }
        Axis categoryAxis = createCategoryAxis(pointLineChart, null, true);
        Map<String, Object> nametextStyle = new HashMap<>();
        nametextStyle.put("color", "#000000");
        nametextStyle.put("fontSize", 18);
        categoryAxis.setPropValue("nametextStyle", nametextStyle);
        categoryAxis.setPropValue("boundaryGap", new String[] {"10%", "10%"});
        categoryAxis.setPropValue("position", "bottom");
        Map<String, Object> axisLabel = new HashMap<>();
        Map<String, Object> textStyle = new HashMap<>();
        textStyle.put("color", "#000000");
        textStyle.put("fontSize", "12");
        axisLabel.put("textStyle", textStyle);
        axisLabel.put("interval", splitNumber);
        axisLabel.put("rotate", "30");
        categoryAxis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> grid = new HashMap<>();
        grid.put("left", "10%");
        grid.put("rigth", "10%");
        categoryAxis.setPropValue("grid", grid);
        createValueAxis(pointLineChart, null, false);
        /*初始化点*/
        if (newShowMalPoint == null && dateList.size() == 0){
            malTrend.setShowPoint(new MalPoint("",BigDecimal.ZERO));
        }else if(newShowMalPoint != null){
            malTrend.setShowPoint(newShowMalPoint);
        }
        // The trend is cached after the show point is set, because `setShowMinPointView` reads the
        // point from this cache entry.
        getPageCache().put(malTrendName ,JSONArray.toJSONString(malTrend));
        categoryAxis.setCategorys(dateList);
        // The trend key chooses the localized series name; both series use the same orange colour.
        if(malTrendName.equals(QUOTE_MAL_TREND)){
            createLineSeries(pointLineChart,  ResManager.loadKDString("报价", "MalPriceTrendPlugin_0", "scm-mal-formplugin", new Object[0]) , priceList, "#ff854d");
        }else if(malTrendName.equals(DEAL_MAL_TREND)){
            createLineSeries(pointLineChart,  ResManager.loadKDString("成交价", "MalPriceTrendPlugin_1", "scm-mal-formplugin", new Object[0]) , priceList, "#ff854d");
        }
        pointLineChart.setMargin(Position.top, "10px");
        Map<String, Object> legendTextStyle = new HashMap<>();
        legendTextStyle.put("fontSize", 18);
        legendTextStyle.put("color", "#000000");
        pointLineChart.setLegendPropValue("textStyle" ,legendTextStyle);
        // Pushes the rebuilt axes and series to the client.
        pointLineChart.refresh();
    }
    private Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isX) {
        // Builds a category axis on X or Y depending on `isX`, with visible ticks and a
        // `splitNumber` of 2.
        Axis axis = isX ? pointLineChart.createXAxis(name, AxisType.category) : pointLineChart.createYAxis(name, AxisType.category);
        Map<String, Object> axisTick = new HashMap<>();
        axis.setPropValue("splitNumber", 2);
        axisTick.put("show", Boolean.TRUE);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", (Object)axisTick);
        return axis;
    }
    private Axis createValueAxis(PointLineChart pointLineChart, String name, boolean isx) {
        // Builds a value axis with visible ticks and turns on the chart tooltip.
        Axis axis = isx ? pointLineChart.createXAxis(name, AxisType.value) : pointLineChart.createYAxis(name, AxisType.value);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.TRUE);
        axis.setPropValue("axisTick", (Object)axisTick);
        pointLineChart.setShowTooltip(true);
        return axis;
    }
    private void createLineSeries(PointLineChart pointLineChart, String name, List<BigDecimal> values, String color) {
        // Adds a series whose item and label-shadow colour is `color`, with black labels, animated
        // over 2000 ms.
        LineSeries expireSeries = pointLineChart.createSeries(name);
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setColor("#000000");
        label.setShadowColor(color);
        expireSeries.setLabel(label);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);
        expireSeries.setData(values.toArray(new Number[0]));
    }
    /**
     * 时间筛选后调整折线走势
     */
    private void updateLineSeries(String clickButton){
        // Reads the container and day count from the clicked key, then redraws that container's
        // chart from its cached trend.
        String[] clickArray = clickButton.split("_");
        String container = clickArray[0];
        Integer timeFilter = Integer.valueOf(clickArray[1]);
        IGetMalTrendPriceService iGetMalTrendPriceService = null;
        if (QUOTE_TIME_FILTER_CONTAINER.equals(container)){
            // A fresh service is passed here so the show point is recomputed over the filtered
            // points, unlike the first draw.
            allotPointLineChart(
                    JSONArray.parseObject(getPageCache().get(QUOTE_MAL_TREND) , MalTrend.class),
                        this.getControl(QUOTE_POINT_LINE_CHART_AP),
                    timeFilter
                    ,new MalPriceTrendService(MAL_QUOTE_PRICE_TREND)
                    ,QUOTE_MAL_TREND);
        }else if (DEAL_TIME_FILTER_CONTAINER.equals(container)){
            allotPointLineChart(JSONArray.parseObject(getPageCache().get(DEAL_MAL_TREND) , MalTrend.class),
                    this.getControl(DEAL_POINT_LINE_CHART_AP),
                    timeFilter
                    ,new MalPriceTrendService(MAL_DEAL_PRICE_TREND)
                    ,DEAL_MAL_TREND);
        }
        // Refreshes the minimum-price fields from the trend just re-cached by the redraw.
        setShowMinPointView(container);
    }
    /**
     * 展示折线图的最低点
     */
    private void setShowMinPointView(String container){
        // Copies the cached show point into the date and price fields. A non-empty date shows the
        // value controls, and an empty one shows the "none" control instead.
        if (QUOTE_TIME_FILTER_CONTAINER.equals(container)){
            MalTrend malTrend = JSONArray.parseObject(getPageCache().get(QUOTE_MAL_TREND), MalTrend.class);
            MalPoint malPoint = malTrend.getShowPoint();
            String pointX = malPoint.getPointX();
            this.getModel().setValue(QUOTE_MIN_PRICE_DATE,pointX);
            this.getModel().setValue(QUOTE_MIN_PRICE,malPoint.getPointY());
            if(!("").equals(pointX)){
                this.getView().setVisible(Boolean.TRUE , new String[] { "quoteminprice","labelap1","quoteminpricedate","labelap11"});
                this.getView().setVisible(Boolean.FALSE , new String[] { "quotenone"});
            }else{
                this.getView().setVisible(Boolean.FALSE , new String[] { "quoteminprice","labelap1","quoteminpricedate","labelap11"});
                this.getView().setVisible(Boolean.TRUE , new String[] { "quotenone"});
            }
        } else if (DEAL_TIME_FILTER_CONTAINER.equals(container)){
            // Same as the quote branch for the deal fields, except that the fields are written
            // after visibility is set.
            MalTrend malTrend = JSONArray.parseObject(getPageCache().get(DEAL_MAL_TREND), MalTrend.class);
            MalPoint malPoint = malTrend.getShowPoint();
            String pointX = malPoint.getPointX();
            if(!("").equals(pointX)){
                this.getView().setVisible(Boolean.TRUE , new String[] { "dealminprice","labelap12","dealminpricedate","labelap111"});
                this.getView().setVisible(Boolean.FALSE , new String[] { "dealnone"});
            }else{
                this.getView().setVisible(Boolean.FALSE , new String[] { "dealminprice","labelap12","dealminpricedate","labelap111"});
                this.getView().setVisible(Boolean.TRUE , new String[] { "dealnone"});
            }
            this.getModel().setValue(DEAL_MIN_PRICE_DATE,pointX);
            this.getModel().setValue(DEAL_MIN_PRICE,malPoint.getPointY());
        }
    }

    /**
     * Shows or hides the whole minimum-price panel of one chart, used when the chart has no trend
     * at all.
     */
    private void setIfShowMinPointView(boolean visible,String container){
        if (QUOTE_TIME_FILTER_CONTAINER.equals(container)){
            this.getView().setVisible(visible , new String[] { "flexpanelap"});
        } else if (DEAL_TIME_FILTER_CONTAINER.equals(container)){
            this.getView().setVisible(visible , new String[] { "flexpanelap2"});
        }
    }
}
