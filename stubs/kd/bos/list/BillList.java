// Host platform stand-in: the list control of a list form; it keeps the selected rows and its filter.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Host;

public class BillList extends Control {
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private QFilter filter;

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        selected = new ListSelectedRowCollection(rows);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    public void clearSelection() {
        selected = new ListSelectedRowCollection();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.listen(key, "hyperLink", listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
        Host.log("filter " + key + ": " + filter);
    }

    public QFilter getFilter() {
        return filter;
    }

    /**
     * Only logs the filter; the platform's list applies it, but here nothing is stored, so
     * getFilter still gives the last setFilter value.
     */
    public void setFilterParameter(FilterParameter parameter) {
        Host.log("filter " + key + ": " + parameter.getFilter());
    }

    public void refresh() {
        Host.log("refresh " + key);
    }

    public void refreshData() {
        refresh();
    }
}
