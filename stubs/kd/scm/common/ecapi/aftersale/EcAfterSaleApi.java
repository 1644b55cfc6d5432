package kd.scm.common.ecapi.aftersale;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * Stand-in for the e-commerce platforms' after-sale APIs (outside servers: JD, JD 慧采, Suning,
 * 鑫方盛, 震坤行 and the other platforms of {@link EcPlatformEnum}). Its answers are computed from
 * the run's data:
 * <ul>
 * <li>the platform's orders: JD and JD 慧采 from {@code jd_order} ({@code number} the order id, or the
 * row id for an order taken without one; {@code jdorderid} its parent order; the SKUs and quantities
 * from its entry {@code entryentity} ({@code goods.number}, {@code qty}), else from its {@code sku}
 * JSON of {@code skuId} and {@code num}), the other platforms from {@code ec_order} rows of that
 * {@code platform} ({@code orderid}, {@code porderid}, entry {@code goods}, {@code qty});</li>
 * <li>the after-sale applications the platform received: the mall's audited return requests
 * ({@code mal_returnreq} with {@code billstatus} C of that {@code platform}: {@code billno}, entry
 * {@code entryentity} with {@code goods}, {@code qty} and the order as {@code ecorder} (its row id)
 * or {@code jdchildorderid});</li>
 * <li>the service bills the platform opened for an application: {@code ec_aftersale} rows of
 * {@code platform}, {@code number}, {@code applyno} (the return request's bill number),
 * {@code status} (A waiting to be confirmed, B confirmed,
 * C cancelled, D finished) and the track entry {@code entryentity} ({@code tracktime},
 * {@code content}, {@code operator}). An application without service bills waits to be confirmed.</li>
 * </ul>
 * The service types (customer expectations) and pickup ways each platform offers are its table
 * below, in the codes of the mall's connector (JD's public codes 10 return, 20 exchange, 30 repair,
 * 4 pickup at the door, 40 sent by the customer; 1 return, 2 exchange, 3 晨光's exchange). Areas are
 * JD's {@code jd_area} rows ({@code id}, {@code parent}), which the platforms share.
 */
public class EcAfterSaleApi {

    private static final String JD_ORDERS = "jd_order";
    private static final String EC_ORDERS = "ec_order";
    private static final String APPLICATIONS = "mal_returnreq";
    private static final String SERVICES = "ec_aftersale";
    private static final String AREAS = "jd_area";

    private static final String WAITING = "A";
    private static final String CONFIRMED = "B";
    private static final String CANCELLED = "C";
    private static final String FINISHED = "D";

    private static final int REPAIR = 30;
    private static final int DOOR_TO_TAKE = 4;
    private static final int CUSTOMER_SEND = 40;

    /** Platform → the service types it offers. */
    private static final Map<String, List<Integer>> SERVICE_TYPES = new HashMap<>();
    /** Platform → the pickup ways it offers. */
    private static final Map<String, List<Integer>> PICKUP_WAYS = new HashMap<>();

    static {
        offer(EcPlatformEnum.ECPLATFORM_JD, Arrays.asList(10, 20, REPAIR), Arrays.asList(DOOR_TO_TAKE, CUSTOMER_SEND));
        offer(EcPlatformEnum.ECPLATFORM_JDPRO, Arrays.asList(10, 20, REPAIR), Arrays.asList(DOOR_TO_TAKE, CUSTOMER_SEND));
        offer(EcPlatformEnum.ECPLATFORM_SUNING, Arrays.asList(1, 2, REPAIR), Collections.singletonList(DOOR_TO_TAKE));
        offer(EcPlatformEnum.ECPLATFORM_XFS, Arrays.asList(1, 2), Collections.singletonList(CUSTOMER_SEND));
        offer(EcPlatformEnum.ECPLATFORM_ZKH, Arrays.asList(1, 2), Arrays.asList(CUSTOMER_SEND, DOOR_TO_TAKE));
        offer(EcPlatformEnum.ECPLATFORM_CG, Arrays.asList(1, 3), Collections.singletonList(CUSTOMER_SEND));
        offer(EcPlatformEnum.ECPLATFORM_DL, Arrays.asList(1, 2), Arrays.asList(CUSTOMER_SEND, DOOR_TO_TAKE));
        offer(EcPlatformEnum.ECPLATFORM_XY, Arrays.asList(1, 2), Arrays.asList(CUSTOMER_SEND, DOOR_TO_TAKE));
    }

    private EcAfterSaleApi() {
    }

    private static void offer(EcPlatformEnum platform, List<Integer> serviceTypes, List<Integer> pickupWays) {
        SERVICE_TYPES.put(platform.getVal(), serviceTypes);
        PICKUP_WAYS.put(platform.getVal(), pickupWays);
    }

    /**
     * The quantity of a SKU of an order that can still be applied for: the quantity ordered minus
     * that of the applications for it not cancelled; 0 when the platform has no such order or SKU.
     *
     * @param parentOrderId the order's parent order, when given the order must belong to it
     */
    public static BigDecimal getAvailableNumber(String platform, String orderId, String parentOrderId, String sku) {
        List<Long> orderIds = findOrders(platform, orderId, parentOrderId);
        BigDecimal available = orderedQty(platform, orderIds, sku);
        for (DynamicObject application : applications(platform, orderId, orderIds)) {
            if (sku != null && sku.equals(application.getString("sku"))
                    && !CANCELLED.equals(applicationStatus(platform, application.getString("billno")))) {
                available = available.subtract(application.getBigDecimal("qty"));
            }
        }
        return available.signum() > 0 ? available : BigDecimal.ZERO;
    }

    /**
     * The service types the platform offers for a SKU of an order: none when nothing of it can be
     * applied for, or when an address is given (city and county area ids) whose county is not in
     * that city.
     */
    public static List<Integer> getServiceTypes(String platform, String orderId, String parentOrderId, String sku,
            String cityId, String countyId) {
        if (getAvailableNumber(platform, orderId, parentOrderId, sku).signum() <= 0
                || !isKnownArea(cityId, countyId)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(SERVICE_TYPES.getOrDefault(platform, Collections.emptyList()));
    }

    /** The pickup ways the platform offers for a SKU of an order: none when nothing of it can be applied for. */
    public static List<Integer> getPickupWays(String platform, String orderId, String sku) {
        if (getAvailableNumber(platform, orderId, null, sku).signum() <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(PICKUP_WAYS.getOrDefault(platform, Collections.emptyList()));
    }

    /**
     * Suning's service times for a repair at the address (city and county area ids): the mornings
     * and afternoons of the next three days, as time range ("2026-12-02 09:00-12:00") → text
     * ("2026-12-02 上午"); none when Suning offers no repair of that SKU of the order there.
     */
    public static Map<String, String> getSnRepairServiceTimes(String orderId, String parentOrderId, String sku,
            String cityId, String countyId) {
        Map<String, String> times = new LinkedHashMap<>();
        if (cityId == null || countyId == null || !getServiceTypes(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), orderId,
                parentOrderId, sku, cityId, countyId).contains(REPAIR)) {
            return times;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        day.setTime(TimeServiceHelper.now());
        for (int i = 0; i < 3; i++) {
            day.add(Calendar.DATE, 1);
            String date = format.format(day.getTime());
            times.put(date + " 09:00-12:00", date + " 上午");
            times.put(date + " 14:00-18:00", date + " 下午");
        }
        return times;
    }

    /**
     * Whether each application for an order can still be cancelled: application (return request
     * bill number) → true while it waits to be confirmed.
     */
    public static Map<String, Boolean> getCancellable(String platform, String orderId) {
        Map<String, Boolean> cancellable = new LinkedHashMap<>();
        for (DynamicObject application : applications(platform, orderId, findOrders(platform, orderId, null))) {
            String applyNo = application.getString("billno");
            cancellable.computeIfAbsent(applyNo, no -> WAITING.equals(applicationStatus(platform, no)));
        }
        return cancellable;
    }

    /**
     * The track of a service bill: JSON array of {@code time} (yyyy-MM-dd HH:mm:ss), {@code content}
     * and {@code operator}, oldest first; empty when the platform has no such service bill.
     */
    public static JSONArray getServiceTrack(String platform, String serviceNo) {
        List<JSONObject> track = new ArrayList<>();
        if (serviceNo == null || serviceNo.trim().isEmpty()) {
            return new JSONArray();
        }
        QFilter filter = new QFilter("platform", "=", platform).and("number", "=", serviceNo.trim());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject row : QueryServiceHelper.query(SERVICES,
                "entryentity.tracktime tracktime,entryentity.content content,entryentity.operator operator", filter.toArray())) {
            if (row.get("tracktime") == null && row.getString("content") == null) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            Date time = row.getDate("tracktime");
            item.put("time", time == null ? null : format.format(time));
            item.put("content", row.getString("content"));
            item.put("operator", row.getString("operator"));
            track.add(item);
        }
        track.sort((a, b) -> String.valueOf(a.getString("time")).compareTo(String.valueOf(b.getString("time"))));
        JSONArray result = new JSONArray();
        result.addAll(track);
        return result;
    }

    /**
     * The progress of an application: JSON object of {@code status} (A waiting to be confirmed,
     * B confirmed, C cancelled, D finished) and {@code services} (its service bills: {@code id},
     * {@code number}, {@code status}); null when the platform has no such application.
     */
    public static JSONObject getSchedule(String platform, String applyNo) {
        if (applyNo == null || !QueryServiceHelper.exists(APPLICATIONS,
                new QFilter("billno", "=", applyNo).and("billstatus", "=", "C").and("platform", "=", platform).toArray())) {
            return null;
        }
        JSONArray services = new JSONArray();
        for (DynamicObject service : services(platform, applyNo)) {
            JSONObject item = new JSONObject(true);
            item.put("id", service.getLong("id"));
            item.put("number", service.getString("number"));
            item.put("status", service.getString("status"));
            services.add(item);
        }
        JSONObject schedule = new JSONObject(true);
        schedule.put("status", applicationStatus(platform, applyNo));
        schedule.put("services", services);
        return schedule;
    }

    /** The row ids of the platform's orders of that id (and of that parent order, when given). */
    private static List<Long> findOrders(String platform, String orderId, String parentOrderId) {
        List<Long> ids = new ArrayList<>();
        if (orderId == null || orderId.trim().isEmpty()) {
            return ids;
        }
        String id = orderId.trim();
        boolean parentGiven = parentOrderId != null && !parentOrderId.trim().isEmpty();
        if (isJd(platform)) {
            QFilter filter = new QFilter("number", "=", id);
            if (id.matches("[0-9]{1,18}")) {
                filter.or(new QFilter("id", "=", Long.parseLong(id)));
            }
            for (DynamicObject order : QueryServiceHelper.query(JD_ORDERS, "id,jdorderid", filter.toArray())) {
                if (!parentGiven || parentOrderId.trim().equals(order.getString("jdorderid"))) {
                    ids.add(order.getLong("id"));
                }
            }
        } else {
            QFilter filter = new QFilter("platform", "=", platform).and("orderid", "=", id);
            for (DynamicObject order : QueryServiceHelper.query(EC_ORDERS, "id,porderid", filter.toArray())) {
                if (!parentGiven || parentOrderId.trim().equals(order.getString("porderid"))) {
                    ids.add(order.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** The quantity of a SKU in those orders of the platform. */
    private static BigDecimal orderedQty(String platform, List<Long> orderIds, String sku) {
        BigDecimal qty = BigDecimal.ZERO;
        if (orderIds.isEmpty() || sku == null) {
            return qty;
        }
        String entity = isJd(platform) ? JD_ORDERS : EC_ORDERS;
        Set<Long> withEntries = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,entryentity.goods.number sku,entryentity.qty qty",
                new QFilter("id", "in", orderIds).toArray())) {
            if (row.get("qty") != null || row.get("sku") != null) {
                withEntries.add(row.getLong("id"));
            }
            if (sku.equals(row.getString("sku"))) {
                qty = qty.add(row.getBigDecimal("qty"));
            }
        }
        if (isJd(platform)) {
            // the SKU list JD kept when it took the order (skuId, num)
            for (DynamicObject order : QueryServiceHelper.query(JD_ORDERS, "id,sku", new QFilter("id", "in", orderIds).toArray())) {
                String skus = order.getString("sku");
                if (withEntries.contains(order.getLong("id")) || skus == null || !skus.trim().startsWith("[")) {
                    continue;
                }
                JSONArray items = JSON.parseArray(skus);
                for (int i = 0; i < items.size(); i++) {
                    if (sku.equals(items.getJSONObject(i).getString("skuId"))) {
                        qty = qty.add(items.getJSONObject(i).getBigDecimal("num"));
                    }
                }
            }
        }
        return qty;
    }

    /** The application lines (billno, sku, qty) for an order: by its row ids or by its JD child order id. */
    private static List<DynamicObject> applications(String platform, String orderId, List<Long> orderIds) {
        List<DynamicObject> lines = new ArrayList<>();
        if (orderId == null || orderId.trim().isEmpty()) {
            return lines;
        }
        QFilter filter = new QFilter("billstatus", "=", "C").and("platform", "=", platform);
        for (DynamicObject line : QueryServiceHelper.query(APPLICATIONS, "billno,entryentity.goods.number sku,"
                + "entryentity.qty qty,entryentity.ecorder ecorder,entryentity.jdchildorderid childorderid", filter.toArray())) {
            if (orderIds.contains(line.getLong("ecorder")) || orderId.trim().equals(line.getString("childorderid"))) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The service bills of an application. */
    private static List<DynamicObject> services(String platform, String applyNo) {
        return QueryServiceHelper.query(SERVICES, "id,number,status",
                new QFilter("platform", "=", platform).and("applyno", "=", applyNo).toArray(), "id");
    }

    /**
     * The status of an application from its service bills: waiting without any; cancelled when all
     * are; finished when all not cancelled are; confirmed when any not cancelled is confirmed or
     * finished; else waiting.
     */
    private static String applicationStatus(String platform, String applyNo) {
        List<DynamicObject> services = services(platform, applyNo);
        if (services.isEmpty()) {
            return WAITING;
        }
        List<String> statuses = new ArrayList<>();
        for (DynamicObject service : services) {
            if (!CANCELLED.equals(service.getString("status"))) {
                statuses.add(service.getString("status") == null ? WAITING : service.getString("status"));
            }
        }
        if (statuses.isEmpty()) {
            return CANCELLED;
        }
        if (statuses.stream().allMatch(FINISHED::equals)) {
            return FINISHED;
        }
        if (statuses.contains(CONFIRMED) || statuses.contains(FINISHED)) {
            return CONFIRMED;
        }
        return WAITING;
    }

    /** Whether the county (area id) is in the city (area id); true when either is not given. */
    private static boolean isKnownArea(String cityId, String countyId) {
        if (cityId == null || countyId == null || cityId.trim().isEmpty() || countyId.trim().isEmpty()) {
            return true;
        }
        if (!cityId.trim().matches("[0-9]{1,18}") || !countyId.trim().matches("[0-9]{1,18}")) {
            return false;
        }
        DynamicObject county = QueryServiceHelper.queryOne(AREAS, "id,parent",
                new QFilter("id", "=", Long.parseLong(countyId.trim())).toArray());
        return county != null && county.getLong("parent") == Long.parseLong(cityId.trim());
    }

    private static boolean isJd(String platform) {
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
    }
}
