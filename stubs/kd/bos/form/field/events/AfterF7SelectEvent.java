// Host platform stand-in: rows were picked in a field's F7 list. The source is the field edit.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent {
    private final Object source;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        this.source = source;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public Object getSource() {
        return source;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
