// Host platform stand-in: a list's filter panel is being set up; carries its common filter
// columns, whose default values the plug-ins may change.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final Object source;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        this.source = source;
        this.commonFilterColumns = commonFilterColumns;
    }

    public Object getSource() {
        return source;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
