package com.sellenia.common.sdk;

import org.apache.commons.httpclient.Header;

/**
 * The messages of one server response.
 */
public class EResponse {
    private final EMsg[] mMessages;

    /**
     * A null message array is kept as an empty one. The headers are not kept.
     */
    public EResponse(EMsg[] messages, Header[] headers) {
        mMessages = (messages == null) ? new EMsg[0] : messages;
    }

    /** Returns the messages, never null. */
    public EMsg[] get() {
        return mMessages;
    }

    public boolean isEmpty() {
        return mMessages.length == 0;
    }

    /**
     * Returns the first message. A response without messages throws EException with
     * ERROR_PROPERTY_UNKNOWN.
     */
    public EMsg getFirst() throws EException {
        if (mMessages.length == 0) {
            throw new EException("response is empty", EErrorCodes.ERROR_PROPERTY_UNKNOWN);
        }
        return mMessages[0];
    }
}
