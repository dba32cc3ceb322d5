// Host platform stand-in: a cell of an entry grid was clicked.
package kd.bos.form.control.events;

public class CellClickEvent {
    private final Object source;
    private final String fieldKey;

    public CellClickEvent(Object source, String fieldKey) {
        this.source = source;
        this.fieldKey = fieldKey;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
