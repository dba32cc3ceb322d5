// Host platform stand-in: transactions; a rolled back one puts the store back as it was.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
