// Host platform stand-in: a report column of a field, which may be hidden.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private boolean hide;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, boolean hide) {
        this.fieldKey = fieldKey;
        this.hide = hide;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
