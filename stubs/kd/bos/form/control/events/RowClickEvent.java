// Host platform stand-in: a row of an entry grid was clicked.
package kd.bos.form.control.events;

public class RowClickEvent {
    private final Object source;
    private final int row;

    public RowClickEvent(Object source, int row) {
        this.source = source;
        this.row = row;
    }

    public Object getSource() {
        return source;
    }

    public int getRow() {
        return row;
    }
}
