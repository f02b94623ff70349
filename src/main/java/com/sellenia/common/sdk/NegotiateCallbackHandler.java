package com.sellenia.common.sdk;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Answers the Kerberos login's name and password callbacks with the credentials that the calling
 * thread's connection has put into callbackCredentials.
 */
public class NegotiateCallbackHandler implements CallbackHandler {

    /**
     * Set by EConnection and EStreamConnection before each request; null when the connection has
     * no credentials.
     */
    public static final ThreadLocal<UsernamePasswordCredentials> callbackCredentials =
                    new ThreadLocal<UsernamePasswordCredentials>();

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        UsernamePasswordCredentials credentials = callbackCredentials.get();
        for (int i = 0; i < callbacks.length; i++) {
            if (credentials != null && callbacks[i] instanceof NameCallback) {
                ((NameCallback)callbacks[i]).setName(credentials.getUserName());
            }
            else if (credentials != null && callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback)callbacks[i]).setPassword(credentials.getPassword().toCharArray());
            }
            else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
}
