package com.sellenia.common.sdk;

/**
 * Error codes of the SDK. They start at 600, so they never meet an HTTP status, which
 * EConnection uses as the code of an HTTP error.
 */
public class EErrorCodes {
    private EErrorCodes() {
    }

    public static final ErrorCode ERROR_PROPERTY_UNKNOWN = new ErrorCode(600, "Property unknown");
    public static final ErrorCode ERROR_PROPERTY_TYPE = new ErrorCode(601, "Property type mismatch");
    public static final ErrorCode ERROR_CONNECTION = new ErrorCode(602, "Connection error");
    public static final ErrorCode ERROR_UNKNOWN_HOST = new ErrorCode(603, "Unknown host");
    public static final ErrorCode ERROR_PARSER_XML = new ErrorCode(604, "XML parser error");
    public static final ErrorCode ERROR_PARSER_KEYVALUE = new ErrorCode(605, "Key-value parser error");
}
