// Host platform stand-in: a toolbar item was clicked.
package kd.bos.form.control.events;

public class ItemClickEvent {
    private final Object source;
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this.source = source;
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public Object getSource() {
        return source;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
