// Host platform stand-in: gives loggers; logs do nothing else.
package kd.bos.logging;

public final class LogFactory {
    private static final Log NONE = new Log() {
        @Override
        public void info(String message) {
        }

        @Override
        public void error(String message) {
        }

        @Override
        public void error(String message, Throwable cause) {
        }
    };

    private LogFactory() {
    }

    /**
     * Returns one logger that discards all messages.
     */
    public static Log getLog(Class<?> type) {
        return NONE;
    }
}
