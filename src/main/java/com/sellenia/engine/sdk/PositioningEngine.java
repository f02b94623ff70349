package com.sellenia.engine.sdk;

import com.sellenia.common.sdk.EConnection;
import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.impl.EventHub;
import com.sellenia.engine.sdk.impl.ImplFactory;
import com.sellenia.engine.sdk.sensor.ISensorMeasurementListener;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This is the main interface for EPE tracking and control.
 * </p>
 */
public class PositioningEngine {

    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 8550;
    private static final String DEFAULT_USERNAME = "admin";
    /**
     * Default credentials for the no-argument constructor.
     */
    private static final String DEFAULT_PASSWORD = "admin";

    private final String mHost;
    private final int mPort;
    private final String mUserName;
    private final String mPassword;
    private final EventHub mEventHandler;
    private final EConnection mConn;
    /**
     * StreamListener instances. The list is fixed while tracking: add and remove throw
     * IllegalStateException when mIsTracking is set.
     */
    private final LinkedList mStreamListeners;
    /**
     * Read and written only in synchronized methods. It becomes true only after every stream
     * listener has started.
     */
    private boolean mIsTracking;
    private boolean mAllowFiltered;

    /** Creates an instance of PositioningEngine utilizing default values for host,
     *  port, username and password.
     */
    public PositioningEngine() {
        this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_USERNAME, DEFAULT_PASSWORD);
    }

    /** Creates an instance of PositioningEngine.
     *
     * @param host Host name of positioning server. e.g. "localhost"
     * @param port Port of positioning server. e.g. 8550
     * @param userName User name for authentication with positioning server.
     * @param password Password for authentication with positioning server.
     */
    public PositioningEngine(final String host, final int port, final String userName, final String password) {
        mHost = host;
        mPort = port;
        mUserName = userName;
        mPassword = password;
        mConn = new EConnection(mHost, mPort);
        // Credentials are set only when a user name is given. With a null user name, the password
        // is ignored.
        if (mUserName != null) {
            mConn.setUserCredentials(userName, password);
        }
        mStreamListeners = new LinkedList();
        mAllowFiltered = false;
        mEventHandler = new EventHub();
    }

    /**
     * Allows or disallows filtered locations to be sent to clients.
     *
     * Must be called before startTracking().
     *
     * @param allowFiltered Whether or not filtered locations can be sent to SDK clients.
     */
    public synchronized void allowFilteredLocations(final boolean allowFiltered) {
        // Read only when startTracking() starts the listeners. A change made while tracking takes
        // effect only after a stop and restart.
        mAllowFiltered = allowFiltered;
    }

    // throws exception if connection broken
    final EMsg[] call(final String reqpath) throws EngineException {
        return(call(reqpath, false));
    }

    /**
     * Returns null for an empty response, so callers must treat null as "no data". A connection
     * failure is reported separately as an EngineException wrapping the EException.
     */
    final EMsg[] call(final String reqpath, final boolean binary) throws EngineException {
        try {
            // Sent with an empty message array, meaning no request body.
            EResponse resp = mConn.call(reqpath, new EMsg[0], binary);
            if (resp.isEmpty()) {
                return null;
            }
            return(resp.get());
        }
        catch (EException ex) {
            throw new EngineException("connection to engine broken", ex);
        }
    }

    /**
     * Posts a single message and passes no binary flag. Empty and failing responses are
     * handled the same way as in the other call().
     */
    final EMsg[] call(final String reqpath, final EMsg postMsg) throws EngineException {
        try {
            EResponse resp = mConn.call(reqpath, postMsg);
            if (resp.isEmpty()) {
                return null;
            }
            return(resp.get());
        }
        catch (EException ex) {
            throw new EngineException("connection to engine broken", ex);
        }
    }

    private final Point2D.Double[] parsePolygon(final String polyData) throws EngineException {
        // The format is "x,y;x,y;..." in doubles. For example, "0,0;10,0;10,5" gives (0,0),
        // (10,0), (10,5). Fewer than three points is rejected, and so is a point with more or
        // fewer than two coordinates.
        String[] points = polyData.split(";");
        if (points.length < 3) {
            throw new EngineException("invalid polygon data (too few points)");
        }
        Point2D.Double[] poly = new Point2D.Double[points.length];
        for (int i = 0; i < points.length; i++) {
            String[] coords = points[i].split(",");
            if (coords.length != 2) {
                throw new EngineException("invalid polygon data (coord missing)");
            }
            double x;
            double y;
            try {
                x = Double.parseDouble(coords[0]);
                y = Double.parseDouble(coords[1]);
            }
            catch (NumberFormatException ex) {
                throw new EngineException("invalid polygon data (parse error)");
            }
            poly[i] = new Point2D.Double(x, y);
        }
        return poly;
    }

    /**
     * Lines are scanned in two passes. MAP lines come first, so a ZONE line may refer to a map
     * whose line arrives after it. Lines of other types are ignored. A zone naming an unknown map
     * fails the whole model.
     */
    private final Model buildModel(final long modelId, final String modelName, final EMsg[] lines) throws EngineException {
        // Insertion order keeps maps in the order their lines arrived, and Model preserves that
        // order.
        HashMap maps = new LinkedHashMap();
        for (int i = 0; i < lines.length; i++) {
            EMsg line = lines[i];
            if (line.getMsgType().equals("MAP")) {
                Integer mapid;
                String mapname;
                double scale;
                try {
                    mapid = line.getInt("mapid");
                    mapname = line.get("mapname");
                    // The scale arrives as a string. A non-numeric value raises
                    // NumberFormatException, which is mapped to EngineException below.
                    scale = Double.parseDouble(line.get("scale"));
                }
                catch (NumberFormatException ex) {
                    throw new EngineException("invalid map data", ex);
                }
                catch (EException ex) {
                    throw new EngineException("invalid map data", ex);
                }
                // A repeated mapid replaces the earlier map.
                maps.put(mapid, new ModelMap(this, modelId, mapid.intValue(), mapname, scale));
            }
        }
        for (int i = 0; i < lines.length; i++) {
            EMsg line = lines[i];
            if (line.getMsgType().equals("ZONE")) {
                Integer mapid;
                Integer zoneid;
                String zonename;
                Point2D.Double[] polygon;
                try {
                    zoneid = line.getInt("zoneid");
                    zonename = line.get("zonename");
                    mapid = line.getInt("mapid");
                    // parsePolygon throws EngineException itself, so it propagates past the
                    // EException handler.
                    polygon = parsePolygon(line.get("polygon"));
                }
                catch (EException ex) {
                    throw new EngineException("invalid zone data", ex);
                }
                ModelMap map = (ModelMap)maps.get(mapid);
                if (map == null) {
                    throw new EngineException("invalid zone data (map " + mapid + " missing)");
                }
                // A repeated zoneid within one map replaces the earlier zone.
                map.addZone(zoneid, new ModelZone(zoneid.intValue(), zonename, polygon));
            }
        }
        // The Model is built only after every map has all its zones.
        Model mod = new Model(modelId, modelName);
        for (Iterator it = maps.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            mod.addMap((Integer)entry.getKey(), (ModelMap)entry.getValue());
        }
        return mod;
    }

    /** Returns the current active model. */
    public Model getActiveModel() throws EngineException {
        // The loop runs at most three times. Only an empty browse result causes a retry, and each
        // retry re-reads the active model id. An empty active-model answer returns null at once.
        int retries = 3; // try up to 3 times to build a model before giving up
        while (retries-- > 0) {
            EMsg[] msgs = call("/epe/mod/modelgetactive");
            if (msgs == null) {
                return null;
            }
            long modelid;
            String modelname;
            try {
                modelid = msgs[0].getLong("modelid");
                modelname = msgs[0].get("name");
            }
            catch (EException ex) {
                throw new EngineException("invalid model data", ex);
            }
            msgs = call("/epe/mod/modelbrowse?modelid=" + modelid);
            if (msgs == null) {
                continue;
            }
            return buildModel(modelid, modelname, msgs);
        }
        // Reached when all three browse calls came back empty.
        return null;
    }

    /** Returns the model having with given id. */
    public Model getModelById(final long modelid) throws EngineException {
        // The id read from the response, not the argument, is used for browsing. Unlike
        // getActiveModel(), an empty answer at either step returns null without retrying.
        EMsg[] msgs = call("/epe/mod/modellist?modelid=" + modelid);
        if (msgs == null) {
            return null;
        }
        long newModelId;
        String modelName;
        try {
            newModelId = msgs[0].getLong("modelid");
            modelName = msgs[0].get("name");
        }
        catch (EException ex) {
            throw new EngineException("invalid model data", ex);
        }
        msgs = call("/epe/mod/modelbrowse?modelid=" + newModelId);
        if (msgs == null) {
            return null;
        }
        return buildModel(newModelId, modelName, msgs);
    }

    /**
     * Synchronized with startTracking() and stopTracking(), so checking the tracking state and
     * adding the listener happen atomically.
     */
    private final synchronized void addStreamListener(final StreamListener listener) {
        if (mIsTracking) {
            throw new IllegalStateException("can not add listener while tracking");
        }
        mStreamListeners.add(listener);
    }

    /**
     * Adds an {@link IDeviceLocationListener}
     *
     * <p>
     * Listener will be invoked for each location update
     * associated with any device (tag). See other
     * <code>add...Listener</code> methods in this class for
     * more selective listeners.
     * </p>
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IDeviceLocationListener}.
     */
    public void addLocationListener(final IDeviceLocationListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // Each call registers one more StreamListener, built from this engine's host, port and
        // credentials.
        addStreamListener(StreamListener.createListener(listener, mHost, mPort, mUserName, mPassword));
    }

    /**
     * Adds an {@link IDeviceLocationListener}
     *
     * <p>
     * Listener will be invoked for location updates of the given devices.
     * </p>
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IDeviceLocationListener}.
     * @param macs devices to track.
     */
    public void addLocationListener(final IDeviceLocationListener listener, final String[] macs) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // An empty array is rejected here, whereas in findDevices() an empty array means no
        // filter.
        if ((macs == null) || (macs.length == 0)) {
            throw new IllegalArgumentException("at least one MAC address required");
        }
        addStreamListener(StreamListener.createDeviceListener(listener, macs, mHost, mPort, mUserName, mPassword));
    }

    /**
     * Adds an {@link IDeviceLocationListener}
     *
     * <p>
     * Listener will be invoked for location updates of the given devices/tag groups.
     * </p>
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IDeviceLocationListener}.
     * @param tags devices/tag groups to track.
     */
    public void addLocationListener(final IDeviceLocationListener listener, final Long[] tags) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if ((tags == null) || (tags.length == 0)) {
            throw new IllegalArgumentException("at least one tag group required");
        }
        addStreamListener(StreamListener.createDeviceListener(listener, tags, mHost, mPort, mUserName, mPassword));

    }

    /**
     * Adds an {@link IDeviceLocationListener}
     *
     * <p>
     * Listener will be invoked for button device messages.
     * </p>
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IDeviceLocationListener}.
     * @param tags devices to track.
     */
    public void addButtonListener(final IDeviceLocationListener listener, final String[] tags) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // tags is passed on unchecked. Null and empty arrays are left to
        // StreamListener.createButtonListener.
        addStreamListener(StreamListener.createButtonListener(listener, tags, mHost, mPort, mUserName, mPassword));

    }

    /**
     * Adds an {@link IDeviceLocationListener}
     *
     * <p>
     * Listener will be invoked for device positioning updates
     * relating to the given zones.
     * </p>
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IDeviceLocationListener}.
     * @param zones zones to track.
     */
    public void addZoneListener(final IDeviceLocationListener listener, final int[] zones) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (zones == null || zones.length == 0) {
            throw new IllegalArgumentException("at least one zone id required");
        }
        addStreamListener(StreamListener.createZoneListener(listener, zones, mHost, mPort, mUserName, mPassword));
    }

    /**
     * Adds an {@link IEventListener} to receive events from the engine.
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IEventListener}.
     */
    public void addEventListener(final IEventListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // rule ids and label are null for default listener
        addStreamListener(StreamListener.createEventListener(mEventHandler, null, null, null, mHost, mPort, mUserName, mPassword));
        // Every call adds another stream feeding the shared mEventHandler, in addition to
        // registering the listener on it.
        mEventHandler.addDeprecatedListener(listener);
    }

    /**
     * Adds an {@link IEngineEventListener} to receive events from the engine.
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link IEngineEventListener}.
     */
    public void addEventListener(final IEngineEventListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // rule ids and label are null for default listener
        addStreamListener(StreamListener.createEventListener(mEventHandler, null, null, null, mHost, mPort, mUserName, mPassword));
        mEventHandler.addListener(listener);
    }

    /**
     * Adds an {@link IEventListener} to receive events from the engine.
     *
     * <p>
     * Events are selected according to specified rule ids and label.
     * At least one of rule ids and label must be given.
     * </p>
     *
     * @param listener Reference to an implementation of {@link IEventListener}.
     * @param ruleIds null, or list of rule ids for alarms, triggers, zones.
     * @param label null, or zone label, if zone provided.
     * @param deprecated true for deprecated look up, otherwise false.
     */
    public void addEventListener(final IEventListener listener, final long[] ruleIds, final String label, final boolean deprecated) {
        // Invalid parameters throw before anything is registered, so a failed call leaves both
        // lists unchanged.
        String driver = processEventListenerParameters(listener, ruleIds, label, deprecated);
        addStreamListener(StreamListener.createEventListener(mEventHandler, ruleIds, label, driver, mHost, mPort, mUserName, mPassword));
        mEventHandler.addDeprecatedListener(listener);
    }

    /**
     * Adds an {@link IEngineEventListener} to receive events from the engine.
     *
     * Events are selected according to specified rule ids and label.
     * At least one of rule ids and label must be given.
     *
     * @param listener Reference to an implementation of {@link IEngineEventListener}.
     * @param ruleIds null, or list of rule ids for alarms, triggers, zones.
     * @param label null, or zone label, if zone provided.
     * @param deprecated true for deprecated look up, otherwise false.
     */
    public void addEventListener(final IEngineEventListener listener, final long[] ruleIds, final String label, final boolean deprecated) {
        String driver = processEventListenerParameters(listener, ruleIds, label, deprecated);
        addStreamListener(StreamListener.createEventListener(mEventHandler, ruleIds, label, driver, mHost, mPort, mUserName, mPassword));
        mEventHandler.addListener(listener);
    }

    /**
     * Adds an {@link ISensorMeasurementListener} to receive sensor measurements from the engine.
     *
     * <b>Note:</b>Before any listener will be called, tracking has to
     * be activated by a call to {@link #startTracking()} after
     * all required listeners are added to the listener pool.
     *
     * @param listener Reference to an implementation of {@link ISensorMeasurementListener}.
     */
    public void addSensorMeasurementListener(final ISensorMeasurementListener listener) {
        // The listener is passed on without the null check the other add methods make.
        addStreamListener(StreamListener.createSensorListener(listener, mHost, mPort, mUserName, mPassword));
    }

    /**
     * Return driver for event listener.
     *
     * @param listener Reference to an event listener.
     * @param ruleIds List of rule ids for alarms, triggers, zones, must be non-null if <code>ruleLabel</code> is null.
     * @param ruleLabel Zone rule label must be non-null if <code>ruleIds</code> is null.
     * @param deprecated True for the "old" look up, otherwise false.
     */
    private String processEventListenerParameters(final Object listener, final long[] ruleIds, final String ruleLabel, final boolean deprecated) {
        // A null driver selects the default lookup. "system" selects the deprecated one.
        String driver = null;
        if (listener == null) {
            throw new NullPointerException();
        }
        // At least one filter is required. Either rule ids or a label alone is enough.
        if (ruleIds == null && ruleLabel == null) {
            throw new IllegalArgumentException("pRuleids and pRuleLabel must not both be null.");
        }
        if (deprecated) {
            driver = "system"; // use deprecated method
        }
        return driver;
    }

    /** Removes all previously added listeners. Only applicable in the stopped state. */
    public synchronized void removeAllListeners() {
        // Event-hub listeners are cleared as well, so both kinds must be added again before the
        // next startTracking().
        if (mIsTracking) {
            throw new IllegalStateException("can not remove listeners while tracking");
        }
        // remove engine event listeners
        mEventHandler.removeAllListeners();
        mStreamListeners.clear();
    }

    /** Starts tracking by connecting to the engine-server and waiting for device updates.*/
    public synchronized void startTracking() throws EngineException {
        // Calling this while already tracking does nothing.
        if (mIsTracking) {
            return;
        }
        IOException ioex = null;
        try {
            // Listeners start in the order they were added. The first IOException ends the loop,
            // leaving later listeners unstarted.
            Iterator it = mStreamListeners.iterator();
            while (it.hasNext()) {
                ((StreamListener)it.next()).start(mAllowFiltered);
            }
        }
        catch (IOException ex) {
            ioex = ex;
        }
        if (ioex == null) {
            mIsTracking = true;
            return;
        }
        // Rollback calls stop() on every listener, including ones that never started, so stop()
        // must tolerate a listener that was not started.
        Iterator it = mStreamListeners.iterator();
        while (it.hasNext()) {
            ((StreamListener)it.next()).stop();
        }
        // mIsTracking stays false, so a later call retries starting all listeners.
        throw new EngineException("connection could not be established", ioex);
    }

    /** 
     * Stops tracking by closing the connection to the engine-server. 
     * Tracking can be restarted by calling {@link #startTracking()}.
     */
    public synchronized void stopTracking() {
        // Calling this while not tracking does nothing.
        if (!mIsTracking) {
            return;
        }
        Iterator it = mStreamListeners.iterator();
        while (it.hasNext()) {
            ((StreamListener)it.next()).stop();
        }
        mIsTracking = false;
    }

    /**
     * An empty response gives the immutable Collections.EMPTY_LIST. Otherwise a mutable ArrayList
     * is returned. Lines that fail to parse are skipped, so the list may be shorter than the
     * response.
     */
    private final List doFindDevices(final String query) throws EngineException {
        EMsg[] lines = call(query);
        if (lines == null) {
            return Collections.EMPTY_LIST;
        }
        ArrayList list = new ArrayList(lines.length);
        for (int i = 0; i < lines.length; i++) {
            EMsg msg = lines[i];
            try {
                list.add(ImplFactory.createDeviceLocation(msg));
            }
            catch (EException ex) {
                // message not parsable, ignore
            }
        }
        return list;
    }

    /**
     * Returns the current location of all tracked devices.
     *
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevices() throws EngineException {
        // Same query as findDevices(null, null, null): no filters, fields posgood, type and user.
        return doFindDevices("/epe/pos/taglist?fields=posgood;type;user");
    }

    /**
     * Returns the location of specified devices.
     *
     * @param devices Array of device MAC strings.
     *
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevices(final String[] devices) throws EngineException {
        // No map or zone filter is applied.
        return findDevices(devices, null, null);
    }

    /**
     * Returns devices in specified maps.
     *
     * @param mapIds List of map ids.
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevicesByMapIds(final int[] mapIds) throws EngineException {
        return findDevices(null, mapIds, null);
    }

    /**
     * Returns devices in specified zones.
     *
     * @param zoneIds List of zone ids.
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevicesByZoneIds(final int[] zoneIds) throws EngineException {
        return findDevices(null, null, zoneIds);
    }

    /**
     * Returns the location of tracked devices.
     *
     * @param devices List of MAC strings. If <code>null</code> or an empty list is
     * passed, the effect is the same as if the value of <code>devices</code>
     * parameter is not given.
     * @param mapIds List of map ids. If <code>null</code> or an empty list is
     * passed, the effect is the same as if the value of <code>mapIds</code>
     * parameter is not given.
     * @param zoneIds List of zone ids. If <code>null</code> or an empty list is
     * passed, the effect is the same as if the value of <code>zoneIds</code>
     * parameter is not given.
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevices(final String[] devices, final int[] mapIds, final int[] zoneIds) throws EngineException {
        // Each id becomes a repeated parameter. For example, devices {"a","b"} with mapIds {3}
        // gives "...&mac=a&mac=b&mapid=3". Values are appended as they are, and null or empty
        // arrays add nothing.
        StringBuffer sb = new StringBuffer("/epe/pos/taglist?fields=posgood;type;user");
        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
                sb.append("&mac=");
                sb.append(devices[i]);
            }
        }
        if (mapIds != null) {
            for (int i = 0; i < mapIds.length; i++) {
                sb.append("&mapid=");
                sb.append(mapIds[i]);
            }
        }
        if (zoneIds != null) {
            for (int i = 0; i < zoneIds.length; i++) {
                sb.append("&zoneid=");
                sb.append(zoneIds[i]);
            }
        }
        return doFindDevices(sb.toString());
    }

    /**
     * Returns the location of tracked tags that match the given
     * taglist filters.
     *
     * @param filter Query string appended to the taglist request.
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevices(final String filter) throws EngineException {
        // The filter is appended raw after "&". Only posgood is requested, not type or user.
        return doFindDevices("/epe/pos/taglist?fields=posgood&" + filter);
    }

    /**
     * Returns the location of tags that in a specific tagmenu.
     *
     * @param tagmenu tag menu object
     * @return List of {@link DeviceLocation} objects.
     */
    public List findDevices(final TagMenu tagmenu) throws EngineException {
        // tagmenu must not be null. No fields parameter is sent.
        return doFindDevices("/epe/pos/taglist?tagmenuid=" + tagmenu.getId());
    }

    /**
     * Returns event history records from the server.
     *
     * Each parameter is optional; if <code>null</code> is passed, the
     * corresponding field is not added to the request.
     *
     * @param ruleids List of rule ids.
     * @param className Name of event class.
     * @param label Label for zone set.
     * @param tagids List of tag ids.
     * @param macs List of MAC addresses.
     * @param from Start time.
     * @param to End time.
     * @param within Time window mode.
     * @param eventTime Event time.
     * @param numLatest Maximum number of events to return.
     *
     * @return List of event objects.
     *
     */
    public List getEventHistory(final long[] ruleids, final String className, final String label, final long[] tagids, final String[] macs, final Date from, final Date to,
            final String within, final Long eventTime, final Integer numLatest) throws EngineException {
        // Only non-null parameters are added, and each array element becomes a repeated field.
        // Dates are sent as milliseconds since the epoch via getTime().
        EMsg msg = new EMsg("REQUEST");
        if (ruleids != null) {
            for (int i = 0; i < ruleids.length; ++i) {
                msg.add("ruleid", ruleids[i]);
            }
        }
        if (className != null) {
            msg.add("class", className);
        }
        if (label != null) {
            msg.add("label", label);
        }
        if (tagids != null) {
            for (int i = 0; i < tagids.length; ++i) {
                msg.add("tagid", tagids[i]);
            }
        }
        if (macs != null) {
            for (int i = 0; i < macs.length; ++i) {
                msg.add("mac", macs[i]);
            }
        }
        if (from != null) {
            msg.add("since", from.getTime());
        }
        if (to != null) {
            msg.add("until", to.getTime());
        }
        if (within != null) {
            msg.add("within", within);
        }
        if (eventTime != null) {
            msg.add("eventtime", eventTime.longValue());
        }
        if (numLatest != null) {
            msg.add("numlatest", numLatest.intValue());
        }
        EMsg[] lines = call("/epe/eve/historylist", msg);
        if (lines == null) {
            // Unlike doFindDevices(), an empty response here gives a new mutable list.
            return new ArrayList();
        }
        // return the list of events
        ArrayList list = new ArrayList(lines.length);
        for (int i = 0; i < lines.length; i++) {
            EMsg msg2 = lines[i];
            try {
                // Lines that fail to parse are skipped, so the list may be shorter than the
                // response.
                list.add(ImplFactory.createEvent(msg2));
            }
            catch (EException ex) {
                // message not parsable, ignore
            }
        }
        return list;
    }

    static final Long macToTagId(final String mac) {
        // Six hex fields are packed big-endian into the low 48 bits. For example,
        // "00:00:00:00:01:02" gives 0x0102 = 258. Any other field count returns null.
        String[] parts = mac.split(":");
        if (parts.length != 6) {
            return null;
        }
        try {
            // 256, so each field must be between 0 and 255.
            final long fieldLim = 1 << 8; // 2^8
            // parseInt accepts a sign and more than two digits. The range check below rejects
            // values such as "-1" or "100" (256).
            final long v0 = Integer.parseInt(parts[0], 16);
            final long v1 = Integer.parseInt(parts[1], 16);
            final long v2 = Integer.parseInt(parts[2], 16);
            final long v3 = Integer.parseInt(parts[3], 16);
            final long v4 = Integer.parseInt(parts[4], 16);
            final long v5 = Integer.parseInt(parts[5], 16);
            if (v0 < 0 || v0 > fieldLim-1
                || v1 < 0 || v1 > fieldLim-1
                || v2 < 0 || v2 > fieldLim-1
                || v3 < 0 || v3 > fieldLim-1
                || v4 < 0 || v4 > fieldLim-1
                || v5 < 0 || v5 > fieldLim-1) {
                return null;
            }
            // The shifts operate on long values. With at most 48 bits used, the id is never
            // negative.
            long id = (v0 << (5*8)) | (v1 << (4*8)) | (v2 << (3*8)) | (v3 << (2*8)) | (v4 << (1*8)) | v5;
            return new Long(id);
        }
        catch (NumberFormatException ex) {
            // Non-hex text in any field returns null instead of throwing.
            return null;
        }
    }

    /**
     * Sends a command to the tag with the given MAC address.
     */
    public void sendCommand(final String mac, final String command) throws EngineException {
        // An unparsable MAC is rejected before any request is sent.
        Long tagId = macToTagId(mac);
        if (tagId == null) {
            throw new EngineException("invalid MAC address: " + mac);
        }
        EMsg msg = new EMsg();
        msg.add("tagid", tagId.longValue());
        msg.add("cmd", command);
        // The response content is ignored. Only a connection failure is reported, as
        // EngineException.
        call("/epe/cfg/tagcommandadd", msg);
    }

}
