// Host platform stand-in: the form is about to close; a plug-in says whether unsaved changes are
// checked (checked unless told otherwise).
package kd.bos.form.events;

public class BeforeClosedEvent {
    private final Object source;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
