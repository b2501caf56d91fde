/*
 * Unchecked exception with two forms. One carries a FailureMsg and uses its msg as the exception
 * message; the other wraps a cause and has a null failure. Callers tell them apart through
 * failure().
 */
package shz;

import shz.msg.FailureMsg;

/**
 * 运行时异常
 */
public final class PRException extends RuntimeException {
    private final FailureMsg failure;

    private PRException(FailureMsg failure) {
        // failure must be non-null, since msg() is called on it before the field is set.
        super(failure.msg());
        this.failure = failure;
    }

    private PRException(Throwable cause) {
        super(cause);
        failure = null;
    }

    /**
     * @param failure 失败信息
     * @return 携带失败信息的异常
     */
    public static PRException of(FailureMsg failure) {
        return new PRException(failure);
    }

    /**
     * @param cause 原因(本身即为PRException时原样返回)
     * @return 异常
     */
    public static PRException of(Throwable cause) {
        // Passing a PRException through unchanged keeps its failure when of(Throwable) is applied
        // again.
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }

    /**
     * @return 失败信息(包装其他异常时为null)
     */
    public FailureMsg failure() {
        return failure;
    }
}
