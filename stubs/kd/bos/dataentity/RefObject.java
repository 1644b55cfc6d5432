package kd.bos.dataentity;

/**
 * Platform stand-in (Kingdee Cosmic): a holder through which a method hands back a value
 * (an out parameter) in its public {@code argvalue}.
 */
public class RefObject<T> {

    public T argvalue;

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}
