// Host platform stand-in: the filter a list is shown with.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
