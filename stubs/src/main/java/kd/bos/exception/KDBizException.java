/*
 * Stand-in for the platform's business exception, not the platform itself: unchecked, with the
 * error code's message and the cause given.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }
}
