package com.sellenia.common.sdk;

/**
 * Receives what an EStreamConnection reads.
 */
public interface IStreamListener {

    /** Called with each non-empty batch of messages read from the stream. */
    public void newResponse(EResponse response);

    /** Called once when the stream ends (null) or fails (the exception). */
    public void connectionClosed(Exception ex);
}
