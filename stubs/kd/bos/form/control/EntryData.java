// Host platform stand-in: the page of rows an entry grid shows; the stand-in shows all rows.
package kd.bos.form.control;

public class EntryData {
    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    /** The index after the page's last row, i.e. the row count when all rows are shown. */
    public int getEndIndex() {
        return endIndex;
    }
}
