/*
 * Forwards every after-sale query to EcAfterSaleApi with the stored platform code and maps the
 * integer codes that come back to local enums, dropping codes with no match. Subclasses change
 * behaviour by overriding isAddressNeeded or single methods. The returnable quantity combines the
 * platform's available number with what is left of the ordered quantity. Track and schedule
 * updates replace entry rows wholesale with the platform's current data, and the schedule update
 * also saves the return request.
 */
package kd.scm.mal.common.aftersale.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.aftersale.EcAfterSaleApi;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.mal.common.aftersale.IAfterSaleService;

/**
 * 电商平台售后服务：调用电商平台的售后接口。得力、西域、晨光直接使用，其他平台在此基础上调整
 */
public class EcAfterSaleServiceImpl implements IAfterSaleService {

    /** 售后申请单的跟踪分录 */
    protected static final String TRACK_ENTRY = "trackentryentity";
    /** 售后申请单的服务单分录 */
    protected static final String AFTERSALE_ENTRY = "aftersaleentry";

    /** 电商平台编码（EcPlatformEnum） */
    protected final String platform;

    public EcAfterSaleServiceImpl(String platform) {
        this.platform = platform;
    }

    /**
     * 可退数量：平台上还可申请的数量，且不超过订购数量减去已退数量（收货退货、入库退货中的较大者）
     */
    @Override
    public BigDecimal getCanReturnQty(String ecOrderId, DynamicObject malOrderDyn, BigDecimal sumrecretqty, BigDecimal suminstockretqty) {
        // The dotted path reads the goods number on the order entry row, and that number is sent
        // as the SKU.
        String sku = malOrderDyn.getString("entryentity.goods.number");
        // The larger of the two returned totals is used, not their sum; a null total counts as
        // zero.
        BigDecimal returned = nullToZero(sumrecretqty).max(nullToZero(suminstockretqty));
        BigDecimal orderedLeft = nullToZero(malOrderDyn.getBigDecimal("entryentity.qty")).subtract(returned);
        // Uses getAvailableNumberComp, so an override of that method changes this result too.
        // Example: 10 ordered and max(3, 5) returned leave 5; if the platform reports 4 available,
        // the result is 4.
        return getAvailableNumberComp(ecOrderId, sku).min(orderedLeft);
    }

    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku) {
        return toServiceTypes(EcAfterSaleApi.getServiceTypes(platform, ecOrderId, null, sku, null, null));
    }

    /**
     * 按售后地址查询服务类型；平台不需要地址时（见 {@link #isAddressNeeded()}）不传地址
     */
    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode) {
        // When the subclass needs no address, city and county are sent as null even if they were
        // supplied.
        if (!isAddressNeeded()) {
            return toServiceTypes(EcAfterSaleApi.getServiceTypes(platform, ecOrderId, ecPOrderId, sku, null, null));
        }
        return toServiceTypes(EcAfterSaleApi.getServiceTypes(platform, ecOrderId, ecPOrderId, sku, cityCode, countyCode));
    }

    @Override
    public List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku) {
        List<ComponentExportEnum> exports = new ArrayList<>();
        // Pickup codes that fromVal cannot resolve are skipped, so the list may be shorter than
        // the API result, or empty.
        for (Integer code : EcAfterSaleApi.getPickupWays(platform, ecOrderId, sku)) {
            ComponentExportEnum export = ComponentExportEnum.fromVal(code);
            if (export != null) {
                exports.add(export);
            }
        }
        return exports;
    }

    /**
     * 平台不提供维修服务时间的预约，为空
     */
    @Override
    public Map<String, String> queryRepaireServiceTime(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode) {
        return new HashMap<>();
    }

    @Override
    public BigDecimal getAvailableNumberComp(String ecOrderId, String sku) {
        return EcAfterSaleApi.getAvailableNumber(platform, ecOrderId, null, sku);
    }

    @Override
    public Map<String, Boolean> canCancelAfterSale(String ecOrderId) {
        return EcAfterSaleApi.getCancellable(platform, ecOrderId);
    }

    /**
     * 跟踪分录（trackentryentity）重填为服务单的跟踪记录：trackdate 时间、trackcontent 内容、trackoperator 处理人
     */
    @Override
    public void updateAfterSaleTrack(AbstractFormDataModel model, String afsNo) {
        JSONArray track = EcAfterSaleApi.getServiceTrack(platform, afsNo);
        // Old rows are removed first, so an empty track leaves the entry empty rather than stale.
        model.deleteEntryData(TRACK_ENTRY);
        if (track.isEmpty()) {
            return;
        }
        // Values are gathered by row index and all rows are created in one batch call.
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < track.size(); i++) {
            JSONObject item = track.getJSONObject(i);
            // A missing or unparseable time becomes a null date rather than failing the whole
            // update.
            vs.set("trackdate", toDate(item.getString("time")), i);
            vs.set("trackcontent", item.getString("content"), i);
            vs.set("trackoperator", item.getString("operator"), i);
        }
        model.batchCreateNewEntryRow(TRACK_ENTRY, vs);
    }

    /**
     * 平台有此售后申请时：服务单分录（aftersaleentry.afservicebill）重填为平台的服务单，确认状态（cfmstatus）
     * 取平台的处理状态，并保存售后申请单
     */
    @Override
    public void updateAfterServiceSchedule(DynamicObject returnReq) {
        JSONObject schedule = EcAfterSaleApi.getSchedule(platform, returnReq.getString("billno"));
        // Without a schedule from the platform, the request is left as it is and is not saved.
        if (schedule == null) {
            return;
        }
        DynamicObjectCollection serviceRows = returnReq.getDynamicObjectCollection(AFTERSALE_ENTRY);
        // Clearing first makes the entry mirror the platform's service list, with no rows left
        // over from earlier runs.
        serviceRows.clear();
        JSONArray services = schedule.getJSONArray("services");
        for (int i = 0; i < services.size(); i++) {
            serviceRows.addNew().set("afservicebill", services.getJSONObject(i).getLong("id"));
        }
        returnReq.set("cfmstatus", schedule.getString("status"));
        // The request is saved here, so callers get an already persisted object.
        SaveServiceHelper.save(new DynamicObject[]{returnReq});
    }

    /**
     * 查询服务类型时是否传售后地址
     */
    protected boolean isAddressNeeded() {
        // Default is true; the ECPLATFORM_JD and ECPLATFORM_ZKH subclasses return false.
        return true;
    }

    /**
     * Keeps the input order and drops codes that fromVal cannot resolve; an empty input gives an
     * empty list.
     */
    protected List<AfterSaleServiceTypeEnum> toServiceTypes(List<Integer> codes) {
        List<AfterSaleServiceTypeEnum> types = new ArrayList<>();
        for (Integer code : codes) {
            AfterSaleServiceTypeEnum type = AfterSaleServiceTypeEnum.fromVal(code);
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Expects the pattern year-month-day hour:minute:second. A new formatter on each call avoids
     * sharing SimpleDateFormat, which is not thread-safe.
     */
    private static Date toDate(String time) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
