// Host platform stand-in: the table id of an entity or entry, as written in source links.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The entry (or the bill head) the table holds. */
    public String getEntityKey() {
        return entityKey;
    }
}
