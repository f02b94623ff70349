/*
 * Exercises PositioningEngine, TagMenu and EConnection against a new EngineStandIn for each test,
 * so no state carries over between tests. mEngine is the engine under test, and mConn is an admin
 * connection used to create the rules, tag groups and menus that the engine then reads. Scans and
 * relayed events are pushed into the server through StandInSupport.feed, and the listeners are
 * Recorder instances whose queued lines are compared with expected text. Every engine made through
 * engine() is kept in mOthers, so tearDown stops tracking on all of them before it stops the
 * server.
 */
package com.sellenia.engine.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.IEngineEventListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.EngineStandIn;
import standin.StandInSupport;

/**
 * The SDK's jobs through PositioningEngine and TagMenu, against the engine stand-in.
 */
public class PositioningEngineTest {
    /**
     * Package-visible so NegotiateTest can reuse them; ANNA, BEN and CLEO are three of the five
     * devices the server lists.
     */
    static final String ANNA = "00:18:8E:20:00:01";
    static final String BEN = "00:18:8E:20:00:02";
    static final String CLEO = "00:18:8E:10:00:03";

    private EngineStandIn mStandIn;
    private PositioningEngine mEngine;
    private EConnection mConn;
    /**
     * Engines beyond mEngine, collected so that tearDown can stop their tracking.
     */
    private final List<PositioningEngine> mOthers = new ArrayList<PositioningEngine>();

    @Before
    public void setUp() throws Exception {
        mStandIn = StandInSupport.start(false);
        mEngine = new PositioningEngine("localhost", mStandIn.getPort(), "admin", "admin");
        mConn = new EConnection("localhost", mStandIn.getPort());
        mConn.setUserCredentials("admin", "admin");
    }

    @After
    public void tearDown() {
        // Tracking is stopped on every engine while the server is still up; a test that already
        // stopped tracking gets a second stop here.
        mEngine.stopTracking();
        for (int i = 0; i < mOthers.size(); i++) {
            mOthers.get(i).stopTracking();
        }
        mStandIn.stop();
    }

    /**
     * Makes another engine on the same server for tests that need several, and registers it for
     * tearDown.
     */
    private PositioningEngine engine() {
        PositioningEngine engine = new PositioningEngine("localhost", mStandIn.getPort(), "admin", "admin");
        mOthers.add(engine);
        return engine;
    }

    private void scan(String query) throws IOException {
        StandInSupport.feed(mStandIn, "scan?" + query);
    }

    /**
     * Takes a raw List because the SDK's find methods return one; each element is cast to
     * DeviceLocation, so a list of anything else fails with ClassCastException.
     */
    private static List<String> macs(List devices) {
        List<String> macs = new ArrayList<String>();
        for (Iterator it = devices.iterator(); it.hasNext();) {
            macs.add(((DeviceLocation)it.next()).getMAC());
        }
        return macs;
    }

    /**
     * Rule creation answers with ruleid and tag group creation with taggroupid; the first answer
     * message decides which key is read, so one helper serves both.
     */
    private String create(String request) throws EException {
        EMsg answer = mConn.call(request).getFirst();
        return answer.get(answer.containsKey("ruleid") ? "ruleid" : "taggroupid");
    }

    /**
     * Binds an ephemeral port and closes the socket at once, which gives a port with no listener,
     * so connecting to it is expected to fail.
     */
    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void findDevicesByEachFilter() throws Exception {
        // Five devices come back unfiltered; a MAC filter then narrows that to ANNA alone.
        assertEquals(5, mEngine.findDevices().size());
        assertEquals(Arrays.asList(ANNA), macs(mEngine.findDevices(new String[] { ANNA })));
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3");
        scan("mac=" + CLEO + "&posx=5&posy=5&posmapid=2&posreason=3");
        // ANNA sits on map 1 and CLEO on map 2, so the map filter keeps only CLEO and zone 11 of
        // map 1 keeps only ANNA.
        assertEquals(Arrays.asList(CLEO), macs(mEngine.findDevicesByMapIds(new int[] { 2 })));
        assertEquals(Arrays.asList(ANNA), macs(mEngine.findDevicesByZoneIds(new int[] { 11 })));
        assertEquals(Arrays.asList(BEN), macs(mEngine.findDevices("mac=" + BEN)));
        TagMenu menu = TagMenu.create("Food", "menu", mConn);
        menu.setMenuToTag(BEN, mConn);
        assertEquals(Arrays.asList(BEN), macs(mEngine.findDevices(menu)));
        // The menu of id 0 matches the four devices other than BEN, the one device that was given
        // a menu.
        List<String> noMenu = macs(mEngine.findDevices(TagMenu.get(0, mConn)));
        assertEquals(4, noMenu.size());
        assertFalse(noMenu.contains(BEN));
    }

    @Test
    public void activeModelHoldsTheSiteMapsAndZones() throws Exception {
        Model model = mEngine.getActiveModel();
        assertEquals(1, model.getModelId());
        assertEquals(2, model.getMaps().size());
        ModelMap map = model.getMapById(1);
        assertEquals("Ground floor", map.getName());
        assertEquals(10.0, map.getScale(), 0.0);
        assertEquals(2, map.getZones().size());
        // Zone 11, Lobby, is a polygon with four corners, and its third corner (index 2) lies at
        // (20, 15).
        ModelZone lobby = map.getZoneById(11);
        assertEquals("Lobby", lobby.getName());
        assertEquals(4, lobby.getPolygon().length);
        assertEquals(20.0, lobby.getPolygon()[2].x, 0.0);
        assertEquals(15.0, lobby.getPolygon()[2].y, 0.0);
        assertEquals("Main building", mEngine.getModelById(1).getName());
        // An unknown model id gives null rather than an exception.
        assertNull(mEngine.getModelById(99));
    }

    @Test
    public void mapImagesHaveTheSizeOfTheMap() throws Exception {
        ModelMap map = mEngine.getActiveModel().getMapById(2);
        // The PNG bytes from the engine and the image rendered by the SDK must both be 400 by 300
        // pixels for map 2.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(map.getPngMapImage()));
        assertEquals(400, png.getWidth());
        assertEquals(300, png.getHeight());
        BufferedImage rendered = map.renderMapImage();
        assertEquals(400, rendered.getWidth());
        assertEquals(300, rendered.getHeight());
        // the blank map is transparent, so it comes out white
        assertEquals(0xFFFFFF, rendered.getRGB(10, 10) & 0xFFFFFF);
    }

    @Test
    public void sendCommandReachesTheTag() throws Exception {
        mEngine.sendCommand(ANNA, "buzzer duration 2");
        // display() lists what the server has sent to tags, one line per command, in the form MAC,
        // arrow, command text.
        assertEquals(Arrays.asList(ANNA + " <- buzzer duration 2"), mStandIn.display());
    }

    @Test
    public void unparsableMacIsRefusedBeforeAnyRequest() throws Exception {
        // The engine points at a closed port, so any request it sent would fail with an
        // IOException; getting the MAC message instead shows the check runs before any request.
        PositioningEngine nowhere = new PositioningEngine("localhost", closedPort(), "admin", "admin");
        // One address with five groups, one with a three-digit last group, and one with a group
        // that is not hexadecimal.
        String[] bad = { "00:18:8E:20:00", "00:18:8E:20:00:100", "00:18:8E:20:00:XY" };
        for (int i = 0; i < bad.length; i++) {
            try {
                nowhere.sendCommand(bad[i], "mmm 0");
                fail(bad[i]);
            }
            catch (EngineException e) {
                assertEquals("invalid MAC address: " + bad[i], e.getMessage());
            }
        }
    }

    @Test
    public void reportReachesListenersOfItsMacGroupAndZoneOnly() throws Exception {
        // ANNA joins a new tag group, which gives the group listener below a member to match.
        String group = create("/epe/cfg/taggroupcreate?name=Nurses&description=d");
        mConn.call("/epe/cfg/tagaddtogroups?mac=" + ANNA + "&taggroupid=" + group);
        Recorder all = new Recorder();
        Recorder byMac = new Recorder();
        Recorder byOtherMac = new Recorder();
        Recorder byGroup = new Recorder();
        Recorder byZone = new Recorder();
        // Recorder implements several listener interfaces, so the cast picks the
        // addLocationListener overload that takes an IDeviceLocationListener and no filter.
        mEngine.addLocationListener((IDeviceLocationListener)all);
        mEngine.addLocationListener(byMac, new String[] { ANNA });
        mEngine.addLocationListener(byOtherMac, new String[] { BEN });
        mEngine.addLocationListener(byGroup, new Long[] { Long.valueOf(group) });
        mEngine.addZoneListener(byZone, new int[] { 11 });
        mEngine.startTracking();
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3");
        // BEN at x=30 on map 1 lies in zone 12, outside zone 11, so only the unfiltered listener
        // and the BEN listener get this report.
        scan("mac=" + BEN + "&posx=30&posy=5&posmapid=1&posreason=3");
        String anna = "loc " + ANNA + " reason=3 x=5 zone=11";
        assertEquals(anna, all.next());
        assertEquals(anna, byMac.next());
        assertEquals(anna, byGroup.next());
        assertEquals(anna, byZone.next());
        assertEquals("loc " + BEN + " reason=3 x=30 zone=12", byOtherMac.next());
        // The unfiltered listener gets both reports in the order they were fed: ANNA's first, then
        // BEN's.
        assertEquals("loc " + BEN + " reason=3 x=30 zone=12", all.next());
        mEngine.stopTracking();
        // Stopping tracking calls connectionClosed with null on each listener, and after that
        // byMac has nothing left in its queue.
        assertEquals("closed null", byMac.next());
        assertTrue(byMac.mCalls.isEmpty());
        assertEquals("closed null", byGroup.next());
        assertEquals("closed null", byZone.next());
    }

    @Test
    public void buttonListenerGetsButtonReportsOnly() throws Exception {
        Recorder button = new Recorder();
        // This button listener is limited to ANNA and gets only those of her reports whose reason
        // marks a button press.
        mEngine.addButtonListener(button, new String[] { ANNA });
        mEngine.startTracking();
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3");
        scan("mac=" + ANNA + "&posx=6&posy=5&posmapid=1&posreason=1");
        // The reason=3 report is skipped, and the posreason=1 report arrives with the button event
        // type.
        assertEquals("loc " + ANNA + " reason=" + DeviceLocation.EVENT_TYPE_BUTTON + " x=6 zone=11", button.next());
    }

    @Test
    public void filteredReportPassesOnlyWhenAllowedOrFromAButton() throws Exception {
        Recorder strict = new Recorder();
        mEngine.addLocationListener(strict, new String[] { ANNA });
        mEngine.startTracking();
        // Both reports carry a failed filter result; the reason=3 report is dropped while the
        // reason=6 report is still delivered.
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3&posfilter=FAIL");
        scan("mac=" + ANNA + "&posx=6&posy=5&posmapid=1&posreason=6&posfilter=FAIL");
        assertEquals("loc " + ANNA + " reason=6 x=6 zone=11", strict.next());
        // Stopping tracking and removing all listeners keeps strict from seeing the next report.
        mEngine.stopTracking();
        mEngine.removeAllListeners();

        Recorder allowed = new Recorder();
        mEngine.addLocationListener(allowed, new String[] { ANNA });
        // With filtered locations allowed, the same kind of failed reason=3 report now reaches the
        // listener.
        mEngine.allowFilteredLocations(true);
        mEngine.startTracking();
        scan("mac=" + ANNA + "&posx=7&posy=5&posmapid=1&posreason=3&posfilter=FAIL");
        assertEquals("loc " + ANNA + " reason=3 x=7 zone=11", allowed.next());
    }

    @Test
    public void stopTrackingHasClosedTheStreamsAndTrackingStartsAgain() throws Exception {
        Recorder listener = new Recorder();
        mEngine.addLocationListener(listener);
        mEngine.startTracking();
        mEngine.stopTracking();
        // poll does not wait, so the closed callback must already be in the queue when
        // stopTracking returns.
        assertEquals("closed null", listener.mCalls.poll());
        // Tracking starts again on the same engine with the same listener after a stop.
        mEngine.startTracking();
        scan("mac=" + BEN + "&posx=5&posy=5&posmapid=2&posreason=3");
        assertEquals("loc " + BEN + " reason=3 x=5 zone=21", listener.next());
    }

    @Test
    public void endOfTheStreamReachesTheListener() throws Exception {
        Recorder listener = new Recorder();
        mEngine.addSensorMeasurementListener(listener);
        mEngine.startTracking();
        // The server going away ends the stream, and that reaches the listener as
        // connectionClosed(null).
        mStandIn.stop();
        assertEquals("closed null", listener.next());
    }

    @Test
    public void startTrackingFailsWhenTheEngineIsNotRunning() throws Exception {
        PositioningEngine nowhere = new PositioningEngine("localhost", closedPort(), "admin", "admin");
        nowhere.addLocationListener(new Recorder(), new String[] { ANNA });
        try {
            nowhere.startTracking();
            fail();
        }
        catch (EngineException e) {
            // The connection failure comes back as an EngineException whose cause is the
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    /**
     * One engine a listener: the listeners of one engine share its event hub, so each of them
     * gets the events of all its event streams.
     */
    @Test
    public void eventsReachListenersOfTheirRuleLabelAndClass() throws Exception {
        // Rule b fires on scan reasons 1, 6 and 8 under label lab; rule z fires on entering any
        // zone under label other.
        String buttonRule = create("/epe/eve/rulecreate?name=b&description=d&label=lab&scanreason=1,6,8");
        create("/epe/eve/rulecreate?name=z&description=d&label=other&enterzoneid=any");
        Recorder byRule = new Recorder();
        Recorder byLabel = new Recorder();
        Recorder system = new Recorder();
        Recorder older = new Recorder();
        // byRule listens to rule b's id only, and labelEngine filters by label other. systemEngine
        // passes an empty rule array with the last flag true and gets the tag group event.
        // olderEngine uses the IEventListener registration, which gets all three events.
        mEngine.addEventListener((IEngineEventListener)byRule, new long[] { Long.parseLong(buttonRule) }, null, false);
        PositioningEngine labelEngine = engine();
        labelEngine.addEventListener((IEngineEventListener)byLabel, null, "other", false);
        PositioningEngine systemEngine = engine();
        systemEngine.addEventListener((IEngineEventListener)system, new long[] {}, null, true);
        PositioningEngine olderEngine = engine();
        olderEngine.addEventListener((IEventListener)older);
        mEngine.startTracking();
        labelEngine.startTracking();
        systemEngine.startTracking();
        olderEngine.startTracking();
        // One reason=1 scan of ANNA in zone 11 fires both rules, giving SCAN and ZONEENTERED;
        // creating a tag group then gives TAGGROUPCHANGED.
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=1");
        create("/epe/cfg/taggroupcreate?name=g&description=d");
        assertEquals("scan " + ANNA + " reason=1 zone=11", byRule.next());
        assertEquals("zoneentered " + ANNA + " zone=11", byLabel.next());
        assertEquals("taggroupchanged create", system.next());
        // The IEventListener callback sees each event as its type name, in the order the events
        // happened.
        assertEquals("old SCAN", older.next());
        assertEquals("old ZONEENTERED", older.next());
        assertEquals("old TAGGROUPCHANGED", older.next());
        // olderEngine is left tracking here; tearDown stops it through mOthers.
        mEngine.stopTracking();
        labelEngine.stopTracking();
        systemEngine.stopTracking();
        assertEquals("closed null", byRule.next());
        assertEquals("closed null", byLabel.next());
        assertEquals("closed null", system.next());
    }

    @Test
    public void relayedEventReachesItsOwnCallback() throws Exception {
        Recorder listener = new Recorder();
        mEngine.addEventListener((IEngineEventListener)listener);
        mEngine.startTracking();
        // An event fed straight to the server with rule id 0 still arrives through
        // newBatteryLowEvent, carrying its battery level.
        StandInSupport.feed(mStandIn, "event?type=BATTERYLOW&ruleid=0&mac=" + ANNA + "&batterylevel=9");
        assertEquals("batterylow " + ANNA + " level=9", listener.next());
    }

    @Test
    public void sensorListenerGetsTemperatureWithItsDevice() throws Exception {
        Recorder listener = new Recorder();
        mEngine.addSensorMeasurementListener(listener);
        mEngine.startTracking();
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3");
        // The first scan has no temperature and makes no callback; only the second, with
        // temperature=21.5, is recorded, together with the device's name.
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=3&temperature=21.5");
        assertEquals("temp 21.5 " + ANNA + " Nurse Anna", listener.next());
    }

    @Test
    public void eventHistoryAppliesItsFilters() throws Exception {
        long rule = Long.parseLong(create("/epe/eve/rulecreate?name=b&description=d&label=lab&scanreason=1"));
        scan("mac=" + ANNA + "&posx=5&posy=5&posmapid=1&posreason=1");
        scan("mac=" + BEN + "&posx=5&posy=5&posmapid=1&posreason=1");
        create("/epe/cfg/taggroupcreate?name=g&description=d");
        long[] rules = { rule };
        // Three events in all: the two reason=1 scans that fire the rule and the tag group
        // creation; with all ten filters null, nothing is filtered out.
        assertEquals(3, mEngine.getEventHistory(null, null, null, null, null, null, null, null, null, null).size());
        // The rule filter and the label filter lab each leave the two scan events.
        assertEquals(2, mEngine.getEventHistory(rules, null, null, null, null, null, null, null, null, null).size());
        assertEquals(2, mEngine.getEventHistory(null, null, "lab", null, null, null, null, null, null, null).size());
        List system = mEngine.getEventHistory(null, "system", null, null, null, null, null, null, null, null);
        assertEquals("TAGGROUPCHANGED", ((Event)system.get(0)).getEventType());
        List ben = mEngine.getEventHistory(null, null, null, null, new String[] { BEN }, null, null, null, null, null);
        assertEquals(BEN, ((Event)ben.get(0)).getDevice().getMAC());
        assertEquals(1, ben.size());
        // The tag id's digits are ANNA's MAC without colons, and the query by that id returns
        // ANNA's event.
        List byTagId = mEngine.getEventHistory(null, null, null, new long[] { 0x00188E200001L }, null, null, null, null, null, null);
        assertEquals(ANNA, ((Event)byTagId.get(0)).getDevice().getMAC());
        // A limit of 1 together with the rule filter keeps the later of the two scans, which is
        // BEN's, the one fed second.
        List latest = mEngine.getEventHistory(rules, null, null, null, null, null, null, null, null, Integer.valueOf(1));
        assertEquals(1, latest.size());
        assertEquals(BEN, ((Event)latest.get(0)).getDevice().getMAC());
        Date future = new Date(System.currentTimeMillis() + 60000);
        // A date a minute ahead, passed as the sixth filter, leaves no event in the history.
        assertTrue(mEngine.getEventHistory(null, null, null, null, null, future, null, null, null, null).isEmpty());
    }

    @Test
    public void tagMenuLifecycle() throws Exception {
        TagMenu menu = TagMenu.create("Food", "lunch", mConn);
        menu.addItem("Pizza");
        menu.addItem("Soup");
        // save sends the two added items to the engine, and list then shows one menu holding both.
        menu.save(mConn);
        TagMenu[] menus = TagMenu.list(mConn);
        assertEquals(1, menus.length);
        assertEquals(2, menus[0].itemCount());
        TagMenu read = TagMenu.get(menu.getId(), mConn);
        assertEquals("Food", read.getName());
        assertEquals("lunch", read.getDescription());
        assertEquals("Soup", read.getItem(1));
        read.setMenuToTag(ANNA, mConn);
        TagMenu.get(0, mConn).setMenuToTag(ANNA, mConn);
        // Sending menu 0 to ANNA is recorded as menu 0, in the same way as any other id.
        assertEquals(Arrays.asList(ANNA + " <- menu " + menu.getId(), ANNA + " <- menu 0"), mStandIn.display());
        menu.delete(mConn);
        try {
            TagMenu.get(menu.getId(), mConn);
            fail();
        }
        catch (EException e) {
            // Reading a deleted menu fails with error 600.
            assertEquals(600, e.getErrorInt());
        }
        // the menu of id 0 is not the engine's: saving or deleting it asks nothing of the engine
        TagMenu.get(0, mConn).save(mConn);
        TagMenu.get(0, mConn).delete(mConn);
    }
}
