package kd.bos.entity.operate.result;

/**
 * Platform stand-in (Kingdee Cosmic): an error or validation message of an operation.
 */
public interface IOperateInfo {

    String getMessage();
}
