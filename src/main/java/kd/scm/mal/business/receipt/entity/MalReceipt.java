/*
 * Carries one delivery address with contact details, administrative division, map address and an
 * optional owning organization. receiptId is never null, because it starts at 0 and its setter
 * maps null to 0; every other field is stored as given. getType and toString derive their values
 * from orgId and address without changing any state.
 */
package kd.scm.mal.business.receipt.entity;

/**
 * 收货信息（商城收货地址 mal_address 的一行）：收货人、电话、邮箱、行政区划、详细地址、地图地址、京东地址编码、所属组织。
 * 没有收货信息时收货信息 ID 为 0。
 */
public class MalReceipt {

    private Long receiptId = 0L;
    private String receiptName;
    private String phone;
    private String email;
    private String admindivisionId;
    private String address;
    private String mapAddress;
    private String jdAddressNum;
    private Long orgId;

    /** 收货信息 ID，没有时为 0 */
    public Long getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(Long receiptId) {
        this.receiptId = receiptId == null ? 0L : receiptId;
    }

    /** 收货人 */
    public String getReceiptName() {
        return receiptName;
    }

    public void setReceiptName(String receiptName) {
        this.receiptName = receiptName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** 行政区划 ID（文本），没有时为空串 */
    public String getAdmindivisionId() {
        return admindivisionId;
    }

    public void setAdmindivisionId(String admindivisionId) {
        this.admindivisionId = admindivisionId;
    }

    /** 详细地址 */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** 地图地址（展示用的完整地址） */
    public String getMapAddress() {
        return mapAddress;
    }

    public void setMapAddress(String mapAddress) {
        this.mapAddress = mapAddress;
    }

    /** 京东地址编码“省_市_县_镇” */
    public String getJdAddressNum() {
        return jdAddressNum;
    }

    public void setJdAddressNum(String jdAddressNum) {
        this.jdAddressNum = jdAddressNum;
    }

    /** 所属组织，没有时为 null（对各组织都可用） */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 收货信息类型：A 为个人的，B 为组织共享的
     */
    public String getType() {
        // A null or 0 orgId gives A and any other value gives B; for example, orgId 100 yields B
        // and 0L yields A. Comparing with 0L unboxes orgId, so the null check has to come first.
        return orgId == null || orgId == 0L ? "A" : "B";
    }

    /** 完整地址 */
    @Override
    public String toString() {
        // Returns only the detailed address, not mapAddress, and an empty string when address is
        // null, so concatenation never shows the text null.
        return address == null ? "" : address;
    }
}
