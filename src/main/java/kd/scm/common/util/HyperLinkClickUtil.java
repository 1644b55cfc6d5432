/*
 * Handles clicks in a bill list by reading one field of the clicked entry row and opening the
 * related bill in view mode in a new main tab. Both public methods go through currentEntryValue,
 * which takes the current row of the billlistap control and queries the list entity by that row's
 * entry primary key. It returns the field value, or null if no row is found, and BillFormUtil then
 * builds the show parameters from it.
 */
package kd.scm.common.util;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表超链接工具类
 */
public class HyperLinkClickUtil {

    private HyperLinkClickUtil() {
    }

    /**
     * 查看列表当前分录行的商品
     *
     * @param listEntity   列表实体
     * @param goodsField   商品字段
     * @param entryIdField 分录主键字段
     * @param goodsEntity  商品实体
     */
    public static void MallGoodsView(IFormView view, String listEntity, String goodsField, String entryIdField,
            String goodsEntity) {
        Object goods = currentEntryValue(view, listEntity, goodsField, entryIdField);
        // A null value or a Long zero counts as no goods linked.
        if (goods == null || Long.valueOf(0L).equals(goods)) {
            view.showTipNotification(ResManager.loadKDString("没有商品信息，请联系管理员。", "HyperLinkClickUtil_0", "scm-common", new Object[0]));
            return;
        }
        // The goods value itself is used as the primary key of the bill to open.
        view.showForm(BillFormUtil.assembleShowBillFormParam(goodsEntity, ShowType.MainNewTabPage,
                OperationStatus.VIEW, goods, null, null));
    }

    /**
     * 查看列表当前分录行生成的采购订单
     *
     * @param billnoField  分录上采购订单编号字段
     * @param targetEntity 采购订单实体
     * @param row          列表行号
     */
    public static void MallPurOrderView(IFormView view, String listEntity, String billnoField, String entryIdField,
            String targetEntity, int row) {
        Object billno = currentEntryValue(view, listEntity, billnoField, entryIdField);
        // The entry holds the order number, so the order id is looked up by billno; a null number
        // skips the query.
        DynamicObject order = billno == null ? null
                : QueryServiceHelper.queryOne(targetEntity, "id", new QFilter("billno", "=", billno).toArray());
        if (order == null) {
            view.showTipNotification(ResManager.loadKDString("没有找到对应的采购订单。", "HyperLinkClickUtil_1", "scm-common", new Object[0]));
            return;
        }
        view.showForm(BillFormUtil.assembleShowBillFormParam(targetEntity, ShowType.MainNewTabPage,
                OperationStatus.VIEW, order.get("id"), null, null));
    }

    private static Object currentEntryValue(IFormView view, String listEntity, String field, String entryIdField) {
        // Takes the row under the cursor from the billlistap control, not the checked rows.
        ListSelectedRow row = ((BillList) view.getControl("billlistap")).getCurrentSelectedRowInfo();
        // The field is aliased as value, so it may be a dotted path while the read below always
        // uses the same name.
        DynamicObject data = QueryServiceHelper.queryOne(listEntity, field + " value",
                new QFilter(entryIdField, "=", row.getEntryPrimaryKeyValue()).toArray());
        return data == null ? null : data.get("value");
    }
}
