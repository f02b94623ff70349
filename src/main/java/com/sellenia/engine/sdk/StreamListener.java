/*
 * Subscribes to server streams over an EStreamConnection and routes each incoming response to one
 * of three consumers: a device location listener, a sensor measurement listener, or an EventHub.
 * Each static factory sets credentials and filter parameters on a fresh connection. A chain of
 * private constructors then stores the consumer and a stream path (null for position streams) and
 * registers the object with the connection. start records whether filtered positions may pass and
 * then connects, and stop closes the connection. newResponse and connectionClosed forward to
 * whichever consumer is non-null.
 */
package com.sellenia.engine.sdk;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.common.sdk.EResponse;
import com.sellenia.common.sdk.EStreamConnection;
import com.sellenia.common.sdk.IStreamListener;
import com.sellenia.engine.sdk.impl.EventHub;
import com.sellenia.engine.sdk.impl.ImplFactory;
import com.sellenia.engine.sdk.sensor.ISensorMeasurementListener;
import com.sellenia.engine.sdk.sensor.TemperatureMeasurement;

import java.io.IOException;

final class StreamListener
    implements IStreamListener
{

    /**
     * Position stream with no narrowing parameters; the device constructor passes no path, so
     * start uses the two-argument connect.
     */
    static final StreamListener createListener(
	IDeviceLocationListener listener, String host, int port,
	String username, String password)
    {
	EStreamConnection conn = new EStreamConnection(false);
	conn.setUserCredentials(username, password);
	// No need to add any parameters to conn
	return new StreamListener(listener, host, port, conn);
    }
    
    static final StreamListener createDeviceListener(IDeviceLocationListener listener, 
            String[] devices, String host, int port, String username, String password) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        // Adds one "mac" parameter per device; an empty array adds none, and a null array throws
        // NullPointerException.
        for (int i=0; i<devices.length; i++)
            conn.addRequestParameter("mac", devices[i]);
        return new StreamListener(listener, host, port, conn);
    }
    
    static final StreamListener createDeviceListener(IDeviceLocationListener listener, 
            Long[] tagGroupIds, String host, int port, String username, String password) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        // Each group id is sent as its decimal string, so 42L becomes "42"; a null element throws
        // NullPointerException on toString.
        for (int i=0; i<tagGroupIds.length; i++)
            conn.addRequestParameter("taggroupid", tagGroupIds[i].toString());
        return new StreamListener(listener, host, port, conn);
    }

    /**
     * Eight position reasons treated as button-like: createButtonListener requests them, and
     * handlePositionResponse delivers them even when filtering is off and the filter check failed.
     */
    static private final int[] s_buttonReasons = {
            DeviceLocation.EVENT_TYPE_BUTTON, DeviceLocation.EVENT_TYPE_BUTTON2,
            DeviceLocation.EVENT_TYPE_TAMPER_ALARM, DeviceLocation.EVENT_TYPE_BUTTON3,
            DeviceLocation.EVENT_TYPE_SAFETY_SWITCH_STATUS, DeviceLocation.EVENT_TYPE_MOTION_STAGNANT,
            DeviceLocation.EVENT_TYPE_MENU_SELECTION, DeviceLocation.EVENT_TYPE_PRIORITY_MESSAGE_ACK};
    
    static final StreamListener createButtonListener(IDeviceLocationListener listener, 
            String[] devices, String host, int port, String username, String password) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        // Every button reason is requested as a "scanreason" parameter; the mac list is optional,
        // so null devices leaves the stream limited by reason alone.
        for (int i=0; i<s_buttonReasons.length; i++)
            conn.addRequestParameter("scanreason", Integer.toString(s_buttonReasons[i]));
        if (devices != null)
            for (int i = 0; i < devices.length; i++)
                conn.addRequestParameter("mac", devices[i]);
        return new StreamListener(listener, host, port, conn);
    }
    
    static final StreamListener createZoneListener(IDeviceLocationListener listener, 
            int[] zoneIds, String host, int port, String username, String password) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        for (int i=0; i<zoneIds.length; i++)
            conn.addRequestParameter("zoneid", Integer.toString(zoneIds[i]));
        return new StreamListener(listener, host, port, conn);
    }
    
    static final StreamListener createEventListener(EventHub hub, 
            long[] ruleIds, String ruleLabel, String ruleClass, 
            String host, int port, String username, String password
    ) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        // All three filters are optional; a null argument adds no parameter of that kind.
        if (ruleIds != null)
            for (int i = 0; i < ruleIds.length; i++)
                conn.addRequestParameter("ruleid", Long.toString(ruleIds[i]));
        if (ruleLabel != null)
            conn.addRequestParameter("label", ruleLabel);
        if (ruleClass != null)
            conn.addRequestParameter("class", ruleClass);
        return new StreamListener(hub, host, port, conn);
    }

    static final StreamListener createSensorListener(
            ISensorMeasurementListener listener, String host, int port,
            String username, String password) {
        EStreamConnection conn = new EStreamConnection(false);
        conn.setUserCredentials(username, password);
        // Sensor streams take no filter parameters; the sensor constructor supplies
        // SENSOR_STREAM_PATH.
        return new StreamListener(listener, host, port, conn);
    }

    // Private constructors -- 

    private StreamListener(IDeviceLocationListener listener,
	    String host, int port, EStreamConnection conn)
    {
	// A null path makes start call connect without a path.
	this(listener, null, null, host, port, conn, null);
    }
    
    private StreamListener(ISensorMeasurementListener listener,
            String host, int port, EStreamConnection conn)
    {
        this(null, listener, null, host, port, conn, SENSOR_STREAM_PATH);
    }
    
    private StreamListener(EventHub hub,
            String host, int port, EStreamConnection conn)
    {
        this(null, null, hub, host, port, conn, EVENT_STREAM_PATH);
    }
    
    private StreamListener(IDeviceLocationListener listener,
            ISensorMeasurementListener sensListener, EventHub eventHandler, 
            String host, int port, EStreamConnection conn, String path)
    {
        mDeviceLocationListener = listener;
        mSensorMeasurementListener = sensListener;
        mEventHandler = eventHandler;
        mHost = host;
        mPort = port;
        mConn = conn;
        mPath = path;
        // Registers this object with the connection before any connect call.
        mConn.addListener(this);
    }

    
    void start(boolean allowFiltered) throws IOException {
        // The flag is stored before the connection is opened, because handlePositionResponse reads
        // it for every message.
        mAllowFiltered = allowFiltered;
        if (mPath != null)
            mConn.connect(mHost, mPort, mPath);
        else
            mConn.connect(mHost, mPort);
    }
    
    void stop() {
        mConn.close();
    }


    // IStreamListener interface --

    public void connectionClosed(Exception ex) {
        // Every non-null consumer receives the same exception.
        if (mDeviceLocationListener != null)
           mDeviceLocationListener.connectionClosed(ex);     
        if (mSensorMeasurementListener != null)
            mSensorMeasurementListener.connectionClosed(ex);
        if (mEventHandler != null)
            mEventHandler.connectionClosed(ex);
    }


    private boolean isButtonReason(int reason) {
        // Linear scan; with eight entries a lookup costs at most eight comparisons.
        for (int i = 0; i < s_buttonReasons.length; i++)
            if (reason == s_buttonReasons[i])
                return true;
        return false;
    }

    
    private final void handlePositionResponse(EResponse response) {
        EMsg[] msgs = response.get();
        for (int i = 0; i < msgs.length; i++) {
            EMsg msg = msgs[i];
            // Messages without "posreason" are skipped entirely.
            Integer posReasonValue = msg.getInt("posreason", null);
            if (posReasonValue != null) {
                int posReason = posReasonValue.intValue();
                // Delivered if filtering is allowed, if "posfilter" equals "PASS" (a missing field
                // reads as "" and fails), or if the reason is a button reason. For example, with
                // allowFiltered false and posfilter "FAIL", a BUTTON2 position is still delivered.
                if (mAllowFiltered || (msg.get("posfilter", "").equals("PASS")) || isButtonReason(posReason))
                    try {
                        // An EException while building or delivering the location drops only this
                        // message, and the loop moves on.
                        DeviceLocation loc = ImplFactory.createDeviceLocation(msg);
                        mDeviceLocationListener.newDeviceLocation(loc);
                    } catch (EException ex) {
                    }
            }
        }
    }
    
    private final void handleSensorMeasurementResponse(EResponse response) {
        EMsg[] msgs = response.get();
        for (int i = 0; i < msgs.length; i++) {
            EMsg msg = msgs[i];
            try {
                // The Device and the measurement are built from the same message; if either throws
                // EException, the message is skipped without notifying the listener.
                Device dev = new Device(msg);
                TemperatureMeasurement tempMeas = 
                    ImplFactory.createSensorMeasurement(msg);
                mSensorMeasurementListener.newTemperatureMeasurement(tempMeas, dev);
            } catch (EException e) {
            }
        }
    }


    public void newResponse(EResponse response) {
        // Dispatch depends on which consumer is set; each constructor fills at most one of the
        // three, so one handler runs for each response.
        if (mDeviceLocationListener != null)
            handlePositionResponse(response);
        if (mSensorMeasurementListener != null)
            handleSensorMeasurementResponse(response);
        if (mEventHandler != null)
            mEventHandler.handleEventResponse(response);
    }


    // Member variables -- 

    private static final String SENSOR_STREAM_PATH = "/epe/sensor/sensorstream";
    /**
     * Used only by event streams; position streams have no path.
     */
    private static final String EVENT_STREAM_PATH = "/epe/eve/eventstream";
    private final IDeviceLocationListener mDeviceLocationListener;
    private final ISensorMeasurementListener mSensorMeasurementListener;
    private final EventHub mEventHandler;
    private final String mHost;
    private final int mPort;
    private final EStreamConnection mConn;
    private final String mPath;
    /**
     * Not final because start sets it; it stays false until start is called.
     */
    private boolean mAllowFiltered;

}
