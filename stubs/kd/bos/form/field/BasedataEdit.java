// Host platform stand-in: the editor of a base data field, with its F7 picker listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;

public class BasedataEdit extends FieldEdit {
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.listen(key, "beforeF7", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        view.listen(key, "afterF7", listener);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
        Host.log("f7filter " + key + ": " + filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setF7MultipleSelect(boolean multi) {
    }
}
