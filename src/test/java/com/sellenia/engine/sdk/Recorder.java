/*
 * Implements each listener interface the tests register and turns every callback into one short
 * line of text in a blocking queue. A test thread can then wait for callbacks that arrive on the
 * SDK's own threads and compare them as strings. Only the fields the tests check go into a line,
 * and a close with a null exception reads as closed null.
 */
package com.sellenia.engine.sdk;

import static org.junit.Assert.assertNotNull;

import com.sellenia.engine.sdk.event.AbstractEngineEventListener;
import com.sellenia.engine.sdk.event.BatteryEvent;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.ScanEvent;
import com.sellenia.engine.sdk.event.TagGroupEvent;
import com.sellenia.engine.sdk.event.ZoneEvent;
import com.sellenia.engine.sdk.sensor.ISensorMeasurementListener;
import com.sellenia.engine.sdk.sensor.TemperatureMeasurement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listener of every kind that records each callback as one line, for the tests.
 */
class Recorder extends AbstractEngineEventListener
        implements IDeviceLocationListener, IEventListener, ISensorMeasurementListener {

    /**
     * A thread-safe queue, because callbacks add to it from event threads while the test thread
     * takes lines; package-visible so tests can check that it is empty or poll it without waiting.
     */
    final BlockingQueue<String> mCalls = new LinkedBlockingQueue<String>();

    /** The next callback, waiting up to 10 seconds. */
    String next() throws InterruptedException {
        // poll returns null after 10 seconds without a callback, and the assertion turns that into
        // a failure named no callback.
        String call = mCalls.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", call);
        return call;
    }

    public void newDeviceLocation(DeviceLocation loc) {
        mCalls.add("loc " + loc.getMAC() + " reason=" + loc.getEventType() + " x=" + loc.getX()
                + " zone=" + loc.getZoneId());
    }

    public void newEvent(Event event) {
        // Only the event type is recorded, giving lines such as old SCAN.
        mCalls.add("old " + event.getEventType());
    }

    public void newTemperatureMeasurement(TemperatureMeasurement tm, Device device) {
        mCalls.add("temp " + tm.getTemperature() + " " + device.getMAC() + " " + device.getName());
    }

    public void newScanEvent(ScanEvent eve, Device device, LocationEstimate loc) {
        mCalls.add("scan " + device.getMAC() + " reason=" + eve.getScanReason() + " zone=" + loc.getZoneId());
    }

    public void newZoneEnteredEvent(ZoneEvent eve, Device device, LocationEstimate loc) {
        mCalls.add("zoneentered " + device.getMAC() + " zone=" + eve.getZoneId());
    }

    public void newBatteryLowEvent(BatteryEvent eve, Device device) {
        mCalls.add("batterylow " + device.getMAC() + " level=" + eve.getBatteryLevel());
    }

    public void newTagGroupChangedEvent(TagGroupEvent eve) {
        mCalls.add("taggroupchanged " + eve.getTagGroupAction());
    }

    public void connectionClosed(Exception ex) {
        // Concatenating a null exception gives closed null, the text the tests expect after a
        // normal close.
        mCalls.add("closed " + ex);
    }
}
