/*
 * Feeds EventHub one EResponse of hand-made EMsg event messages and checks, through a listener
 * that logs each callback as a short string, which callbacks fire and in what order. The helper
 * event gives every message the same rule id, event time and MAC, and position adds the position
 * fields that location events read. The first test expects one typed callback per message, in
 * message order, plus one generic newEvent each. The second expects a deprecated listener to also
 * get messages of unknown type or with a missing field, while a typed listener gets only valid
 * ones, and both to hear connectionClosed.
 */
package com.sellenia.engine.sdk.impl;

import static org.junit.Assert.assertEquals;

import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.Event;
import com.sellenia.engine.sdk.IEventListener;
import com.sellenia.engine.sdk.event.BatteryEvent;
import com.sellenia.engine.sdk.event.CommandsSentEvent;
import com.sellenia.engine.sdk.event.DeviceInfoEvent;
import com.sellenia.engine.sdk.event.EngineEvent;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.MapEvent;
import com.sellenia.engine.sdk.event.ModelEvent;
import com.sellenia.engine.sdk.event.ScanEvent;
import com.sellenia.engine.sdk.event.SiteEvent;
import com.sellenia.engine.sdk.event.TagGroupEvent;
import com.sellenia.engine.sdk.event.TemperatureEvent;
import com.sellenia.engine.sdk.event.ZoneEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * EventHub hands each event type to its own callback, and every event to the older listeners.
 */
public class EventHubTest {

    /** Records the callbacks other than newEvent, by name. */
    static class Calls implements IEngineEventListener, IEventListener {
        /**
         * Each entry is the callback name plus the value it read from its arguments, so one list
         * comparison checks both routing and field parsing.
         */
        final List<String> mCalls = new ArrayList<String>();
        /**
         * Counts the newEvent(EngineEvent, ...) calls, which the first test expects once per
         * message on top of the typed callback.
         */
        int mGeneric;

        public void newEvent(EngineEvent eve, Device device, LocationEstimate loc) {
            mGeneric++;
        }
        public void newScanEvent(ScanEvent eve, Device device, LocationEstimate loc) {
            // Reads the zone from the LocationEstimate, not the event, so the expected 21 shows
            // that poszoneid reached the estimate.
            mCalls.add("scan " + device.getMAC() + " " + loc.getZoneId());
        }
        public void newMapEnteredEvent(MapEvent eve, Device device, LocationEstimate loc) {
            mCalls.add("mapentered " + eve.getMapId());
        }
        public void newMapExitedEvent(MapEvent eve, Device device, LocationEstimate loc) {
            // The test expects 1 here, the oldmapid field, while posmapid is 2, so an exit event
            // names the map that was left.
            mCalls.add("mapexited " + eve.getMapId());
        }
        public void newZoneEnteredEvent(ZoneEvent eve, Device device, LocationEstimate loc) {
            mCalls.add("zoneentered " + eve.getZoneId());
        }
        public void newZoneExitedEvent(ZoneEvent eve, Device device, LocationEstimate loc) {
            // The expected 12 comes from oldzoneid, not from the position's zone 21.
            mCalls.add("zoneexited " + eve.getZoneId());
        }
        public void newSiteEnteredEvent(SiteEvent eve, Device device) {
            mCalls.add("siteentered " + eve.getSiteId());
        }
        public void newSiteExitedEvent(SiteEvent eve, Device device) {
            mCalls.add("siteexited " + eve.getSiteId());
        }
        public void newBatteryLowEvent(BatteryEvent eve, Device device) {
            mCalls.add("batterylow " + eve.getBatteryLevel());
        }
        public void newBatteryHighEvent(BatteryEvent eve, Device device) {
            mCalls.add("batteryhigh " + eve.getBatteryLevel());
        }
        public void newDeviceDeletedEvent(EngineEvent eve, Device device) {
            mCalls.add("devicedeleted " + device.getMAC());
        }
        public void newCommandsSentEvent(CommandsSentEvent eve, Device device) {
            // The message carries "TRUE" and the expected text is "true", so getSuccess yields a
            // parsed boolean, not the raw field.
            mCalls.add("commandssent " + eve.getSuccess());
        }
        public void newDeviceInfoChangedEvent(DeviceInfoEvent eve, Device device) {
            mCalls.add("deviceinfochanged " + eve.getSwVersion());
        }
        public void newActiveModelChangedEvent(ModelEvent eve) {
            mCalls.add("activemodelchanged " + eve.getActiveModelId());
        }
        public void newTagGroupChangedEvent(TagGroupEvent eve) {
            mCalls.add("taggroupchanged " + eve.getTagGroupId());
        }
        public void newTemperatureEvent(TemperatureEvent eve, Device device) {
            mCalls.add("temperature " + eve.getTemperature());
        }
        public void newEvent(Event event) {
            // Logged with an "old" prefix so the second test can tell these calls from the typed
            // ones.
            mCalls.add("old " + event.getEventType());
        }
        public void connectionClosed(Exception ex) {
            mCalls.add("closed");
        }
    }

    /**
     * Every message gets rule id 7, event time 1000 and one MAC, and then the fields given as
     * name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static EMsg event(String type, String... fields) {
        EMsg msg = new EMsg(type);
        msg.add("ruleid", "7");
        msg.add("eventtime", "1000");
        msg.add("mac", "00:18:8E:20:00:01");
        for (int i = 0; i < fields.length; i += 2) {
            msg.add(fields[i], fields[i + 1]);
        }
        return msg;
    }

    /**
     * The expected strings check posmapid 2 and poszoneid 21.
     */
    private static final String[] POSITION = { "posx", "5", "posy", "6", "posmodelid", "1", "posmapid", "2",
        "poszoneid", "21", "posquality", "90", "postime", "900" };

    /**
     * Returns the fourteen position strings followed by the extra pairs; for example,
     * position("oldzoneid", "12") gives sixteen strings.
     */
    private static String[] position(String... more) {
        List<String> all = new ArrayList<String>(Arrays.asList(POSITION));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    @Test
    public void eachEventTypeReachesItsOwnCallback() {
        // One message for each of the fifteen typed callbacks, in an order that the expected list
        // repeats, so the assertion also checks that the hub keeps message order.
        EMsg[] events = {
            event("SCAN", position("posreason", "1")),
            event("ZONEENTERED", position()),
            event("ZONEEXITED", position("oldzoneid", "12")),
            event("MAPENTERED", position()),
            event("MAPEXITED", position("oldmapid", "1")),
            event("SITEENTERED", "pressiteid", "3", "presmodelid", "1"),
            event("SITEEXITED", "pressiteid", "4", "presmodelid", "1"),
            event("DEVICEDELETED"),
            event("COMMANDSSENT", "success", "TRUE"),
            event("BATTERYLOW", "batterylevel", "9"),
            event("BATTERYHIGH", "batterylevel", "95"),
            event("ACTIVEMODELCHANGED", "activemodelid", "2"),
            event("DEVICEINFOCHANGED", "swversion", "1.2"),
            event("TAGGROUPCHANGED", "taggroupid", "100"),
            event("TEMPERATURE", "temperature", "21.5"),
        };
        Calls listener = new Calls();
        EventHub hub = new EventHub();
        hub.addListener(listener);
        // The assertions run as soon as this returns, so the test expects delivery on the calling
        // thread.
        hub.handleEventResponse(new EResponse(events, null));
        assertEquals(Arrays.asList("scan 00:18:8E:20:00:01 21", "zoneentered 21", "zoneexited 12",
                "mapentered 2", "mapexited 1", "siteentered 3", "siteexited 4",
                "devicedeleted 00:18:8E:20:00:01", "commandssent true", "batterylow 9", "batteryhigh 95",
                "activemodelchanged 2", "deviceinfochanged 1.2", "taggroupchanged 100", "temperature 21.5"),
                listener.mCalls);
        // Every message also reaches the generic newEvent once, so the count equals the fifteen
        // messages.
        assertEquals(events.length, listener.mGeneric);
    }

    @Test
    public void olderListenersGetEveryEventAndInvalidOnesAreDropped() {
        // A SCAN with neither ruleid nor mac; the expected lists show that it reaches no listener
        // of either kind.
        EMsg noRule = new EMsg("SCAN");
        noRule.add("eventtime", "1000");
        // UNKNOWNTYPE matches no typed callback, and this BATTERYLOW lacks batterylevel.
        EMsg[] events = { event("MAPENTERED", position()), event("UNKNOWNTYPE"), noRule, event("BATTERYLOW") };
        Calls older = new Calls();
        Calls newer = new Calls();
        EventHub hub = new EventHub();
        hub.addDeprecatedListener(older);
        hub.addListener(newer);
        hub.handleEventResponse(new EResponse(events, null));
        // BATTERYLOW without its level reaches the older listener only
        assertEquals(Arrays.asList("old MAPENTERED", "old UNKNOWNTYPE", "old BATTERYLOW"), older.mCalls);
        // Only the well-formed MAPENTERED gets a typed callback.
        assertEquals(Arrays.asList("mapentered 2"), newer.mCalls);
        hub.connectionClosed(null);
        // Indexes 3 and 1 come right after the earlier entries, so both listener kinds hear the
        // close after their events.
        assertEquals("closed", older.mCalls.get(3));
        assertEquals("closed", newer.mCalls.get(1));
    }
}
