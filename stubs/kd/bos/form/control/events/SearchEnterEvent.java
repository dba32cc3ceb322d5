// Host platform stand-in: a text was entered in a search box.
package kd.bos.form.control.events;

import java.util.List;

public class SearchEnterEvent {
    private final Object source;
    private final String text;
    private final List<String> fieldNames;

    public SearchEnterEvent(Object source, String text, List<String> fieldNames) {
        this.source = source;
        this.text = text;
        this.fieldNames = fieldNames;
    }

    public Object getSource() {
        return source;
    }

    public String getText() {
        return text;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
