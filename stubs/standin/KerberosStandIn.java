/*
 * Sign-in stand-in of the engine stand-in, NOT part of the engine: a Kerberos KDC run in-process
 * with Apache Kerby, with the user admin (password admin) and the service HTTP/localhost, and the
 * acceptor that checks the Negotiate tokens sent to the engine stand-in.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

class KerberosStandIn {
    static final String REALM = "EXAMPLE.COM";
    private static final String SERVICE = "HTTP/localhost";

    private final SimpleKdcServer mKdc;
    private final Subject mService;

    /**
     * Starts the KDC on a free loopback TCP port and writes workDir/krb5.conf, which this JVM
     * uses from now on and other clients are given with -Djava.security.krb5.conf.
     */
    KerberosStandIn(File workDir) throws Exception {
        workDir.mkdirs();
        int port;
        ServerSocket probe = new ServerSocket(0);
        try {
            port = probe.getLocalPort();
        }
        finally {
            probe.close();
        }
        mKdc = new SimpleKdcServer();
        mKdc.setWorkDir(workDir);
        mKdc.setKdcRealm(REALM);
        mKdc.setKdcHost("localhost");
        mKdc.setAllowUdp(false);
        mKdc.setKdcTcpPort(port);
        mKdc.init();
        mKdc.start();
        mKdc.createPrincipal("admin", "admin");
        mKdc.createPrincipal(SERVICE, UUID.randomUUID().toString());
        File keytab = new File(workDir, "http.keytab");
        keytab.delete();
        mKdc.exportPrincipal(SERVICE, keytab);

        File conf = new File(workDir, "krb5.conf");
        FileWriter writer = new FileWriter(conf);
        try {
            writer.write("[libdefaults]\n"
                            + "    default_realm = " + REALM + "\n"
                            + "    udp_preference_limit = 1\n"
                            + "    dns_canonicalize_hostname = false\n"
                            + "[realms]\n"
                            + "    " + REALM + " = {\n"
                            + "        kdc = localhost:" + port + "\n"
                            + "    }\n"
                            + "[domain_realm]\n"
                            + "    localhost = " + REALM + "\n");
        }
        finally {
            writer.close();
        }
        System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
        System.setProperty("sun.security.krb5.rcache", "none");
        System.out.println("Kerberos KDC on port " + port + "; clients use -Djava.security.krb5.conf="
                        + conf.getPath());

        final Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", SERVICE + "@" + REALM);
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        LoginContext login = new LoginContext("", null, null, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
                };
            }
        });
        login.login();
        mService = login.getSubject();
    }

    /** True when the SPNEGO token is valid for HTTP/localhost. */
    boolean accept(final byte[] token) {
        try {
            return Subject.doAs(mService, new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws Exception {
                    GSSManager manager = GSSManager.getInstance();
                    GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                                    new Oid("1.3.6.1.5.5.2"), GSSCredential.ACCEPT_ONLY);
                    GSSContext context = manager.createContext(credential);
                    try {
                        context.acceptSecContext(token, 0, token.length);
                        // Only one acceptSecContext call is made, and the reply token it returns
                        // is thrown away, so a token that needs a further round gives false here;
                        // a full Negotiate exchange would send that reply to the client and keep
                        // going until the context is established.
                        return Boolean.valueOf(context.isEstablished());
                    }
                    finally {
                        context.dispose();
                    }
                }
            }).booleanValue();
        }
        catch (Exception e) {
            System.out.println("Negotiate token refused: " + e);
            return false;
        }
    }

    void stop() {
        try {
            mKdc.stop();
        }
        catch (Exception e) {
            System.out.println("KDC stop: " + e);
        }
    }
}
