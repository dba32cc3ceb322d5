// Host platform stand-in: where a data object came from.
package kd.bos.dataentity;

public class DataEntityState {
    private boolean fromDatabase;
    private final java.util.BitSet bizChanged = new java.util.BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Marks the property of that ordinal as changed by the user, or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }
}
