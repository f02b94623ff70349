/*
 * Runs each example program's main in a child JVM against an EngineStandIn started anew for each
 * test, then checks what the child prints, its exit code and what the server saw. Child starts the
 * process, copies its merged output into a buffer on a reader thread and lets a test type into its
 * standard input. Every child is remembered so that tearDown can kill any that is still running.
 * Tests wait for the server to report open streams before feeding scans, and stopping the server
 * ends the children's streams, which is how the streaming programs are brought to exit.
 */
package com.sellenia.engine.sdk.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellenia.common.sdk.EConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.EngineStandIn;
import standin.StandInSupport;

/**
 * Each example program's main in a child JVM, started as the README starts it, against the
 * engine stand-in.
 */
public class ExamplesTest {
    private static final String ANNA = "00:18:8E:20:00:01";
    private static final String BEN = "00:18:8E:20:00:02";
    private static final String CLEO = "00:18:8E:10:00:03";
    private static final String WHEELCHAIR = "00:0C:CC:00:00:04";

    private EngineStandIn mStandIn;
    /**
     * Set once the server has been stopped, so that a test which stops it early and tearDown do
     * not stop it twice.
     */
    private boolean mStopped;
    private final List<Child> mChildren = new ArrayList<Child>();

    /** A program running in a child JVM, with what it prints. */
    class Child {
        final Process mProcess;
        /**
         * A StringBuffer, because the reader thread appends to it while the test thread reads it.
         */
        final StringBuffer mOut = new StringBuffer();
        final Thread mReader;

        Child(File dir, String main, String... args) throws IOException {
            // Uses the java launcher of the running JVM, with the compiled classes plus every jar
            // in target/dependency as the class path; the wildcard is passed to java as it is,
            // with no shell in between.
            List<String> command = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + "/bin/java", "-cp",
                    new File("target/classes").getAbsolutePath() + File.pathSeparator
                            + new File("target/dependency").getAbsolutePath() + "/*",
                    "com.sellenia.engine.sdk.examples." + main));
            command.addAll(Arrays.asList(args));
            // Standard error is merged into standard output so that one reader captures both, and
            // any relative files the program writes land in dir.
            mProcess = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            final InputStream in = mProcess.getInputStream();
            mReader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                int l;
                try {
                    // Reads until the child's output reaches end of stream.
                    while ((l = in.read(buffer)) != -1) {
                        mOut.append(new String(buffer, 0, l, StandardCharsets.UTF_8));
                    }
                }
                catch (IOException e) {
                    // the child has gone
                }
            });
            mReader.start();
            mChildren.add(this);
        }

        /**
         * Flushes so the child sees the text at once; the stream stays open for later input.
         */
        void type(String text) throws IOException {
            OutputStream out = mProcess.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void waitForOutput(String text) throws InterruptedException {
            // Polls the buffer through StandInSupport.waitFor; the description includes the output
            // so far, for the failure message.
            StandInSupport.waitFor("'" + text + "' in " + mOut, () -> mOut.indexOf(text) >= 0);
        }

        /** Waits for the end of the program; returns its exit code. */
        int exitCode() throws InterruptedException {
            // Fails if the child is still running after 60 seconds; joining the reader afterwards
            // makes sure mOut holds all of the output before the exit code is read.
            assertTrue("still running: " + mOut, mProcess.waitFor(60, TimeUnit.SECONDS));
            mReader.join();
            return mProcess.exitValue();
        }
    }

    @Before
    public void setUp() throws Exception {
        mStandIn = StandInSupport.start(false);
    }

    @After
    public void tearDown() {
        for (Child child : mChildren) {
            // Kills any child a test left running, such as one still waiting for input, before the
            // server stops.
            child.mProcess.destroyForcibly();
        }
        stopStandIn();
    }

    private void stopStandIn() {
        if (!mStopped) {
            mStopped = true;
            mStandIn.stop();
        }
    }

    private void scan(EngineStandIn standIn, String mac, String query) throws IOException {
        StandInSupport.feed(standIn, "scan?mac=" + mac + "&" + query);
    }

    private void waitForStreams(EngineStandIn standIn, int count) throws InterruptedException {
        // Counts the streams open on the server, which tells when the program under test has
        // subscribed and is ready for scans.
        StandInSupport.waitFor(count + " streams", () -> standIn.openStreams() == count);
    }

    private EConnection connection(EngineStandIn standIn) {
        EConnection conn = new EConnection("localhost", standIn.getPort());
        conn.setUserCredentials("admin", "admin");
        return conn;
    }

    private Child commandLine(String... args) throws IOException {
        // Every CommandLineApplication run gets -p with the server's port in front of the test's
        // own arguments.
        List<String> all = new ArrayList<String>(Arrays.asList("-p", Integer.toString(mStandIn.getPort())));
        all.addAll(Arrays.asList(args));
        return new Child(new File("."), "CommandLineApplication", all.toArray(new String[0]));
    }

    /** Runs CommandLineApplication to its end, checks its exit code and returns its output. */
    private String commandLine(int exitCode, String... args) throws Exception {
        Child child = commandLine(args);
        assertEquals(child.mOut.toString(), exitCode, child.exitCode());
        return child.mOut.toString();
    }

    // CommandLineApplication --

    @Test
    public void listPrintsEachDevice() throws Exception {
        String out = commandLine(0, "list");
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of occurrences: five devices give six pieces.
        assertEquals(5, out.split("Device MAC: ", -1).length - 1);
        assertTrue(out.contains("Device MAC: " + WHEELCHAIR));
    }

    @Test
    public void posPrintsThePosition() throws Exception {
        // posx and posy differ, so the check also shows that both are printed in the right order.
        scan(mStandIn, ANNA, "posx=5&posy=7&posmapid=1&posreason=3");
        assertTrue(commandLine(0, "pos", ANNA).contains("MAC: " + ANNA + ", posx: 5, posy: 7"));
    }

    @Test
    public void posOfADeviceWithoutAPositionFails() throws Exception {
        // ANNA exists but has no scan yet, so pos fails with exit code 1.
        assertTrue(commandLine(1, "pos", ANNA).contains("No position for device"));
    }

    @Test
    public void posOfADeviceThatDoesNotExistFails() throws Exception {
        assertTrue(commandLine(1, "pos", "00:11:22:33:44:55").contains("error: no such device"));
    }

    @Test
    public void propertiesPrintsAllOfTheDevicesProperties() throws Exception {
        scan(mStandIn, ANNA, "posx=5&posy=7&posmapid=1&posreason=3&battery=80");
        String out = commandLine(0, "properties", ANNA);
        assertTrue(out, out.contains("[MAC=" + ANNA + " name=Nurse Anna "));
        // Battery 80 comes from the scan, while zone 11 and the map and zone names come from the
        // server's model.
        assertTrue(out, out.contains(" x=5 y=7 modelid=1 mapid=1 zoneid=11 mapname=Ground floor zonename=Lobby quality=100 type=Employee battery=80 "));
    }

    @Test
    public void buzzert201SendsBuzzerDuration() throws Exception {
        commandLine(0, "buzzert201", ANNA);
        assertEquals(Arrays.asList(ANNA + " <- buzzer duration 2"), mStandIn.display());
    }

    @Test
    public void buzzerSendsMelodyThenPlay() throws Exception {
        commandLine(0, "buzzer", ANNA);
        // The buzzer command sends two commands to the tag, in this order.
        assertEquals(Arrays.asList(ANNA + " <- mmm 0", ANNA + " <- mmt 1"), mStandIn.display());
    }

    @Test
    public void streamPrintsTheDevicesLocationsUntilTheStreamCloses() throws Exception {
        // Started without waiting for its end, because stream keeps running until the server
        // closes the stream.
        Child child = commandLine("stream", ANNA);
        waitForStreams(mStandIn, 1);
        // BEN's report is fed first and must not be printed, because the child streams ANNA only.
        scan(mStandIn, BEN, "posx=5&posy=5&posmapid=1&posreason=3");
        scan(mStandIn, ANNA, "posx=25&posy=5&posmapid=1&posreason=3");
        child.waitForOutput("[MAC=" + ANNA);
        stopStandIn();
        assertEquals(0, child.exitCode());
        assertFalse(child.mOut.toString().contains(BEN));
        assertTrue(child.mOut.toString().contains("Connection closed by server: null"));
    }

    @Test
    public void mapSavesThePngUnderAFreeName() throws Exception {
        File dir = Files.createTempDirectory("map").toFile();
        String port = Integer.toString(mStandIn.getPort());
        // The first run saves map2.png; the second finds that name taken and writes map2_1.png.
        assertEquals(0, new Child(dir, "CommandLineApplication", "-p", port, "map", "2").exitCode());
        Child second = new Child(dir, "CommandLineApplication", "-p", port, "map", "2");
        assertEquals(0, second.exitCode());
        assertTrue(second.mOut.toString().contains("Map saved to map2_1.png"));
        assertTrue(new File(dir, "map2.png").exists());
        BufferedImage image = ImageIO.read(new File(dir, "map2_1.png"));
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    public void eventPrintsTheRulesEvents() throws Exception {
        String rule = connection(mStandIn).call("/epe/eve/rulecreate?name=b&label=l&scanreason=1")
                .getFirst().get("ruleid");
        Child child = commandLine("event", rule);
        waitForStreams(mStandIn, 1);
        scan(mStandIn, ANNA, "posx=5&posy=5&posmapid=1&posreason=1");
        child.waitForOutput("Rule " + rule + ": event=SCAN");
        stopStandIn();
        assertEquals(0, child.exitCode());
    }

    @Test
    public void sensorPrintsTemperatures() throws Exception {
        Child child = commandLine("sensor");
        waitForStreams(mStandIn, 1);
        scan(mStandIn, BEN, "posx=5&posy=5&posmapid=1&posreason=3&temperature=21.5");
        child.waitForOutput("temp=21.5 reason=Periodic");
        child.waitForOutput("[MAC=" + BEN + " name=Nurse Ben type=Employee]");
        stopStandIn();
        assertEquals(0, child.exitCode());
    }

    @Test
    public void noArgumentsPrintsUsageAndFails() throws Exception {
        Child child = new Child(new File("."), "CommandLineApplication");
        assertEquals(1, child.exitCode());
        assertTrue(child.mOut.toString().startsWith("Usage: java CommandLineApplication"));
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        Child child = new Child(new File("."), "CommandLineApplication", "--help");
        assertEquals(0, child.exitCode());
        assertTrue(child.mOut.toString().contains("  stream MAC/ALL  "));
    }

    @Test
    public void optionWithoutItsValueFails() throws Exception {
        Child child = new Child(new File("."), "CommandLineApplication", "-h");
        assertEquals(1, child.exitCode());
        assertTrue(child.mOut.toString().contains("-h needs an argument"));
    }

    @Test
    public void unknownCommandFails() throws Exception {
        assertTrue(commandLine(1, "frobnicate").contains("Unknown command 'frobnicate'"));
    }

    // The other programs --

    @Test
    public void databaseWriterKeepsOneRowPerMac() throws Exception {
        File dir = Files.createTempDirectory("db").toFile();
        // The program reads its SQL file and its properties from its working directory, so both
        // are copied into a new directory.
        Files.copy(new File("DatabaseWriterApplication.sql").toPath(), new File(dir, "DatabaseWriterApplication.sql").toPath());
        String properties = new String(Files.readAllBytes(new File("DatabaseWriterApplication.properties").toPath()),
                StandardCharsets.ISO_8859_1);
        // The sample properties name port 8550, which is rewritten to the server's actual port.
        properties = properties.replace("engineport=8550", "engineport=" + mStandIn.getPort());
        Files.write(new File(dir, "DatabaseWriterApplication.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
        Child child = new Child(dir, "DatabaseWriterApplication");
        waitForStreams(mStandIn, 1);
        scan(mStandIn, ANNA, "posx=5&posy=5&posmapid=1&posreason=3");
        scan(mStandIn, BEN, "posx=5&posy=5&posmapid=2&posreason=3");
        // ANNA's second report moves her to x=25 in zone 12 with reason 1, and it must replace her
        // first row.
        scan(mStandIn, ANNA, "posx=25&posy=5&posmapid=1&posreason=1");
        // the end of the stream ends the program, after it has written every report
        stopStandIn();
        // The program ends with exit code 1 once its stream is closed.
        assertEquals(1, child.exitCode());
        Connection db = DriverManager.getConnection("jdbc:h2:" + new File(dir, "positions").getAbsolutePath(), "sa", "");
        try {
            // Ordered by MAC descending: BEN's MAC ends in 02 and comes before ANNA's, which ends
            // in 01.
            ResultSet rs = db.createStatement().executeQuery(
                    "SELECT MAC, POSX, ZONEID, EVENTTYPE, MAPID FROM DEVICE_POSITION ORDER BY MAC DESC");
            assertTrue(rs.next());
            assertEquals(BEN + " 5 21 3 2", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
            assertTrue(rs.next());
            assertEquals(ANNA + " 25 12 1 1", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
            assertFalse(rs.next());
        }
        finally {
            db.close();
        }
    }

    @Test
    public void eventApplicationObservesItsRulesAndDeletesThemOnQuit() throws Exception {
        Child child = new Child(new File("."), "EventApplication", "-p", Integer.toString(mStandIn.getPort()));
        // The answers are typed before the program asks for them; it reads them line by line as
        // its prompts come.
        child.type("r\nbuttons\npressed\nbutton\ne\n");
        child.waitForOutput("Press enter");
        waitForStreams(mStandIn, 1);
        scan(mStandIn, ANNA, "posx=5&posy=5&posmapid=1&posreason=1");
        child.waitForOutput("event=SCAN timestamp=");
        // Enter ends the event stream; h then prints the history, and q quits, after which
        // rulelist must be empty.
        child.type("\n");
        child.waitForOutput("Event stream closed");
        child.type("h\n");
        child.waitForOutput("event=SCAN [MAC=" + ANNA);
        child.type("q\n");
        assertEquals(0, child.exitCode());
        assertTrue(connection(mStandIn).call("/epe/eve/rulelist").isEmpty());
    }

    @Test
    public void findApplicationAnswersAMenuSelectionWithTheTwoNearestTags() throws Exception {
        // FindApplication takes no port argument, so this server listens on port 8550 and not on
        // the port of mStandIn.
        EngineStandIn standIn = new EngineStandIn(8550, new File("stubs/site.xml"), false, false, null);
        try {
            Child child = new Child(new File("."), "FindApplication");
            // The program has three streams open once it is ready.
            waitForStreams(standIn, 3);
            assertTrue(standIn.display().contains(
                    BEN + " <- mdm Find Nurse Anna:Find Nurse Ben:Find Doctor Cleo:Find Wheelchair:Find Infusion pump"));
            EConnection conn = connection(standIn);
            String group = conn.call("/epe/cfg/taggroupcreate?name=Doctors&description=d").getFirst().get("taggroupid");
            conn.call("/epe/cfg/tagaddtogroups?taggroupid=" + group + "&mac=" + BEN);
            conn.call("/epe/cfg/tagaddtogroups?taggroupid=" + group + "&mac=" + CLEO);
            // Putting BEN and CLEO in the group Doctors makes the program send ANNA a new menu
            // with Find Doctors first.
            StandInSupport.waitFor("the new menu", () -> standIn.display().contains(
                    ANNA + " <- mdm Find Doctors:Find Nurse Anna:Find Nurse Ben:Find Doctor Cleo:Find Wheelchair:Find Infusion pump"));
            // the reports and the selection come on two streams: repeat until the answer names both
            String answer = ANNA + " <- mdi Doct:Cafeteri/Ground Ward/First ";
            // Up to 50 rounds of 200 ms each, about 10 seconds, with all three scans fed again
            // each round until the answer appears.
            for (int i = 0; i < 50 && !standIn.display().contains(answer); i++) {
                scan(standIn, CLEO, "posx=5&posy=5&posmapid=2&posreason=3");
                scan(standIn, BEN, "posx=25&posy=5&posmapid=1&posreason=3");
                // ANNA's report carries a menu selection, menuitem=1.
                scan(standIn, ANNA, "posx=6&posy=6&posmapid=1&posreason=13&menuitem=1");
                Thread.sleep(200);
            }
            // The failure message shows both the child's output and everything that was sent to
            // tags.
            assertTrue(child.mOut + "\n" + standIn.display(), standIn.display().contains(answer));
        }
        finally {
            // This server is not mStandIn, so it is stopped here and not by tearDown.
            standIn.stop();
        }
    }

    @Test
    public void tagGroupApplicationTracksAGroupAndDeletesItsGroupsOnQuit() throws Exception {
        Child child = new Child(new File("."), "TagGroupApplication", "-p", Integer.toString(mStandIn.getPort()));
        // Answers for several prompts are typed in one go, and the program reads them as it asks.
        child.type("g\nNurses\na\n" + ANNA + "\nnurses\nt\nNurses\n");
        child.waitForOutput("Press enter");
        waitForStreams(mStandIn, 1);
        scan(mStandIn, CLEO, "posx=5&posy=5&posmapid=1&posreason=3");
        scan(mStandIn, ANNA, "posx=25&posy=5&posmapid=1&posreason=3");
        child.waitForOutput("[MAC=" + ANNA);
        child.type("\n");
        child.waitForOutput("Tag stream closed");
        child.type("r\n" + ANNA + "\nNurses\n");
        child.waitForOutput("Removal completed.");
        child.type("q\n");
        assertEquals(0, child.exitCode());
        String out = child.mOut.toString();
        assertTrue(out.contains("Removing a tag from group."));
        // CLEO is not in the tracked group, so her report never appears.
        assertFalse(out.contains("[MAC=" + CLEO));
        assertTrue(connection(mStandIn).call("/epe/cfg/taggrouplist").isEmpty());
    }

    @Test
    public void tagGroupApplicationEndsAtTheEndOfInputInEachPrompt() throws Exception {
        // the group to track, the MAC of a tag, the group of a tag
        String[] inputs = { "t\n", "a\n", "g\nNurses\na\n" + ANNA + "\n" };
        // Each input stops at a different prompt; closing standard input then has to end the
        // program with exit code 0 and without completing an addition.
        for (String input : inputs) {
            Child child = new Child(new File("."), "TagGroupApplication", "-p", Integer.toString(mStandIn.getPort()));
            child.type(input);
            child.mProcess.getOutputStream().close();
            assertEquals(0, child.exitCode());
            assertFalse(child.mOut.toString().contains("Addition completed."));
        }
        // No tag group is left on the server after any of the runs.
        assertTrue(connection(mStandIn).call("/epe/cfg/taggrouplist").isEmpty());
    }

    @Test
    public void tagMenuApplicationGoesOnAfterAnUnknownMenuAndDeletesItsMenusOnQuit() throws Exception {
        Child child = new Child(new File("."), "TagMenuApplication", "-p", Integer.toString(mStandIn.getPort()));
        // The whole session is typed at once; 999 is an id the engine has no menu for, and the
        // listing after it must still appear.
        child.type("c\nFood\nPizza\nSoup\n\ns\n100\n" + ANNA + "\nt\n100\ne\n999\nl\nr\n" + ANNA + "\nq\n");
        assertEquals(0, child.exitCode());
        String out = child.mOut.toString();
        // The server gives the first created menu the id 100.
        assertTrue(out, out.contains("Created menu with id 100."));
        assertTrue(out, out.contains("menu, 0 for tags without a menu: " + ANNA + "\n"));
        int unknown = out.indexOf("Property unknown");
        assertTrue(out, unknown > 0);
        assertTrue(out, out.indexOf("100: Food\n -Pizza\n -Soup\n", unknown) > 0);
        assertEquals(Arrays.asList(ANNA + " <- menu 100", ANNA + " <- menu 0"), mStandIn.display());
        // Quitting deletes the menus the program created.
        assertTrue(connection(mStandIn).call("/epe/msg/tagmenulist").isEmpty());
    }
}
