package com.sellenia.common.sdk;

import org.ietf.jgss.GSSException;

/**
 * Implemented by a caller that makes its own Negotiate tokens; EConnection sends each token it
 * creates as "Authorization: Negotiate &lt;base64&gt;".
 */
public interface EndpointTokenFactory {

    /** Returns a new token for the next request. */
    public byte[] create() throws GSSException;
}
