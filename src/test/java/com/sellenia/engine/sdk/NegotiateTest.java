/*
 * Runs the SDK against one EngineStandIn that all tests of the class share; it is started once
 * before them and stopped after them. Two tests authenticate with a user name and password through
 * PositioningEngine, one with the right password and one with a wrong one. The third gives an
 * EConnection a token factory of its own, which logs in to Kerberos through JAAS and builds the
 * first GSS token for each call.
 */
package com.sellenia.engine.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EndpointTokenFactory;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EngineStandIn;
import standin.StandInSupport;

/**
 * Negotiate (Kerberos) authentication against the engine stand-in in negotiate mode.
 */
public class NegotiateTest {
    private static EngineStandIn sStandIn;

    @BeforeClass
    public static void startKdc() throws Exception {
        // A new empty temporary directory on each run, so nothing is left over from an earlier
        // run.
        File workDir = Files.createTempDirectory("kdc").toFile();
        sStandIn = new EngineStandIn(0, new File("stubs/site.xml"), false, true, workDir);
    }

    @AfterClass
    public static void stopKdc() {
        sStandIn.stop();
    }

    @Test
    public void callAndStreamWithTheUsersPassword() throws Exception {
        PositioningEngine engine = new PositioningEngine("localhost", sStandIn.getPort(), "admin", "admin");
        // Five is the device count PositioningEngineTest also finds, so getting it shows the
        // authenticated call went through.
        assertEquals(5, engine.findDevices().size());
        Recorder listener = new Recorder();
        engine.addLocationListener(listener, new String[] { PositioningEngineTest.BEN });
        engine.startTracking();
        StandInSupport.feed(sStandIn, "scan?mac=" + PositioningEngineTest.BEN + "&posx=5&posy=5&posmapid=2&posreason=3");
        // BEN reported at (5, 5) on map 2 comes back in zone 21, which shows the event stream was
        // also opened with these credentials.
        assertEquals("loc " + PositioningEngineTest.BEN + " reason=3 x=5 zone=21", listener.next());
        engine.stopTracking();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        PositioningEngine engine = new PositioningEngine("localhost", sStandIn.getPort(), "admin", "wrong");
        try {
            engine.findDevices();
            fail();
        }
        catch (EngineException e) {
            // The engine error arrives wrapped: the EngineException's cause is the EException that
            // carries status 401.
            assertEquals(401, ((EException)e.getCause()).getErrorInt());
        }
    }

    @Test
    public void callersOwnTokenFactory() throws Exception {
        EConnection conn = new EConnection("localhost", sStandIn.getPort());
        // No user credentials are set on this connection, so the factory is its only source of
        // authentication.
        conn.setTokenForEndpointFactory(new EndpointTokenFactory() {
            public byte[] create() throws GSSException {
                try {
                    return adminToken();
                }
                catch (Exception e) {
                    // create may throw only GSSException, so any failure of the login or of token
                    // creation becomes a generic GSS failure.
                    throw new GSSException(GSSException.FAILURE);
                }
            }
        });
        assertEquals(5, conn.call("/epe/pos/taglist").get().length);
    }

    /** A SPNEGO token of the user admin for HTTP@localhost. */
    private static byte[] adminToken() throws Exception {
        // An empty configuration name and an in-code Configuration mean no JAAS configuration file
        // is needed; the handler gives admin to the name callback and treats every other callback
        // as the password callback.
        LoginContext login = new LoginContext("", null, (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback)callback).setName("admin");
                }
                else {
                    ((PasswordCallback)callback).setPassword("admin".toCharArray());
                }
            }
        }, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The Kerberos login module with no options, marked REQUIRED, so login fails when
                // Kerberos refuses the password.
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())
                };
            }
        });
        login.login();
        // Running inside doAs with the logged-in subject lets the GSS manager find the Kerberos
        // credentials that login obtained.
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>)() -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input token starts the context as initiator, so this returns the first
            // token to send to the service.
            return context.initSecContext(new byte[0], 0, 0);
        });
    }
}
