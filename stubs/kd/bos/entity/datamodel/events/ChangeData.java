// Host platform stand-in: one changed value of a field (its row, old and new value).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private int parentRowIndex = -1;
    private final Object oldValue;
    private final Object newValue;

    /** rowIndex is the entry row; the parent row index is -1 until set. */
    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this(dataEntity, rowIndex, -1, oldValue, newValue);
    }

    /** rowIndex is the entry row and parentRowIndex the parent row of a sub-entry row. */
    public ChangeData(DynamicObject dataEntity, int rowIndex, int parentRowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
