/*
 * Exception carrying an ErrorCode and a severity, whose message is built from the code's
 * description plus an optional detail text; every constructor funnels into the four-argument one.
 */
package com.sellenia.common.sdk;

/**
 * Exception class that is thrown in error situations with error code and severity.
 */
public class EException extends Exception {
    private static final long serialVersionUID = 7996815971529195528L;

    /**
     * Read by getErrorInt and getErrorCode; EConnection.call compares getErrorInt with HTTP 401.
     */
    private transient ErrorCode mErrorCode;
    private int mSeverity;

    public EException(String message, ErrorCode errorCode, int severity, Exception cause) {
        super(buildMessage(message, errorCode), cause);
        mSeverity = severity;
        mErrorCode = errorCode;
    }

    public EException(String message, ErrorCode errorCode, Exception cause) {
        // Constructors without a severity use 1; the class puts no range on it.
        this(message, errorCode, 1, cause);
    }

    public EException(String message, ErrorCode errorCode, int severity) {
        this(message, errorCode, severity, null);
    }

    public EException(String message, ErrorCode errorCode) {
        this(message, errorCode, 1, null);
    }

    public EException(ErrorCode errorCode) {
        this(null, errorCode, 1, null);
    }

    public EException(ErrorCode errorCode, int severity) {
        this(null, errorCode, severity, null);
    }

    public EException(ErrorCode errorCode, Exception e) {
        this(null, errorCode, 1, e);
    }

    public EException(ErrorCode errorCode, int severity, Exception e) {
        this(null, errorCode, severity, e);
    }

    /**
     * @return Error code as integer
     */
    public int getErrorInt() {
        return mErrorCode.getErrorCode();
    }

    /**
     * @return Error code as ErrorCode
     */
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return Gets severity of the exception
     */
    public int getSeverity() {
        return mSeverity;
    }

    private static String buildMessage(String message, ErrorCode errorCode) {
        // errorCode must not be null, since its description starts the message. A message "name"
        // yields "<description> -- name"; without one the message is the description alone.
        StringBuffer buffer = new StringBuffer(errorCode.getDescription());
        if (message != null) {
            buffer.append(" -- ");
            buffer.append(message);
        }
        return buffer.toString();
    }
}
