package kd.bos.bill;

/**
 * Platform stand-in (Kingdee Cosmic): whether a bill opens new, for editing or to view.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
