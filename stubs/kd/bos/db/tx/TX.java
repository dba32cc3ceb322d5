// Host platform stand-in: transactions, which do nothing else here.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
