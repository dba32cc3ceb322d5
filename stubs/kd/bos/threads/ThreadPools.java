// Host platform stand-in: thread pools; the task runs at once in the caller's thread.
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
