package kd.bos.entity.property;

/**
 * Platform stand-in (Kingdee Cosmic): the user who last modified a bill (a basedata field).
 */
public class ModifierProp extends BasedataProp {
}
