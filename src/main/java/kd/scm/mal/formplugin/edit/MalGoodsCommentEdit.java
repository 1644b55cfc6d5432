/*
 * Backs a form for commenting on one ordered goods item. When the form opens, it copies goods
 * details from the form's custom parameters into the model, shows the item's sale attributes, and
 * embeds a comment-entry child form whose page id it keeps in the page cache. On submit, it reads
 * the child form's data, checks mandatory comment items and any earlier comment for the same
 * order, goods and comment type. If both pass, it builds a pmm_commentmanage record, saves and
 * submits it, audits it unless audit is needed, then opens a view-comment form in the parent and
 * closes itself.
 */
package kd.scm.mal.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalSaleAttr;
import kd.scm.mal.domain.model.goods.MalSimilarGoods;
import kd.scm.malcore.domain.ProdCommentContentDetail;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * Reads its inputs from the custom parameters of its own FormShowParameter: goodsId, billno,
 * billdate, thumbnail, goodsname, taxprice, orderId, supplier, commenttype, privacyprotect,
 * allowabandon, needaudit, spunumber, commentDetails and prodCommentLabels.
 */
public class MalGoodsCommentEdit extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(MalGoodsCommentEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Goods info is filled before the child form is shown; showCommentInfo also caches the
        // child page id that a later submit depends on.
        showGoodsInfo();
        showCommentInfo();
    }

    private void showGoodsInfo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsId = customParams.get("goodsId");
        Object billno = customParams.get("billno");
        Object billdate = customParams.get("billdate");
        Object thumbnail = customParams.get("thumbnail");
        Object goodsname = customParams.get("goodsname");
        Object taxprice = customParams.get("taxprice");
        this.getModel().setValue("billno", billno);
        this.getModel().setValue("billdate", billdate);
        this.getModel().setValue("thumbnail", thumbnail);
        this.getModel().setValue("goodsname", goodsname);
        this.getModel().setValue("taxprice", taxprice);
        // 显示属性信息
        showSaleAttr(goodsId);
    }

    private void showSaleAttr(Object goodsId) {
        // The goodsId parameter must be a Long or null, otherwise the cast throws
        // ClassCastException.
        MalGoods malGoods = MalGoods.of((Long) goodsId);
        StringBuilder attrNames = new StringBuilder();
        if (malGoods != null) {
            List<MalSimilarGoods> malSimilarGoods = malGoods.getMalSimilarGoodsList();
            for (MalSimilarGoods malSimilarGood : malSimilarGoods) {
                List<MalSaleAttr> malSaleAttrs = malSimilarGood.getMalSaleAttrs();
                for (MalSaleAttr malSaleAttr : malSaleAttrs) {
                    // Each sale value of every similar goods is followed by a full-width
                    // semicolon, so the text always ends with one extra separator.
                    attrNames.append(malSaleAttr.getSaleValue()).append("；");
                }
            }
        }
        if (attrNames.length() > 0) {
            // Drops the trailing separator, e.g. values Red and XL give "Red；XL；", which becomes
            // "Red；XL".
            this.getModel().setValue("saleattr", attrNames.delete(attrNames.length() - 1, attrNames.length()).toString());
        } else {
            // With no goods or no sale values the field is hidden rather than left empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{"saleattr"});
        }
    }

    private void showCommentInfo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pbd_prodcomment");
        fsp.setAppId("pbd");
        fsp.setCustomParam("openStyle", "new");
        // The comment layout is passed through unchanged; submitOp later parses the same parameter
        // as a JSON string, so it must arrive as a String.
        fsp.setCustomParam("commentDetails", customParams.get("commentDetails"));
        fsp.setCustomParam("prodCommentLabels", customParams.get("prodCommentLabels"));
        // The child form renders inside the commentinfocontainer control of this page instead of
        // in a separate window.
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("commentinfocontainer");
        this.getView().showForm(fsp);
        // submitOp looks up the child view by this id to read what the user entered.
        this.getPageCache().put("childPageId", fsp.getPageId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the submit operation triggers validation and record creation; other operations pass
        // through untouched.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("submit".equals(operateKey)) {
            submitOp();
        }
    }

    private void submitOp() {
        StringBuilder msg = new StringBuilder();
        boolean hasNull = false;
        String childPageId = this.getPageCache().get("childPageId");
        // The entered comment values live in the child form's data entity, not in this form's
        // model.
        DynamicObject dynamicObject = this.getView().getViewNoPlugin(childPageId).getModel().getDataEntity();
        // Counters start at 1 and give the numeric suffix of the field to read for the next STARS,
        // SCORE or TEXT module.
        Map<String, Integer> typeNum = initCommentTypeNum();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<ProdCommentContentDetail> commentDetails = SerializationUtils.fromJsonStringToList((String) customParams.get("commentDetails"), ProdCommentContentDetail.class);
        for (ProdCommentContentDetail commentDetail : commentDetails) {
            // The check uses the counter value before it is incremented below, so the nth module
            // of a type reads field n.
            if (commentDetail.getMustInput() && !checkFieldHasValue(dynamicObject, commentDetail, typeNum)) {
                hasNull = true;
                // Each missing title is quoted and followed by a comma.
                msg.append("\"").append(commentDetail.getCommentTitle()).append("\"").append(",");
            }
            String type = commentDetail.getModuleType();
            // Counters advance for every module of these types, filled or not and mandatory or
            // not. For example, modules STARS, TEXT, STARS read stars1value, textinput1 and
            // stars2value.
            if (ProdCommentTypeEnum.STARS.getVal().equals(type) || ProdCommentTypeEnum.TEXT.getVal().equals(type) || ProdCommentTypeEnum.SCORE.getVal().equals(type)) {
                typeNum.put(type, typeNum.get(type) + 1);
            }
        }
        if (hasNull) {
            // Removes the trailing comma left by the loop before the titles are shown in the tip.
            msg.deleteCharAt(msg.length() - 1);
            this.getView().showTipNotification(ResManager.loadKDString("请先维护{0}。", "MalGoodsCommentEdit_0", "scm-mal-formplugin",
                    new Object[]{msg.toString()}));
            return;
        }
        // The duplicate check runs only after all mandatory items are filled; either failure only
        // shows a tip and creates nothing.
        if (checkHasCommented()) {
            this.getView().showTipNotification(ResManager.loadKDString("该商品订单已进行过评价，请返回列表查看。", "MalGoodsCommentEdit_1", "scm-mal-formplugin",
                    new Object[]{msg.toString()}));
            return;
        }
        // 创建单据
        createComment(dynamicObject, commentDetails);
    }

    /**
     * Returns false when the field for the module's type is empty. The typeNum counters, read but
     * not changed here, pick which numbered field is read for STARS, TEXT and SCORE.
     */
    private boolean checkFieldHasValue(DynamicObject dynamicObject, ProdCommentContentDetail commentDetail, Map<String, Integer> typeNum) {
        String type = commentDetail.getModuleType();
        switch (ProdCommentTypeEnum.fromVal(type)) {
            case STARS:
                Integer integer = typeNum.get(ProdCommentTypeEnum.STARS.getVal());
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("stars" + integer + "value");
                // A star value of zero counts as not filled.
                if (BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    return false;
                }
                break;
            case TEXT:
                integer = typeNum.get(ProdCommentTypeEnum.TEXT.getVal());
                String text = dynamicObject.getString("textinput" + integer);
                if (StringUtils.isBlank(text)) {
                    return false;
                }
                break;
            case LEVEL:
                String level = dynamicObject.getString("level");
                if (StringUtils.isBlank(level)) {
                    return false;
                }
                break;
            case PICTURE:
                String pictureUrl = dynamicObject.getString("pictureurl");
                if (StringUtils.isBlank(pictureUrl)) {
                    return false;
                }
                break;
            case LABEL:
                String labelId = dynamicObject.getString("labelid");
                if (StringUtils.isBlank(labelId)) {
                    return false;
                }
                break;
            case SCORE:
                integer = typeNum.get(ProdCommentTypeEnum.SCORE.getVal());
                bigDecimal = dynamicObject.getBigDecimal("scoreadd" + integer);
                // Unlike stars, a score of zero counts as filled; only a null value is missing.
                if (bigDecimal == null) {
                    return false;
                }
                break;
            default:
                break;
        }
        // Module types without a case here are always treated as having a value.
        return true;
    }

    /**
     * 判断该商品订单是否已评论
     *
     * @return 已评论返回 true，未评论返回 false
     */
    private boolean checkHasCommented() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsId = customParams.get("goodsId");
        Object order = customParams.get("orderId");
        Object commenttype = customParams.get("commenttype");
        // An existing comment must match the order, the goods and the comment type together.
        QFilter qFilter = new QFilter("order", "=", order);
        qFilter.and("goods", "=", goodsId);
        qFilter.and("commenttype", "=", commenttype);
        return QueryServiceHelper.exists("pmm_commentmanage", qFilter.toArray());
    }

    private Map<String, Integer> initCommentTypeNum() {
        Map<String, Integer> typeAndNumMap = new HashMap<>(8);
        // Only these three types appear more than once on the child form and so need numbered
        // fields.
        typeAndNumMap.put(ProdCommentTypeEnum.STARS.getVal(), 1);
        typeAndNumMap.put(ProdCommentTypeEnum.SCORE.getVal(), 1);
        typeAndNumMap.put(ProdCommentTypeEnum.TEXT.getVal(), 1);
        return typeAndNumMap;
    }

    private void createComment(DynamicObject dynamicObject, List<ProdCommentContentDetail> commentDetails) {
        // A fresh, unsaved record; it is persisted only in saveDyn.
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("pmm_commentmanage");
        // 头字段
        setHeadValue(newDyn);
        // 评论内容
        setCommentContent(dynamicObject, commentDetails, newDyn);
        // 保存提交审核
        saveDyn(newDyn);
        // 提交成功，弹出查看评论窗口
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orderId and spunumber are forwarded to the view form even though this form does not
        // display them itself.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("goodsId", customParams.get("goodsId"));
        paramMap.put("billno", customParams.get("billno"));
        paramMap.put("orderId", customParams.get("orderId"));
        paramMap.put("billdate", customParams.get("billdate"));
        paramMap.put("thumbnail", customParams.get("thumbnail"));
        paramMap.put("goodsname", customParams.get("goodsname"));
        paramMap.put("spunumber", customParams.get("spunumber"));
        paramMap.put("taxprice", customParams.get("taxprice"));
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_viewcomment");
        fsp.setCustomParams(paramMap);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Shown from the parent view because this view is closed just below.
        this.getView().getParentView().showForm(fsp);
        // Pushes the parent's queued actions, including the form opened above, to the client.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().showSuccessNotification(ResManager.loadKDString("评价成功。", "MalGoodsCommentEdit_2", "scm-mal-formplugin", new Object[0]));
        this.getView().close();
    }

    private void setHeadValue(DynamicObject newDyn) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object goodsId = customParams.get("goodsId");
        Object supplier = customParams.get("supplier");
        Object commenttype = customParams.get("commenttype");
        Object order = customParams.get("orderId");
        // Anonymous comment gives C, otherwise a privacyprotect parameter equal to the string
        // "true" gives B, and anything else gives A. The checkbox value is unboxed, so it must not
        // be null.
        if ((Boolean) this.getModel().getValue("anonymouscomment")) {
            newDyn.set("privacyprotectway", "C");
        } else if ("true".equals(customParams.get("privacyprotect"))) {
            newDyn.set("privacyprotectway", "B");
        } else {
            newDyn.set("privacyprotectway", "A");
        }
        // allowabandon must be a non-null Boolean parameter, or the cast or unboxing throws.
        if ((Boolean) customParams.get("allowabandon")) {
            newDyn.set("allowabandon", Boolean.TRUE);
        } else {
            newDyn.set("allowabandon", Boolean.FALSE);
        }
        newDyn.set("order_id", order);
        newDyn.set("goods_id", goodsId);
        newDyn.set("supplier_id", supplier);
        newDyn.set("billstatus", "A");
        newDyn.set("commenttype", commenttype);
        newDyn.set("creator", UserServiceHelper.getCurrentUserId());
        newDyn.set("createtime", TimeServiceHelper.now());
    }

    private void setCommentContent(DynamicObject dynamicObject, List<ProdCommentContentDetail> commentDetails, DynamicObject newDyn) {
        // Fresh counters start at 1 again, so this walk reads the same numbered fields that
        // submitOp validated.
        Map<String, Integer> typeNum = initCommentTypeNum();
        String labelCommentTitle = "";
        DynamicObjectCollection entryEntity = newDyn.getDynamicObjectCollection("entryentity");
        for (ProdCommentContentDetail commentDetail : commentDetails) {
            String type = commentDetail.getModuleType();
            // Only filled modules are stored. A picture goes to a header field, a label only
            // records its title, and every other type becomes an entry row.
            if (checkFieldHasValue(dynamicObject, commentDetail, typeNum)) {
                if (ProdCommentTypeEnum.PICTURE.getVal().equals(type)) {
                    newDyn.set("pictureurl_tag", dynamicObject.getString("pictureurl"));
                } else if (ProdCommentTypeEnum.LABEL.getVal().equals(type)) {
                    // If several label modules are filled, the title of the last one wins.
                    labelCommentTitle = commentDetail.getCommentTitle();
                } else {
                    setCommentContentToEntry(commentDetail, entryEntity, dynamicObject, typeNum);
                }
            }
            if (ProdCommentTypeEnum.STARS.getVal().equals(type) || ProdCommentTypeEnum.TEXT.getVal().equals(type) || ProdCommentTypeEnum.SCORE.getVal().equals(type)) {
                typeNum.put(type, typeNum.get(type) + 1);
            }
        }
        // 设置特色标签
        DynamicObjectCollection labels = dynamicObject.getDynamicObjectCollection("labelbasedata");
        // Adds one entry row per selected label, each with the remembered label title, which stays
        // empty if no label module had a value.
        for (DynamicObject label : labels) {
            DynamicObject newEntry = entryEntity.addNew();
            newEntry.set("commenttitle", labelCommentTitle);
            newEntry.set("moduletype_id", 4L);
            newEntry.set("content", label.getString("fbasedataid_id"));
        }
    }

    private void saveDyn(DynamicObject dynamicObject) {
        // 保存并提交
        DynamicObject[] dyns = new DynamicObject[]{dynamicObject};
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // A failed save throws KDBizException with the collected error details, so nothing after
        // it runs and the form stays open.
        OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "pmm_commentmanage", dyns, option);
        if (!saveOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品评价信息管理保存失败，原因：", "MalGoodsCommentEdit_3",
                    "scm-mal-formplugin", new Object[0]);
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
        }
        // Submits exactly the records the save reported as successful.
        OperationResult submitOpRes = OperationServiceHelper.executeOperate("submit", "pmm_commentmanage",
                saveOpRes.getSuccessPkIds().toArray(), option);
        if (!submitOpRes.isSuccess()) {
            String msg = ResManager.loadKDString("商品评价信息管理提交失败，原因：", "MalGoodsCommentEdit_4",
                    "scm-mal-formplugin", new Object[0]);
            throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(submitOpRes.getAllErrorOrValidateInfo()));
        }
        // 需要审核，不自动审核
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // needaudit must be a non-null Boolean; when it is false the record is audited right after
        // submit.
        if (!(Boolean) customParams.get("needaudit")) {
            // 审核
            OperationResult auditOpRes = OperationServiceHelper.executeOperate("audit", "pmm_commentmanage",
                    submitOpRes.getSuccessPkIds().toArray(), option);
            if (!auditOpRes.isSuccess()) {
                String msg = ResManager.loadKDString("商品评价信息管理审核失败，原因：", "MalGoodsCommentEdit_5",
                        "scm-mal-formplugin", new Object[0]);
                throw new KDBizException(msg + ExceptionUtil.getErrorInfoDetails(auditOpRes.getAllErrorOrValidateInfo()));
            }
        }
    }

    /**
     * Appends one entry row per call, holding the module title, a module type id and the entered
     * value as text, read with the same counters as checkFieldHasValue.
     */
    private void setCommentContentToEntry(ProdCommentContentDetail commentDetail, DynamicObjectCollection entryEntity, DynamicObject dynamicObject,
                                          Map<String, Integer> typeNum) {
        String type = commentDetail.getModuleType();
        // The row is added before the switch, so a type without a case still gets a row with only
        // its title.
        DynamicObject newEntry = entryEntity.addNew();
        newEntry.set("commenttitle", commentDetail.getCommentTitle());
        switch (ProdCommentTypeEnum.fromVal(type)) {
            case STARS:
                Integer integer = typeNum.get(ProdCommentTypeEnum.STARS.getVal());
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("stars" + integer + "value");
                newEntry.set("moduletype_id", 1L);
                // The value is non-null here because the caller comes in only after
                // checkFieldHasValue passed with the same counter.
                newEntry.set("content", bigDecimal.toString());
                break;
            case TEXT:
                integer = typeNum.get(ProdCommentTypeEnum.TEXT.getVal());
                String text = dynamicObject.getString("textinput" + integer);
                newEntry.set("moduletype_id", 3L);
                newEntry.set("content", text);
                break;
            case LEVEL:
                String level = dynamicObject.getString("level");
                newEntry.set("moduletype_id", 6L);
                newEntry.set("content", level);
                break;
            case SCORE:
                integer = typeNum.get(ProdCommentTypeEnum.SCORE.getVal());
                // Read with the same suffix that checkFieldHasValue confirmed as non-null, so
                // toString has a value to convert.
                bigDecimal = dynamicObject.getBigDecimal("scoreadd" + integer);
                newEntry.set("moduletype_id", 2L);
                newEntry.set("content", bigDecimal.toString());
                break;
            default:
                break;
        }
    }
}
