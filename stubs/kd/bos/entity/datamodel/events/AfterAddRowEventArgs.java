// Host platform stand-in: the event of entry rows added, given to afterAddRow.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int parentRow;

    /** Rows of an entry that is no sub-entry: the parent row is -1. */
    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this(entryProp, rowDataEntities, -1);
    }

    /** Rows of a sub-entry under the parent entry's row parentRow. */
    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities, int parentRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.parentRow = parentRow;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getParentRow() {
        return parentRow;
    }
}
