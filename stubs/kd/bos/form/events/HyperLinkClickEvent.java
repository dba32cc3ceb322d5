// Host platform stand-in: a hyperlink cell was clicked; carries its field and row.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final Object source;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this.source = source;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
