package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): actions sent to the client as they are.
 */
public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
