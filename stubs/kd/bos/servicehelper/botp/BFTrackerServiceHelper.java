package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Platform stand-in (Kingdee Cosmic): tracks the business flow (BOTP) up and down over the link
 * records, kept in the data store as entity {@code botp_link}: one row per source bill that made a
 * target bill ({@code sentity, sbillid, tentity, tbillid}), loaded by data files or written by a push.
 * Links are kept per bill, so row ids are bill ids.
 */
public class BFTrackerServiceHelper {

    /** The entity of the link records. */
    public static final String LINK = "botp_link";

    private static final String FIELDS = "sentity,sbillid,tentity,tbillid";

    private BFTrackerServiceHelper() {
    }

    /**
     * Stand-in only (the platform's table define): the main table id of an entity, stable and
     * derived from its number.
     */
    public static Long getMainTableId(String entityNumber) {
        return entityNumber == null ? 0L : Integer.toUnsignedLong(entityNumber.toLowerCase().hashCode());
    }

    /**
     * The source rows of the bills: the direct ones when option {@code botp_track_only_dirt_link}
     * is "true", else all the way up.
     */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entityKey, Long[] billIds, Long[] rowIds,
            OperateOption option) {
        boolean direct = option != null && "true".equals(option.getVariableValue("botp_track_only_dirt_link"));
        List<BFRow> rows = new ArrayList<>();
        addSources(rows, entityNumber, Arrays.asList(billIds), direct);
        return rows;
    }

    private static void addSources(List<BFRow> rows, String entity, List<Long> billIds, boolean direct) {
        Map<String, List<Long>> next = new LinkedHashMap<>();
        QFilter filter = new QFilter("tentity", "=", entity).and("tbillid", "in", billIds);
        for (DynamicObject link : QueryServiceHelper.query(LINK, FIELDS, filter.toArray())) {
            BFRowId id = new BFRowId(getMainTableId(link.getString("sentity")), link.getLong("sbillid"));
            if (rows.stream().noneMatch(row -> row.getId().equals(id))) {
                rows.add(new BFRow(id));
                next.computeIfAbsent(link.getString("sentity"), k -> new ArrayList<>()).add(id.getBillId());
            }
        }
        if (!direct) {
            next.forEach((source, ids) -> addSources(rows, source, ids, false));
        }
    }

    /**
     * The downstream trees of the bills, by bill id (bills without targets are left out): the
     * direct targets only, or all the way down.
     */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds,
            boolean onlyDirtLink) {
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(getMainTableId(entityNumber), billId));
            addTargets(node, entityNumber, onlyDirtLink, new HashSet<>());
            if (!node.getTNodes().isEmpty()) {
                nodes.put(billId, node);
            }
        }
        return nodes;
    }

    private static void addTargets(BFRowLinkDownNode node, String entity, boolean direct, Set<BFRowId> path) {
        path.add(node.getRowId());
        QFilter filter = new QFilter("sentity", "=", entity).and("sbillid", "=", node.getRowId().getBillId());
        for (DynamicObject link : QueryServiceHelper.query(LINK, FIELDS, filter.toArray())) {
            String target = link.getString("tentity");
            BFRowLinkDownNode child = new BFRowLinkDownNode(new BFRowId(getMainTableId(target), link.getLong("tbillid")));
            if (!path.contains(child.getRowId())) {
                node.getTNodes().put(child.getRowId(), child);
                if (!direct) {
                    addTargets(child, target, false, path);
                }
            }
        }
        path.remove(node.getRowId());
    }
}
