package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): an item of a toolbar is about to be clicked; a listener may cancel it.
 */
public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
