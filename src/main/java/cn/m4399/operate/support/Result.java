/*
 * An immutable outcome: code, success flag, message and optional data, set in the constructors and
 * only read afterwards. The shared constants carry no data. The copy constructors take another
 * result's code, flag and message and attach new data, which is how a typed result is built from a
 * generic one.
 */
package cn.m4399.operate.support;

/**
 * The outcome of a piece of work: a code, success or not, a message and the data.
 */
public class Result<T> {
    /**
     * These are raw-type constants. OK and FAILED are the same objects as SUCCESS and FAILURE, so
     * a reference comparison treats each pair as equal.
     */
    public static final Result SUCCESS = new Result<>(0, true, "success");
    public static final Result OK = SUCCESS;
    public static final Result FAILURE = new Result<>(1, false, "failure");
    public static final Result FAILED = FAILURE;
    public static final Result CANCELLED = new Result<>(2, false, "cancelled");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Result(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Result(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /** @param messageId the id of a string resource */
    public Result(int code, boolean success, int messageId) {
        // The message resource is resolved at construction, so this constructor needs the context
        // that Setup.init sets.
        this(code, success, ResourceUtils.getString(messageId));
    }

    public Result(Result<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public Result(Result<?> other) {
        this(other, null);
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    /** A failure with no answer (no connection, code -1) or a server error (HTTP 5xx): worth trying again. */
    public boolean isRetryable() {
        // For example, code 503 with success false gives true and code 404 gives false. Any
        // successful result gives false whatever its code.
        return !success && (code == -1 || code >= 500);
    }

    public String message() {
        return message;
    }

    public String getMessage() {
        return message;
    }

    public T data() {
        return data;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // The data is left out of the text.
        return "Result{code=" + code + ", success=" + success + ", message='" + message + "'}";
    }
}
