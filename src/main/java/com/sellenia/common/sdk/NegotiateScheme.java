/*
 * Builds the value of a Negotiate Authorization header for HttpClient. authenticate first logs in
 * through JAAS with Krb5LoginModule, which gets the calling thread's credentials from
 * NegotiateCallbackHandler. Then, running as the logged-in Subject, it opens a SPNEGO context for
 * the request's host and base64-encodes the first token. isComplete reports true from the first
 * authenticate call on, whether that call succeeds or fails. registerNegotiateAuth must run before
 * HttpClient can pick this scheme by its name.
 */
package com.sellenia.common.sdk;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * "Negotiate" (SPNEGO over Kerberos) authentication for HttpClient. The user logs in with the
 * credentials of NegotiateCallbackHandler.callbackCredentials, and the token is made for the
 * service HTTP@&lt;host of the request&gt;.
 */
public class NegotiateScheme implements AuthScheme {
    private static final String SCHEME_NAME = "Negotiate";
    /**
     * Standard object identifier of the SPNEGO mechanism, passed to createContext below.
     */
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /**
     * Set at the very start of authenticate, before any step that can throw, so even a failed
     * attempt counts as complete.
     */
    private boolean mComplete = false;

    /** Registers this scheme with HttpClient under the name "Negotiate". */
    public static void registerNegotiateAuth() {
        AuthPolicy.registerAuthScheme(SCHEME_NAME, NegotiateScheme.class);
    }

    /**
     * One token is sent per request, so a challenge that follows it means the token was refused.
     */
    public void processChallenge(String challenge) {
    }

    public String getSchemeName() {
        return SCHEME_NAME;
    }

    public String getParameter(String name) {
        return null;
    }

    public String getRealm() {
        return null;
    }

    public String getID() {
        return SCHEME_NAME;
    }

    public boolean isConnectionBased() {
        return true;
    }

    public boolean isComplete() {
        return mComplete;
    }

    /**
     * This form gets no request object, so there is no host to build the service name from; only
     * the HttpMethod form below can make a token.
     */
    public String authenticate(Credentials credentials, String method, String uri)
                    throws AuthenticationException {
        throw new AuthenticationException("Negotiate needs the request's host");
    }

    public String authenticate(Credentials credentials, HttpMethod method)
                    throws AuthenticationException {
        mComplete = true;
        try {
            final String host = method.getURI().getHost();
            // The entry name is empty because Krb5Configuration returns the same single entry for
            // any name, so no login configuration file is needed.
            LoginContext login = new LoginContext("", null, new NegotiateCallbackHandler(),
                            new Krb5Configuration());
            login.login();
            // The GSS calls run as the logged-in subject, so the Kerberos credentials obtained by
            // login are the ones available to them.
            byte[] token = (byte[])Subject.doAs(login.getSubject(), new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    GSSName server = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
                    // A null credential tells GSS to use the default initiator credentials, which
                    // here are those of the subject.
                    GSSContext context = manager.createContext(server, new Oid(SPNEGO_OID), null,
                                    GSSContext.DEFAULT_LIFETIME);
                    try {
                        // An empty input token asks for the first token of the exchange; the
                        // context is disposed right after because only this one token is ever
                        // sent.
                        return context.initSecContext(new byte[0], 0, 0);
                    }
                    finally {
                        context.dispose();
                    }
                }
            });
            // Example result: the token bytes are base64-encoded and read as ASCII, giving
            // "Negotiate " followed by that text.
            return SCHEME_NAME + " " + new String(Base64.encodeBase64(token), "ASCII");
        }
        catch (Exception e) {
            // Any failure from login, GSS or encoding is wrapped, with the original kept as cause.
            throw new AuthenticationException("Negotiate authentication failed: " + e, e);
        }
    }

    /**
     * Logs in with the JDK's Krb5LoginModule, without a JAAS configuration file.
     */
    private static class Krb5Configuration extends Configuration {
        /**
         * Ignores the name asked for; with no options, the required Krb5LoginModule takes the name
         * and password from the callback handler.
         */
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] {
                new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap())
            };
        }
    }
}
