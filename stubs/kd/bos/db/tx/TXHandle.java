// Host platform stand-in: a transaction scope; it only remembers a rollback request.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // nothing to commit or roll back: data changes go to the store at once
    }

    @Override
    public String toString() {
        return "tx " + name + (rollback ? " (rollback)" : "");
    }
}
