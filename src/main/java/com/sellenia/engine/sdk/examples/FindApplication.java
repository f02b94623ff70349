package com.sellenia.engine.sdk.examples;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.EngineException;
import com.sellenia.engine.sdk.IDeviceLocationListener;
import com.sellenia.engine.sdk.PositioningEngine;
import com.sellenia.engine.sdk.event.AbstractEngineEventListener;
import com.sellenia.engine.sdk.event.DeviceInfoEvent;
import com.sellenia.engine.sdk.event.EngineEvent;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.ScanEvent;
import com.sellenia.engine.sdk.event.TagGroupEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** 
 * This example demonstrates how the positioning engine can be used to provide 
 * location-aware menu-driven applications for moving users.  The engine
 * reports menu button selections made on tags with a display, and the
 * application running against the engine responds with a custom message
 * to the device.
 * 
 * In this example, tags with menu capability are sent a "Find" menu 
 * containing the names of the tag groups (or, if there are not enough groups,
 * of individual devices).  When a menu item is selected, the locations of the
 * two tags of the selected object nearest to the selecting tag are sent back
 * to it as a text message.
 * 
 * The menus are rebuilt whenever tag groups or device information change.
 * 
 * <blockquote>
 * <pre>
 * Usage: java -cp eng.jar:commons-*.jar com.sellenia.engine.sdk.examples.
 * FindApplication &lt;engine_host&gt;
 * </pre>
 * </blockquote>
 */
public class FindApplication {

    /* The engine host */
    private static String host;
    
    /* Connection to the engine */
    private static PositioningEngine eng;

    // Route commons-logging to SimpleLog and quiet httpclient logging
    static {
        // These properties are set during class initialization, before main runs, so they are in
        // place when any logger is created afterwards.
        System.setProperty("org.apache.commons.logging.Log", 
            "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
            "true");
        System.setProperty(
            "org.apache.commons.logging.simplelog.log."
            + "org.apache.commons.httpclient", "warn");
    }
    
    /**
     * Name of the MenuButton-rule used by this example.
     */
    private static final String RULE_NAME = "FindApplication "
        + "MenuButton-rule";

    /** Label given to the MenuButton-rule */
    private static final String RULE_LABEL = "FindApp";
        
    /**
     * Guards trackedObjects and tagLocations, which are accessed from
     * several threads.
     */
    static Object lock = new Object(); 

    /**
     * Virtual targets being tracked; 0-based index
     */
    static ArrayList trackedObjects;
    
    /** Current device locations: MAC (key=String) -> DeviceLocation */
    static HashMap tagLocations = new HashMap();

    /**
     * Create a connection to the engine.  This may be used for retrieving
     * engine information and configuring rules.  This connection does not
     * continuously deliver location update events.
     */
    private static EConnection getConnection() {
        // Each call opens a new connection. This connection is used for requests only, not for
        // location events.
        EConnection conn = new EConnection(host, 8550);
        conn.setUserCredentials("admin", "admin");
        
        return conn;
    }
    
    /** String cut helpers */
    private static String substringStart(String s, int numChars) {
        // Keeps the first numChars characters. A string that is already short enough is returned
        // unchanged.
        if (s.length() > numChars)
            return s.substring(0, numChars);
        else
            return s;
    }
    
    /**
     * Keeps the last numChars characters. A string that is already short enough is returned
     * unchanged.
     */
    private static String substringEnd(String s, int numChars) {
        int length = s.length();
        if (length > numChars) {
            int startIdx = length - numChars;
            return s.substring(startIdx);
        } else {
            return s;
        }
    }
    
    /**
     * Determine the squared distance of a tracked device to the finder's
     * location estimate.
     * @param device Location of a tracked device.  It does not necessarily
     * have map or location data available.
     * @param trackedObjectLocation Location estimate of the finder tag.
     * @return Squared distance; Double.MAX_VALUE if information not sufficient
     */
    private static final double getDistance(DeviceLocation device, 
            LocationEstimate trackedObjectLocation) {

        // If either location is not present, then there is no
        // meaningful distance
        if (trackedObjectLocation == null)
        	return Double.MAX_VALUE;

        if (device == null)
            return Double.MAX_VALUE;

        Integer deviceMapId = device.getMapId();
        if (deviceMapId == null)
            return Double.MAX_VALUE;
        
        int finderMapId = trackedObjectLocation.getMapId();
        if (deviceMapId.intValue() != finderMapId)
            return Double.MAX_VALUE;
        
        Integer deviceX = device.getX();
        Integer deviceY = device.getY();
        if (deviceX == null || deviceY == null)
            return Double.MAX_VALUE;
        
        double diffX = trackedObjectLocation.getX() - deviceX.intValue();
        double diffY = trackedObjectLocation.getY() - deviceY.intValue();
        
        return (diffX * diffX + diffY * diffY);
    }
 
    /** Append location of a device to StringBuffer */
    private static void appendLocation(StringBuffer sb,
            DeviceLocation location) {
        
        String zoneName = location.getZoneName();
        // An empty or missing zone or map name is shown as "?", so a device with neither is shown
        // as "?/?".
        if (zoneName == null || zoneName.equals("")) {
            sb.append("?");
        } else {
            sb.append(substringStart(zoneName, 8));
        }

        String mapName = location.getMapName();
        if (mapName == null || mapName.equals("")) {
            sb.append("/?");
        } else {
            sb.append("/");
            sb.append(substringStart(mapName, 6));
        }
    }
    
    /**
     * Generate a text message that explains where the selected object is.
     * @param menuItemSelection the index of the menu selection.  The indices
     * start at 1.
     * @param pushButtonLocationOfSelectedTag the push button location of the
     * tag executing the menu selection.
     * @return the string to send to the menu device, or null if the
     * selection is out of range.
     */
    static String getSelectionMessage(int menuItemSelection,
            LocationEstimate pushButtonLocationOfSelectedTag) {
        int objectIndex = menuItemSelection - 1;
        HashMap trackedObjectLocationByMac = new HashMap();
        TrackedObject trackedObject;
        // Only the lookups happen under the lock. The matching locations are copied out so that
        // the distance and sort work below does not block location updates.
        synchronized (lock) {
            // Selections are 1-based. A selection of 0, a negative one, or one past the current
            // list yields null, and no reply is sent.
            if (objectIndex < 0 || objectIndex >= trackedObjects.size())
                return null;
            
            trackedObject = (TrackedObject)trackedObjects.get(objectIndex);
            Iterator iter = trackedObject.mMacList.iterator(); 
            while (iter.hasNext()) {
                String objectMac = (String)iter.next(); 
                DeviceLocation devLoc =
                    (DeviceLocation)tagLocations.get(objectMac);
                // MACs that have not reported a location yet are left out. If none of the object's
                // MACs have a location, the reply ends in ":Not Found".
                if (devLoc != null)
                    trackedObjectLocationByMac.put(objectMac, devLoc);
            }
        }
        
        System.out.println("Request for: " + trackedObject.mName);
    
        // Iterate over trackedObjectLocationByMac and compute all distances
        // to the finder.  We need to sort all the tracked object's MACs
        // by their distance to the finder.  I use a hashmap to actually sort
        // the ArrayList
        final HashMap trackedDistances = new HashMap();
        
        Iterator iter = trackedObjectLocationByMac.values().iterator();
        while (iter.hasNext()) {
            DeviceLocation trackedObjectLocation = (DeviceLocation)iter.next();
            // Squared distances order devices the same way as real distances without a square
            // root. For example, a finder at (10, 20) and a device at (13, 24) give 9 + 16 = 25. A
            // device on another map, or one without coordinates, gets Double.MAX_VALUE, so it
            // sorts last but can still be listed.
            double squaredDist = getDistance(trackedObjectLocation,
                pushButtonLocationOfSelectedTag);
            String mac = trackedObjectLocation.getMAC();
            System.out.println("MAC: " + mac + " dist: " + squaredDist);
            // MACs that appear more than once in a target's list collapse into one entry here.
            trackedDistances.put(trackedObjectLocation.getMAC(), 
                    new Double(squaredDist));
        }
                
        // This list holds MAC strings, sorted next by their distance to the finder.
        final ArrayList trackedObjectLocations = 
            new ArrayList(trackedDistances.keySet());
        
        // Equal distances return 0, and Collections.sort is stable, so ties keep the key order of
        // the HashMap, which is unspecified.
        Collections.sort(trackedObjectLocations, new Comparator() {
            
            // Orders MACs by ascending distance to the finder
            public int compare(Object macObj1, Object macObj2) {
                String mac1 = (String)macObj1;
                String mac2 = (String)macObj2;
                // Every MAC in the list was taken from trackedDistances' key set, so these lookups
                // never return null.
                double dist1 = ((Double)trackedDistances.get(mac1)).doubleValue();
                double dist2 = ((Double)trackedDistances.get(mac2)).doubleValue();
                
                if (dist1 < dist2) {
                    return -1;
                } else if (dist1 > dist2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        
        // The reply has the form name:zone/map zone/map, with the name cut to 4 characters, the
        // zone to 8 and the map to 6. For example, "Nurses" in zone "Ward 12 East" on map
        // "Floor2B" gives "Nurs:Ward 12 /Floor2".
        StringBuffer sb = new StringBuffer(substringStart(trackedObject.mName, 4));
            
        if (trackedObjectLocations.size() > 0) {
            String mac1 = (String)trackedObjectLocations.get(0);
            System.out.println("MAC1: " + mac1);
            DeviceLocation deviceLocation1 = 
                (DeviceLocation)trackedObjectLocationByMac.get(mac1);
            
            sb.append(":");
            appendLocation(sb, deviceLocation1);
            
            // At most the two nearest devices are reported. If only one device is located, one
            // location is appended.
            if (trackedObjectLocations.size() > 1) {
                String mac2 = (String)trackedObjectLocations.get(1);
                System.out.println("MAC2: " + mac2);
                DeviceLocation deviceLocation2 = 
                    (DeviceLocation)trackedObjectLocationByMac.get(mac2);
                
                sb.append(" ");
                appendLocation(sb, deviceLocation2);
            }
        } else {
            sb.append(":Not Found");
        }
        
        return sb.toString();
    }
 
    /**
     * Sends menu items to the given device.
     */
    static void sendMenu(String mac, String[] items) {
        StringBuffer buf = new StringBuffer("mdm ");
        // At least one item must be passed, since items[0] is read without a check. Items are
        // joined with ':', which is why target names have ':' replaced with '_'.
        buf.append(items[0]);
        for (int i = 1; i < items.length; i++) {
            buf.append(':');
            buf.append(items[i]);
        }
        
        try {
            // A failed send is only logged, so the remaining finder tags still get their menus.
            eng.sendCommand(mac, buf.toString());
        } catch (EngineException e) {
            System.err.println(e);
        }
    }
    
    /**
     * Sends a text message to the device.
     */
    static void sendMessage(String mac, String msg) {
        try {
            eng.sendCommand(mac, "mdi " + msg);
        } catch (EngineException e) {
            System.err.println(e);
        }
    }
    
    /**
     * Check whether T301B prefix.
     */
    static boolean isT301B(String mac) {
        // This prefix is longer than the T301 prefix, so every MAC matching here also matches
        // isT301. classifyDevice therefore tests this one first. The match is case-sensitive and
        // expects colon-separated MACs.
        return mac.startsWith("00:18:8E:20");
    }   
    
    /**
     * Check whether T301 prefix.
     */
    static boolean isT301(String mac) {
        return mac.startsWith("00:18:8E");
    }   
    
    /**
     * Detect whether the device actually has button-menumanagement capability.
     * @param mac Device MAC address
     * @return <code>true</code> if the device has button-menumanagement
     * capabilities, <code>false</code> otherwise.
     */
    private static boolean hasMenuCapability(String mac) {
        EConnection conn = getConnection();
        
        EMsg msg = new EMsg();
        msg.add("mac", mac);
        
        try {
            EMsg res = conn.call("/epe/cfg/taggetcapabilities", msg).getFirst();
            String[] caps = res.getStrings("capability", null);
            // A missing capability list, or a failed call, counts as no menu capability, and the
            // device is simply not used as a finder.
            if (caps != null) {
                for (int i = 0; i < caps.length; i++)
                    if (caps[i].equals("menu"))
                        return true;
            }
            return false;
        } catch (EException e) {
            System.err.println(e);
            return false;
        }
    }
    
    /**
     * A tag group defined in the engine and the MACs of its tags.
     */
    static class TagGroup {
        
        /** CONSTRUCTORS **/
        TagGroup(String name) {
            mName = name;
            mMacs = new ArrayList();
        }
        
        /** MEMBER VARIABLES **/
        final String mName;
        final ArrayList mMacs;
    }
    
    /**
     * Obtain the tag groups from the engine.
     */
    private static ArrayList getTagGroups() throws EException {
        EConnection conn = getConnection();

        EResponse tagGroupListResponse = conn.call("/epe/cfg/taggrouplist");
        ArrayList tagGroups = new ArrayList(); 
        
        EMsg[] tagGroupMsgs = tagGroupListResponse.get();
        for (int i = 0; i < tagGroupMsgs.length; i++) {
            EMsg tagGroupMsg = tagGroupMsgs[i];
            String name = tagGroupMsg.get("name");
            Long tagGroupId = tagGroupMsg.getLong("taggroupid");
            
            TagGroup result = new TagGroup(name);
            
            EMsg param = new EMsg();
            param.add("taggroupid", tagGroupId.longValue());
            
            EResponse response = conn.call("/epe/pos/taglist", param);
            EMsg[] tags = response.get();
            
            for (int j = 0; j < tags.length; j++) {
                String mac = tags[j].get("mac");
                result.mMacs.add(mac);
            }
            
            tagGroups.add(result);
        }

        // Sort the tag groups in order of:
        // - tag group size (largest groups first)
        Collections.sort(tagGroups, new Comparator() {
            public int compare(Object tg1Obj, Object tg2Obj) {
                TagGroup tg1 = (TagGroup)tg1Obj;
                TagGroup tg2 = (TagGroup)tg2Obj;
                
                int size1 = tg1.mMacs.size();
                int size2 = tg2.mMacs.size();

                // Sort groups in descending order (largest first)
                if (size1 > size2)
                    return -1;
                 else if (size1 < size2)
                    return 1;
                 else
                     return 0;
            }
        });        
        
        return tagGroups;
    }    
    
    static private final int MAX_TRACKED_TARGETS = 7;

    /**
     * This function is called at startup as well as whenever devices or tag 
     * groups change.  The tracking strategy works as follows:  First, the 
     * engine is queried to find out what tag groups the user has defined.  
     * Second, the engine is queried for the list of devices, and those with
     * menu capability are picked as finders.  Third, each tag group becomes
     * one tracking target.  Finally, if there are fewer groups than the 
     * maximum permitted, devices are added as tracking targets until the 
     * list contains the maximum permitted.  The resulting menu is sent to 
     * all finders.
     */
    private static void updateTrackedObjects() 
            throws EngineException, EException {
        ArrayList tagGroups = getTagGroups();

        // Find a list of all device tags having menu capability that could 
        // serve as the menu
        List deviceList = eng.findDevices();
        final Set displayTags = new HashSet();

        Iterator iter = deviceList.iterator();
        while (iter.hasNext()) {
            DeviceLocation loc = (DeviceLocation)iter.next();
            String mac = loc.getMAC();

            // The capability query costs one engine call per device, so it is made only for MACs
            // with the T301B prefix.
            if (isT301B(mac)) {
                if (hasMenuCapability(mac)) {
                    displayTags.add(mac);
                }
            }
        }
        
        // Sort the devices in order of:
        //      - display capability (tags with button menu are first)
        //      - other T301B tags
        //      - other T301 tags
        //      - all remaining devices
        Collections.sort(deviceList, new Comparator() {
            
            private int classifyDevice(String mac) {
                if (displayTags.contains(mac))
                    return 1;
                else if (isT301B(mac))
                    return 2;
                else if (isT301(mac))
                    return 3;
                else
                    return 4;
            }
            
            public int compare(Object d1Obj, Object d2Obj) {
                DeviceLocation d1 = (DeviceLocation)d1Obj;
                DeviceLocation d2 = (DeviceLocation)d2Obj;
                
                String mac1 = d1.getMAC();
                String mac2 = d2.getMAC();

                int id1 = classifyDevice(mac1);   
                int id2 = classifyDevice(mac2);
                
                // Classes range from 1 to 4, so the subtraction cannot overflow.
                return id1 - id2;
            }
        });
            
        // Combine all found groups and devices
        ArrayList combinedTargets = 
            new ArrayList(MAX_TRACKED_TARGETS);
        
        Iterator groupIter = tagGroups.iterator();
        Iterator deviceIter = deviceList.iterator();
        
        int numTargetsAdded = 0;
        // Groups fill the slots first, then devices in sorted order. For example, 3 groups and 10
        // devices give the 3 groups plus the first 4 devices, 7 targets in all.
        while (numTargetsAdded < MAX_TRACKED_TARGETS) {
            TrackedObject tgt;
            if (groupIter.hasNext()) {
                TagGroup group = (TagGroup)groupIter.next();
                
                String groupName = group.mName;
                String trackedObjectName;
                if (groupName == null || groupName.equals("")) {
                    // An unnamed group is named after its slot, for example "group2" for the third
                    // target.
                    trackedObjectName = "group" + numTargetsAdded;
                } else {
                    // A ':' in a name would split the menu item, since ':' separates items in the
                    // "mdm" command.
                    trackedObjectName = groupName.replace(':', '_');
                }
                tgt = new TrackedObject(trackedObjectName);    
                tgt.mMacList.addAll(group.mMacs);
            } else if (deviceIter.hasNext()) {
                DeviceLocation deviceLoc = (DeviceLocation)deviceIter.next();
                String deviceName = deviceLoc.getName();
                String mac = deviceLoc.getMAC();
                String trackedObjectName;
                if (deviceName == null || deviceName.equals(""))  {
                    trackedObjectName = mac.replace(':', '_');
                } else {
                    trackedObjectName = deviceName.replace(':', '_');
                }
                tgt = new TrackedObject(trackedObjectName); 
                tgt.mMacList.add(mac);
            } else {
                // Groups are exhausted and there are no more devices
                break;
            }
            
            System.out.println("Tracked object: " + tgt);

            combinedTargets.add(tgt);
            ++numTargetsAdded;
        }
        
        // Generate all menu items for the combined targets array
        String[] items = 
            new String[combinedTargets.size()];
        
        for (int i = 0; i < combinedTargets.size(); i++) {
            TrackedObject target = 
                (TrackedObject)combinedTargets.get(i);
            // The end of the name is kept, so up to 15 characters follow "Find ". For example,
            // "Emergency Department" becomes "ency Department".
            String name = substringEnd(target.mName, 15);
            items[i] = "Find " + name;
            System.out.println("Menu item: " + name);
        }
        
        // Set the menu items on all displays
        iter = displayTags.iterator();
        while (iter.hasNext()) {
            String mac = (String)iter.next();
            sendMenu(mac, items);
            System.out.println("Finder tag: " + mac);
        }

        // Update the trackedObjects
        synchronized (lock) {
            trackedObjects = combinedTargets;
        }
    }    

    /** 
     * Called when devices or tag groups change; rebuilds the tracked 
     * objects and the menus.
     */
    static void devicesOrGroupsChanged() {
        try {
            // Errors are only logged, so a failed rebuild leaves the application running with the
            // previous targets.
            updateTrackedObjects();
        } catch (EngineException e) {
            System.err.println(e);
        } catch (EException e) {
            System.err.println(e);
        }
    }
    
    /** Returns the id of an existing active MenuButton rule, or null */
    private static Long validRuleExists() {
        // Check whether the rule has already been created and, if so,
        // reuse it.
        EConnection conn = getConnection();
        EMsg param = new EMsg();
        param.add("label", RULE_LABEL);
        EResponse response;
        
        try {
            response = conn.call("/epe/eve/rulelist", param);
        } catch (EException e) {
            System.err.println(e);
            // A failed lookup is treated as no rule, so the caller goes on to create one.
            return null;
        }

        EMsg[] msgs = response.get();
        for (int i = 0; i < msgs.length; i++) {
            EMsg msg = msgs[i];
            String name = msg.get("name", "");
            String status = msg.get("status", "");
            
            // Both the name and the ACTIVE status must match. A rule with the same label but
            // another name, or one that is not active, is ignored, and a new rule is created.
            if (name.equals(RULE_NAME) && status.equals("ACTIVE")) {
                return msg.getLong("ruleid", null);
            }
        }
        
        return null;
    }

    /** Creates the MenuButton rule; returns the id of the new rule */
    private static long createMenuButtonRule() throws EException {
        // Rule doesn't exist, create it..
        EConnection conn = getConnection();
        
        EMsg param = new EMsg();
        param.add("name", RULE_NAME);
        param.add("label", RULE_LABEL);
        param.add("scanreason", DeviceLocation.EVENT_TYPE_MENU_SELECTION);
        EResponse response;
        
        response = conn.call("/epe/eve/rulecreate", param);
        return response.getFirst().getLong("ruleid");
    }

    private static long initMenuButtonRule() throws EException {
        Long ruleId = validRuleExists();
        if (ruleId != null)
            return ruleId.longValue();
        else
            return createMenuButtonRule();
    }
        
    /**
     * Runs the example.
     * @param args optional engine host as the first argument; defaults to
     * localhost.
     * @throws EngineException, EException, InterruptedException a serious
     * error occurred.
     */
    public static void main(String[] args) throws EngineException, EException,
        InterruptedException {
        if (args.length > 0)
            host = args[0];
        else
            host = "localhost";
        
        // The rule must exist before MenuSelectionListener is registered, because the listener is
        // registered with this rule id.
        long ruleHandlerId = initMenuButtonRule();
        
        // Open connection to the engine
        eng = new PositioningEngine(host, 8550, "admin", "admin");
 
        // Examples of adding handlers
        eng.addEventListener(new DeviceInfoChangedHandler(), 
                new long[] {}, null, true);
        eng.addEventListener(new MenuSelectionListener(), 
                new long[] { ruleHandlerId }, null, false);
        eng.addLocationListener(new LocationUpdateHandler());
 
        // Update the list of tags and tag groups for the first time just
        // after startup
        updateTrackedObjects();

        // Start tracking tags
        eng.startTracking();
        
        // Keep application alive forever
        while (true) {
            // Events arrive on listener callbacks. The process ends only through System.exit when
            // a connection closes.
            Thread.sleep(1000);
        }
    }
    
    /**
     * A named target that can be found, with the MACs of its tags.
     */
    static class TrackedObject {
    
        /** CONSTRUCTORS **/
        TrackedObject(String name) {
            mName = name;
            mMacList = new ArrayList();
        }

        /* Used for logging and debugging */
        public String toString() {
            return mName + ": " + mMacList.toString();
        }

        /** MEMBER VARIABLES **/
        final String mName;
        final ArrayList mMacList;
                
    };
   
    /** 
     * Recalculates the set of names to track when the device or tag group
     * information changes
     */ 
    static class DeviceInfoChangedHandler 
            extends AbstractEngineEventListener {
 
        public void newTagGroupChangedEvent(TagGroupEvent tagGroup) {
            devicesOrGroupsChanged();
        }

        public void newDeviceDeletedEvent(EngineEvent event, Device dev) {
            devicesOrGroupsChanged();
        }
        
        public void newDeviceInfoChangedEvent(DeviceInfoEvent event,
                Device dev) {
            devicesOrGroupsChanged();
        }
        
        public void connectionClosed(Exception reason) {
            // Engine shut down or network connection lost
            System.err.println("Connection closed: " + reason);
            // Every listener exits the process when its connection closes; nothing tries to
            // reconnect.
            System.exit(1);
        }

    }
    
    /**
     * Records current location of all recently-seen tags in tagLocations.
     */
    static class LocationUpdateHandler implements 
            IDeviceLocationListener {

        public void newDeviceLocation(DeviceLocation deviceLoc) {
            String mac = deviceLoc.getMAC();
            
            synchronized (lock) {
                // Each MAC keeps only its latest location. Entries are never removed, so a deleted
                // device keeps its last known location here.
                tagLocations.put(mac, deviceLoc);
            }
        }

        public void connectionClosed(Exception reason) {
            // Engine shut down or network connection lost
            System.err.println("Connection closed: " + reason);
            System.exit(1);
        }
        
    }
    
    /** 
     * The handler for menu selections used to find application.
     */
    static class MenuSelectionListener extends AbstractEngineEventListener {
 
        public void newScanEvent(ScanEvent scan, Device dev, 
                LocationEstimate push_button_location) {
            
            String mac = dev.getMAC();
            Integer menuItemSelectionNumber = scan.getMenuItemSelection();
            // Scan events that carry no menu selection are ignored.
            if (menuItemSelectionNumber == null) {
                return;
            }
            
            String selectionMessage = 
                getSelectionMessage(menuItemSelectionNumber.intValue(),
                        push_button_location);
            if (selectionMessage != null) {
                sendMessage(mac, selectionMessage);
            }
        }
        
        public void connectionClosed(Exception reason) {
            // Engine shut down or network connection lost
            System.err.println("Connection closed: " + reason);
            System.exit(1);
        }

    }
    
    
}
