/*
 * Stand-in for the platform's KDException: an error with a message, or with a cause and an error
 * code whose message pattern takes the given arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getCode() + ": " + String.format(code.getMessage(), args), cause);
    }
}
