// Host platform stand-in: a control is about to be clicked; a plug-in may cancel the click.
package kd.bos.form.control.events;

public class BeforeClickEvent {
    private final Object source;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
