package kd.scm.mal.common.aftersale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;

/**
 * 售后服务：商城订单在其来源平台（自营或电商平台）申请售后的可退数量、服务类型、取件方式、
 * 服务时间、取消与进度
 */
public interface IAfterSaleService {

    /**
     * 商城订单分录的可退数量
     *
     * @param ecOrderId         电商订单号（自营为空）
     * @param malOrderDyn       商城订单分录行（mal_order 的查询行：entryentity.goods.number、entryentity.qty、
     *                          entryentity.sumreceiptqty、entryentity.suminstockqty）
     * @param sumrecretqty      采购订单分录已收货退货的数量
     * @param suminstockretqty  采购订单分录已入库退货的数量
     * @return 可退数量，可能为负
     */
    BigDecimal getCanReturnQty(String ecOrderId, DynamicObject malOrderDyn, BigDecimal sumrecretqty, BigDecimal suminstockretqty);

    /**
     * 平台为订单的商品提供的服务类型（客户期望）
     *
     * @param ecOrderId 电商订单号
     * @param sku       商品编码
     * @return 服务类型，不能申请售后时为空
     */
    List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku);

    /**
     * 平台为订单的商品在售后地址提供的服务类型（客户期望）
     *
     * @param ecOrderId  电商订单号
     * @param sku        商品编码
     * @param ecPOrderId 电商父订单号
     * @param cityCode   售后地址的市（平台地址编码），可为空
     * @param countyCode 售后地址的县（平台地址编码），可为空
     * @return 服务类型，不能申请售后时为空
     */
    List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode);

    /**
     * 平台为订单的商品提供的取件方式（退回方式）
     *
     * @param ecOrderId 电商订单号
     * @param sku       商品编码
     * @return 取件方式，不能申请售后时为空
     */
    List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku);

    /**
     * 维修的可选服务时间
     *
     * @param ecOrderId  电商订单号
     * @param sku        商品编码
     * @param ecPOrderId 电商父订单号
     * @param cityCode   售后地址的市（平台地址编码）
     * @param countyCode 售后地址的县（平台地址编码）
     * @return 服务时间编码 → 显示文本；平台不提供时为空
     */
    Map<String, String> queryRepaireServiceTime(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode);

    /**
     * 平台上订单的商品还可申请售后的数量
     *
     * @param ecOrderId 电商订单号
     * @param sku       商品编码
     * @return 可申请数量，不为 null
     */
    BigDecimal getAvailableNumberComp(String ecOrderId, String sku);

    /**
     * 订单的各售后申请能否取消
     *
     * @param ecOrderId 电商订单号
     * @return 售后申请单号 → 能否取消（待平台确认时可取消）
     */
    Map<String, Boolean> canCancelAfterSale(String ecOrderId);

    /**
     * 以平台上服务单的跟踪记录重填售后申请单的跟踪分录
     *
     * @param model 售后申请单（mal_returnreq）的数据模型
     * @param afsNo 服务单号
     */
    void updateAfterSaleTrack(AbstractFormDataModel model, String afsNo);

    /**
     * 按平台的处理进度更新售后申请单：服务单分录（aftersaleentry）与确认状态（cfmstatus），并保存
     *
     * @param returnReq 售后申请单（mal_returnreq，含分录）
     */
    void updateAfterServiceSchedule(DynamicObject returnReq);
}
