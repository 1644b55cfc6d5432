/*
 * Holds the chart data built by the trend service. Its getters return the live collections, which
 * the builder fills in place. The setters store whatever they are given, including null.
 */
package kd.scm.mal.domain.model.trend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 价格走势：按日期先后的点、时间筛选页签（名称与天数，第一个为默认）与要显示的最低点
 */
public class MalTrend {

    /**
     * A LinkedHashMap keeps tabs in insertion order, so the first tab put in stays first.
     */
    private Map<String, Integer> filterTabMap = new LinkedHashMap<>();
    private List<MalPoint> pointList = new ArrayList<>();
    private MalPoint showPoint;

    public Map<String, Integer> getFilterTabMap() {
        return filterTabMap;
    }

    public void setFilterTabMap(Map<String, Integer> filterTabMap) {
        this.filterTabMap = filterTabMap;
    }

    public List<MalPoint> getPointList() {
        return pointList;
    }

    public void setPointList(List<MalPoint> pointList) {
        this.pointList = pointList;
    }

    public MalPoint getShowPoint() {
        return showPoint;
    }

    public void setShowPoint(MalPoint showPoint) {
        this.showPoint = showPoint;
    }
}
