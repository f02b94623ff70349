/*
 * Immutable pair of a numeric code and its text, as used by EErrorCodes for the SDK's fixed codes.
 */
package com.sellenia.common.sdk;

/**
 * Numeric error code with its description.
 */
public class ErrorCode {
    private final int mErrorCode;
    private final String mDescription;

    public ErrorCode(int code, String description) {
        mErrorCode = code;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
