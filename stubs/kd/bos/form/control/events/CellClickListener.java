// Host platform stand-in: listens to cell clicks on an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
