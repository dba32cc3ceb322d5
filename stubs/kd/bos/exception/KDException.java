// Host platform stand-in: the base of the platform's exceptions, carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String message(ErrorCode errorCode, Object... args) {
        String m = errorCode.getMessage();
        return m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }
}
