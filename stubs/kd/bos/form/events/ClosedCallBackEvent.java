// Host platform stand-in: a form shown with a close callback has closed; carries the callback's
// action id and the data the form returned.
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
