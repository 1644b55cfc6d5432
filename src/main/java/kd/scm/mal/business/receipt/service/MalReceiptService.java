/*
 * Reads addresses from mal_address and turns each row into a MalReceipt. It can return the current
 * user's default address for an org, an address by id, or the addresses shared within an org. All
 * three lookups go through toReceipt, which never returns null, so callers get an empty receipt
 * when nothing is found.
 */
package kd.scm.mal.business.receipt.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.common.util.MalAddressUtil;

/**
 * 收货信息服务：当前用户的收货地址（mal_address，creator 为用户；org 为其所属组织，没有时对各组织都可用）
 */
public class MalReceiptService {

    private static final String SELECT = "id,name,phone,email,address,wholeaddress,mapaddress,jdaddressnum,org";

    /**
     * 当前用户在组织下的默认收货信息：默认地址中所属组织为该组织的优先，其次不属于任何组织的；
     * 组织为空时取第一个默认地址
     *
     * @param orgId 组织 ID，可为 null
     * @return 收货信息，没有时收货信息 ID 为 0（不为 null）
     */
    public MalReceipt getDefaultReceiptByOrg(Long orgId) {
        // Only the current user's addresses marked as default are read, in id order, so ties go to
        // the lower id.
        List<DynamicObject> rows = QueryServiceHelper.query(MalAddressUtil.MAL_ADDRESS, SELECT,
                new QFilter("creator", "=", RequestContext.get().getCurrUserId()).and("default", "=", "1").toArray(), "id");
        DynamicObject chosen = null;
        for (DynamicObject row : rows) {
            long rowOrg = row.getLong("org");
            // An address of exactly the requested org wins at once. Until then, the first address
            // with no org is kept, or the first address at all when no org is given. Example: with
            // rows (id 1, no org) and (id 2, org 5), org 5 gives id 2 and org 7 gives id 1.
            if (orgId != null && orgId != 0L && rowOrg == orgId) {
                chosen = row;
                break;
            }
            if (chosen == null && (rowOrg == 0L || orgId == null || orgId == 0L)) {
                chosen = row;
            }
        }
        return toReceipt(chosen);
    }

    /**
     * 按 ID 取收货信息
     *
     * @return 收货信息，没有时收货信息 ID 为 0（不为 null）
     */
    public MalReceipt getReceiptById(Long receiptId) {
        return toReceipt(receiptId == null ? null
                : QueryServiceHelper.queryOne(MalAddressUtil.MAL_ADDRESS, SELECT, new QFilter("id", "=", receiptId).toArray()));
    }

    /**
     * 组织共享的收货信息（按 ID 先后）
     */
    public List<MalReceipt> getAllSharingReceiptByOrg(Long orgId) {
        List<MalReceipt> receipts = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", orgId == null ? 0L : orgId);
        // With no org given, only the current user's addresses without an org are returned. With
        // an org, every address of that org is returned, whoever created it.
        if (orgId == null || orgId == 0L) {
            filter = filter.and("creator", "=", RequestContext.get().getCurrUserId());
        }
        for (DynamicObject row : QueryServiceHelper.query(MalAddressUtil.MAL_ADDRESS, SELECT,
                filter.toArray(), "id")) {
            receipts.add(toReceipt(row));
        }
        return receipts;
    }

    private static MalReceipt toReceipt(DynamicObject row) {
        MalReceipt receipt = new MalReceipt();
        // An empty receipt gets an empty administrative division, so callers that read the
        // division get text rather than null.
        if (row == null) {
            receipt.setAdmindivisionId("");
            return receipt;
        }
        receipt.setReceiptId(row.getLong("id"));
        receipt.setReceiptName(row.getString("name"));
        receipt.setPhone(row.getString("phone"));
        receipt.setEmail(row.getString("email"));
        // A division id of 0 becomes an empty string rather than "0".
        receipt.setAdmindivisionId(row.getLong("address") == 0L ? "" : row.getString("address"));
        receipt.setAddress(row.getString("wholeaddress"));
        String mapAddress = row.getString("mapaddress");
        // When no map address is stored, one is built from the division's full name with "_"
        // removed, followed by the detailed address; either part is empty when missing.
        if (mapAddress == null || mapAddress.trim().isEmpty()) {
            DynamicObject division = MalAddressUtil.getAdmindivisionById(receipt.getAdmindivisionId());
            String fullName = division == null || division.getString("fullname") == null ? "" : division.getString("fullname").replace("_", "");
            mapAddress = fullName + (row.getString("wholeaddress") == null ? "" : row.getString("wholeaddress"));
        }
        receipt.setMapAddress(mapAddress);
        receipt.setJdAddressNum(row.getString("jdaddressnum"));
        // An org of 0 is stored as null, meaning the address is not tied to any org.
        receipt.setOrgId(row.getLong("org") == 0L ? null : row.getLong("org"));
        return receipt;
    }
}
