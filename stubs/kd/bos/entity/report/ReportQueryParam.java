// Host platform stand-in: the parameter of a report query (its filter).
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public ReportQueryParam() {
        this(new FilterInfo());
    }

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
