package kd.bos.entity.property;

/**
 * Platform stand-in (Kingdee Cosmic): the creation time of a bill.
 */
public class CreateDateProp extends DateTimeProp {
}
