/*
 * Turns the chosen entry rows of a stored source bill into one new, unsaved target bill, using a
 * rule looked up in a static map, and then records a link row for each target that was saved.
 * pushBill loads the source, filters its rows and fills the target header and rows through
 * copySameFields and the rule's values. It then hands the list to the caller's consumer and only
 * afterwards calls saveLinks, so the target must be saved inside that consumer for a link to be
 * written. The rule map is filled once in the static block and only read after that.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ReturnStatusEnum;

/**
 * 单据转换（BOTP）工具类：按转换规则由源单的选中分录生成目标单，并记录单据间的关联关系
 * <p>
 * 转换时目标单复制源单同名的表头字段和同名的分录字段（ID、单据编号、单据状态、业务日期除外），
 * 分录记下来源单据 ID（srcbillid）和来源分录 ID（srcentryid），再按转换规则取值。
 */
public class BOTPUtil {

    /** 关联关系表：每张目标单一行（sentity 源单实体、sbillid 源单 ID、tentity 目标单实体、tbillid 目标单 ID），供单据上查、下查 */
    private static final String BOTP_LINK = "botp_link";

    /** 目标分录的来源单据 ID */
    private static final String SRC_BILL_ID = "srcbillid";
    /** 目标分录的来源分录 ID */
    private static final String SRC_ENTRY_ID = "srcentryid";

    /** 不由源单复制的字段 */
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "seq", "billno", "billstatus", "billdate"));

    /** 转换规则，键为“源单实体>目标单实体” */
    private static final Map<String, Rule> RULES = new HashMap<>();

    static {
        // 商城订单 → 商城售后申请单
        Rule returnReq = new Rule("malorderno");
        // Header values from the rule are applied after copySameFields, so they override any
        // same-name value taken from the source order.
        returnReq.headValues.put("billstatus", BillStatusEnum.SAVE.getVal());
        returnReq.headValues.put("cfmstatus", ReturnStatusEnum.TO_BE_CONFIRM.getVal());
        // 电商子订单号：新版取电商订单（order）的订单号，旧版取京东订单（jdorder）的订单号
        returnReq.entryValues.put("jdchildorderid", new String[]{"order.number", "jdorder.number"});
        // The key must match the "source>target" string that pushBill builds.
        RULES.put("mal_order>mal_returnreq", returnReq);
    }

    private BOTPUtil() {
    }

    /**
     * 下推：由源单的选中分录生成目标单（未保存），交给调用方处理（填写、保存、提交等）；
     * 处理完后，已保存的目标单记录与源单的关联关系
     *
     * @param srcEntity 源单实体
     * @param tgtEntity 目标单实体
     * @param billId    源单 ID
     * @param entryIds  源单选中的分录 ID
     * @param entryKey  分录标识（源单与目标单相同）
     * @param targets   处理生成的目标单
     * @throws KDBizException 没有转换规则、源单不存在或没有选中的分录时
     */
    public static void pushBill(String srcEntity, String tgtEntity, Long billId, List<Object> entryIds, String entryKey,
            Consumer<List<DynamicObject>> targets) {
        // Looks up the rule by the same "src>tgt" key the static block used, for example
        // "mal_order>mal_returnreq".
        Rule rule = RULES.get(srcEntity + ">" + tgtEntity);
        if (rule == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有从%1$s到%2$s的单据转换规则。", "BOTPUtil_0", "scm-common"),
                    srcEntity, tgtEntity));
        }
        // A null billId skips the load and is reported the same way as a bill that is not found.
        DynamicObject source = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, srcEntity);
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("源单不存在。", "BOTPUtil_1", "scm-common"));
        }
        Set<String> chosenIds = new HashSet<>();
        // Ids are compared as strings, so a Long 42 and a String "42" in entryIds both match the
        // row whose primary key is 42. Duplicates collapse in the set, and a null list selects
        // nothing.
        for (Object entryId : entryIds == null ? Collections.emptyList() : entryIds) {
            chosenIds.add(String.valueOf(entryId));
        }
        List<DynamicObject> sourceRows = new ArrayList<>();
        // The rows keep the entry order of the source bill, not the order of entryIds.
        for (DynamicObject row : source.getDynamicObjectCollection(entryKey)) {
            if (chosenIds.contains(String.valueOf(row.getPkValue()))) {
                sourceRows.add(row);
            }
        }
        // Ids that match no row are ignored; the error is raised only when none of them matched.
        if (sourceRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可下推的分录。", "BOTPUtil_2", "scm-common"));
        }

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
        // The header copy runs first, so the bill date, bill number and rule values set after it
        // take precedence over copied ones.
        copySameFields(source, target);
        // billdate is excluded from the copy and is set to the current time only if the target
        // entity has such a field.
        if (target.containsProperty("billdate")) {
            target.set("billdate", TimeServiceHelper.now());
        }
        if (rule.srcBillNoField != null) {
            // Records the source bill number on the target, for example into malorderno for the
            // order-to-return rule.
            target.set(rule.srcBillNoField, source.getString("billno"));
        }
        rule.headValues.forEach(target::set);
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entryKey);
        // Each chosen source row yields one target row, in the same order.
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            copySameFields(sourceRow, targetRow);
            // These two fields are set after the row copy, so the source references override any
            // same-name field the source row carries.
            targetRow.set(SRC_BILL_ID, source.getPkValue());
            targetRow.set(SRC_ENTRY_ID, sourceRow.getPkValue());
            // A rule field whose paths all resolve to blank is set to null.
            rule.entryValues.forEach((field, paths) -> targetRow.set(field, firstNotBlank(sourceRow, paths)));
        }

        List<DynamicObject> targetList = new ArrayList<>(1);
        targetList.add(target);
        // The consumer receives the single target and may fill, save or submit it. It runs before
        // linking, so an exception thrown inside it leaves no link rows.
        targets.accept(targetList);
        // Targets the consumer did not save are filtered out inside saveLinks.
        saveLinks(srcEntity, source.getPkValue(), tgtEntity, targetList);
    }

    /**
     * 复制同名字段：目标的字段（分录、不复制的字段除外）源中也有时取源的值
     */
    private static void copySameFields(DynamicObject source, DynamicObject target) {
        // Walks the target's properties and copies a value only when the source has a non-entry
        // property of the same name. Entry collections are left alone, as are fields in
        // NOT_COPIED, which are compared in lower case so that BillNo is skipped too.
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || NOT_COPIED.contains(name.toLowerCase())) {
                continue;
            }
            IDataEntityProperty sourceProperty = sourceType.getProperty(name);
            if (sourceProperty != null && !(sourceProperty instanceof EntryProp)) {
                target.set(name, source.get(name));
            }
        }
    }

    /** 依次取源分录的字段值，取第一个非空的 */
    private static String firstNotBlank(DynamicObject row, String[] paths) {
        // With paths {"order.number","jdorder.number"}, a row whose order number is blank and
        // whose jdorder number is "J1" yields "J1"; an empty array yields null.
        for (String path : paths) {
            String value = row.getString(path);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 记录已保存的目标单与源单的关联关系（未保存或已删除的目标单不记录）
     */
    private static void saveLinks(String srcEntity, Object srcBillId, String tgtEntity, List<DynamicObject> targetList) {
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject target : targetList) {
            Object tgtBillId = target.getPkValue();
            // A null or 0 primary key counts as unsaved. The code also checks that the id still
            // exists in the target entity, so a target the consumer deleted gets no link.
            if (tgtBillId == null || "0".equals(String.valueOf(tgtBillId))
                    || !QueryServiceHelper.exists(tgtEntity, new QFilter("id", "=", tgtBillId).toArray())) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BOTP_LINK);
            link.set("sentity", srcEntity);
            link.set("sbillid", srcBillId);
            link.set("tentity", tgtEntity);
            link.set("tbillid", tgtBillId);
            links.add(link);
        }
        // The save call is skipped entirely when no target qualified.
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 转换规则
     */
    private static final class Rule {

        /** 目标单表头记源单单据编号的字段 */
        private final String srcBillNoField;
        /** 目标单表头的固定值 */
        private final Map<String, Object> headValues = new LinkedHashMap<>();
        /** 目标单分录字段 → 源单分录字段（依次取第一个非空的） */
        private final Map<String, String[]> entryValues = new LinkedHashMap<>();

        /**
         * Only the field for the source bill number is fixed at construction. The head and entry
         * maps are filled afterwards and keep insertion order, which is the order in which
         * pushBill applies them.
         */
        private Rule(String srcBillNoField) {
            this.srcBillNoField = srcBillNoField;
        }
    }
}
