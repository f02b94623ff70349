/*
 * Runs EConnection against a local engine from StandInSupport in both XML and key-value encoding,
 * and against a bare HttpServer that sends its reply in two pieces. The checks are that repeated
 * keys and binary values survive a round trip and that a wrong password fails with HTTP 401 only
 * after timed retries. A closed port must fail with ERROR_CONNECTION. Tests that start an engine
 * keep it in mStandIn so that tearDown stops it.
 */
package com.sellenia.common.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import standin.EngineStandIn;
import standin.StandInSupport;

/**
 * Plain engine calls with EConnection against the engine stand-in.
 */
public class EConnectionTest {
    /**
     * Set by connect; stays null in tests that build their own server or none, and tearDown skips
     * it then.
     */
    private EngineStandIn mStandIn;

    @After
    public void tearDown() {
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    /**
     * keyValue sets both the engine's reply form and the client's encoding, because
     * setEncoding(true) means XML, so the two always match.
     */
    private EConnection connect(boolean keyValue, String password) throws Exception {
        mStandIn = StandInSupport.start(keyValue);
        EConnection conn = new EConnection("localhost", mStandIn.getPort());
        conn.setEncoding(!keyValue);
        conn.setUserCredentials("admin", password);
        return conn;
    }

    /** Posts messages with a repeated key, reads them back, and reads a binary value. */
    private static void repeatedKeysAndBinaryValues(EConnection conn) throws EException {
        EMsg create = new EMsg();
        create.add("name", "Food");
        create.add("description", "lunch");
        // The id the engine assigns on create is the one the edit and list calls must use.
        String id = conn.call("/epe/msg/tagmenucreate", create).getFirst().get("tagmenuid");
        EMsg edit = new EMsg();
        edit.add("tagmenuid", id);
        edit.add("name", "Food");
        edit.add("description", "lunch");
        edit.add("item", "Pizza");
        edit.add("item", "Soup");
        // Two values under "item" send that key twice, and the list call below must return both,
        // in order.
        conn.call("/epe/msg/tagmenuedit", new EMsg[] { edit });
        EMsg menu = conn.call("/epe/msg/tagmenulist?tagmenuid=" + id).getFirst();
        assertArrayEquals(new String[] { "Pizza", "Soup" }, menu.getStrings("item"));
        // The map view reply is read as one binary value under "data_b"; bytes 1 to 3 of a PNG
        // file are the ASCII letters PNG.
        byte[] png = conn.call("/epe/mod/mapview?modelid=1&mapid=1").getFirst().getBin("data_b");
        assertEquals("PNG", new String(Arrays.copyOfRange(png, 1, 4)));
    }

    @Test
    public void xmlEncodingCarriesRepeatedKeysAndBinaryValues() throws Exception {
        repeatedKeysAndBinaryValues(connect(false, "admin"));
    }

    @Test
    public void keyValueEncodingAgainstAKeyValueEngine() throws Exception {
        repeatedKeysAndBinaryValues(connect(true, "admin"));
    }

    @Test
    public void keyValueReplyThatArrivesInPartsIsReadWhole() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // chunked, with a pause between the two messages
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 1; i <= 2; i++) {
                EMsg tag = new EMsg("TAG");
                tag.add("mac", "m" + i);
                // Each message is written and flushed on its own with a 100 ms gap, so the client
                // must keep reading until the stream closes.
                out.write(EMsgEncoder.encode(new EMsg[] { tag }));
                out.flush();
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                }
            }
            out.close();
        });
        server.start();
        try {
            EConnection conn = new EConnection("localhost", server.getAddress().getPort());
            // false selects key-value encoding, matching what the handler writes.
            conn.setEncoding(false);
            EMsg[] tags = conn.call("/epe/pos/taglist").get();
            // Two messages show that both pieces were parsed, not just the first one.
            assertEquals(2, tags.length);
            assertEquals("m2", tags[1].get("mac"));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void wrongPasswordFailsWith401AfterThreeAttempts() throws Exception {
        EConnection conn = connect(false, "wrong");
        long start = System.currentTimeMillis();
        try {
            conn.call("/epe/cfg/taggrouplist");
            fail();
        }
        catch (EException e) {
            // The HTTP status itself is the error code; EErrorCodes starts at 600, so it cannot
            // clash with this value.
            assertEquals(401, e.getErrorInt());
        }
        // a pause of 100 ms follows each of the three attempts
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void unreachableEngineIsAConnectionError() throws Exception {
        // Binding port 0 and closing again yields a port that is very likely unused, so nothing
        // answers there.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        EConnection conn = new EConnection("localhost", socket.getLocalPort());
        // Without retries, the failure comes at once and no retry pauses slow the test.
        conn.setRetryCount(0);
        try {
            conn.call("/epe/cfg/taggrouplist");
            fail();
        }
        catch (EException e) {
            // localhost resolves, so the failure is ERROR_CONNECTION rather than
            // ERROR_UNKNOWN_HOST.
            assertEquals(EErrorCodes.ERROR_CONNECTION.getErrorCode(), e.getErrorInt());
        }
    }
}
