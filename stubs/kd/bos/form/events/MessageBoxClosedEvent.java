// Host platform stand-in: a confirm box was answered; carries its callback id, the answer and
// the custom value given to the confirm box.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
    private final Object source;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        this(source, callBackId, result, null);
    }

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        this.source = source;
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public Object getSource() {
        return source;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
