// Host platform stand-in: a transaction scope. One opened inside another takes part in it; the
// outermost keeps the store as it was, and puts it back when it closes if a rollback was requested.
package kd.bos.db.tx;

import kd.bos.runner.Host;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> OUTERMOST = new ThreadLocal<>();
    private final String name;
    private final TXHandle outermost;
    private final Object before;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        this.outermost = OUTERMOST.get();
        this.before = outermost == null ? Host.store().snapshot() : null;
        if (outermost == null) {
            OUTERMOST.set(this);
        }
    }

    public void markRollback() {
        rollback = true;
        if (outermost != null) {
            outermost.markRollback();
        }
    }

    @Override
    public void close() {
        if (outermost == null) {
            OUTERMOST.remove();
            if (rollback) {
                // Restores a store snapshot here; the platform rolls back the database.
                Host.store().restore(before);
            }
        }
    }

    @Override
    public String toString() {
        return "tx " + name + (rollback ? " (rollback)" : "");
    }
}
