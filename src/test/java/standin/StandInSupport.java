package standin;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Starts the engine stand-in of stubs/ for a test and feeds it tag reports and events.
 */
public class StandInSupport {

    /** Starts the stand-in on a free port. */
    public static EngineStandIn start(boolean keyValue) throws Exception {
        return new EngineStandIn(0, new File("stubs/site.xml"), keyValue, false, null);
    }

    /** Sends one request of the tags' stand-in, e.g. "scan?mac=...", and fails on an error. */
    public static void feed(EngineStandIn standIn, String request) throws IOException {
        URL url = new URL("http://localhost:" + standIn.getPort() + "/stub/" + request);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException(request + ": " + conn.getResponseCode());
            }
            conn.getInputStream().readAllBytes();
        }
        finally {
            conn.disconnect();
        }
    }

    /** Waits up to 20 seconds for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
