package kd.bos.bill;

/**
 * Platform stand-in (Kingdee Cosmic): the status a bill page is opened in.
 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
