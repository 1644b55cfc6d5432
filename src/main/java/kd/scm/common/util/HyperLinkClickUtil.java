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
        ListSelectedRow row = ((BillList) view.getControl("billlistap")).getCurrentSelectedRowInfo();
        DynamicObject data = QueryServiceHelper.queryOne(listEntity, goodsField + " goods",
                new QFilter(entryIdField, "=", row.getEntryPrimaryKeyValue()).toArray());
        if (data == null || data.getLong("goods") == 0L) {
            view.showTipNotification(ResManager.loadKDString("没有商品信息，请联系管理员。", "HyperLinkClickUtil_0", "scm-common", new Object[0]));
            return;
        }
        view.showForm(BillFormUtil.assembleShowBillFormParam(goodsEntity, ShowType.MainNewTabPage,
                OperationStatus.VIEW, data.get("goods"), null, null));
    }
}
