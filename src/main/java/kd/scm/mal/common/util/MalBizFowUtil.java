package kd.scm.mal.common.util;

import java.util.List;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 商城业务流程工具类：单据所属应用、实体主表 ID，以及按关联关系组装的下查节点
 */
public class MalBizFowUtil {

    private MalBizFowUtil() {
    }

    /**
     * 实体所属应用（实体标识的第一段，如 pm_purapplybill 为 pm）
     *
     * @param entity 实体标识
     * @return 应用标识，实体为空时为空串
     */
    public static String getPcAppId(String entity) {
        return entity == null ? "" : entity.split("_", 2)[0];
    }

    /**
     * 实体的主表 ID（业务流程中单据行所在的表）
     *
     * @param algoKey 调用方标识
     * @param entity  实体标识
     * @return 主表 ID
     */
    public static Long getMainTableId(String algoKey, String entity) {
        return BFTrackerServiceHelper.getMainTableId(entity);
    }

    /**
     * 一张源单及其下游单据组成的下查节点
     *
     * @param srcTbl 源单主表 ID
     * @param srcId  源单 ID
     * @param tgtTbl 下游单据主表 ID
     * @param tgtIds 下游单据 ID
     * @return 源单节点，下游单据为其子节点
     */
    public static BFRowLinkDownNode getBFRowLinkDownNode(Long srcTbl, Long srcId, Long tgtTbl, List<Long> tgtIds) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(srcTbl, srcId));
        for (Long tgtId : tgtIds) {
            BFRowId rowId = new BFRowId(tgtTbl, tgtId);
            node.getTNodes().put(rowId, new BFRowLinkDownNode(rowId));
        }
        return node;
    }
}
