// Host platform stand-in: the style of one grid cell (field, row, fore colour).
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private String foreColor;

    public CellStyle() {
    }

    public CellStyle(String fieldKey, int row, String foreColor) {
        this.fieldKey = fieldKey;
        this.row = row;
        this.foreColor = foreColor;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
