// Host platform stand-in: the grid of an entry. It keeps the selected rows.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.runner.Host;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        view.listen(key, "rowClick", listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        view.listen(key, "cellClick", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.listen(key, "hyperLink", listener);
    }

    /** The grid's data page: here every row of the entry. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryRowCount(key));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[]{row}, focus ? row : -1);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    /**
     * Only logs the key and the style count; the platform's grid applies the styles to its cells,
     * but here no cell changes and nothing is kept.
     */
    public void setCellStyle(List<CellStyle> styles) {
        Host.log("cellstyle " + key + " " + styles.size());
    }

    public void setRowBackcolor(String color, int[] rows) {
        Host.log("backcolor " + key + " " + java.util.Arrays.toString(rows) + " " + color);
    }
}
