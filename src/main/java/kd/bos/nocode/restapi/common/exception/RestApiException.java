/*
 * An unchecked exception carrying an error code string beside its message; constructors without a
 * code use the code of ERROR.
 */
package kd.bos.nocode.restapi.common.exception;

import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;

/**
 * A refused request; the dispatcher answers it with its code and message.
 */
public class RestApiException extends RuntimeException {

    private final String errorCode;

    public RestApiException(String message) {
        this(RestApiErrorCode.ERROR, message);
    }

    public RestApiException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = RestApiErrorCode.ERROR.getStatusCode();
    }

    public RestApiException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    /**
     * The message is formatted only when arguments are given, so a message with a percent sign and
     * no arguments is kept as written.
     */
    public RestApiException(RestApiErrorCode code, String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
        this.errorCode = code.getStatusCode();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
