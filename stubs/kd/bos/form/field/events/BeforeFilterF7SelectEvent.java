// Host platform stand-in: the F7 list of a filter panel field is about to open; plug-ins add
// QFilters that the list applies.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final Object source;
    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        this.source = source;
        this.fieldName = fieldName;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
