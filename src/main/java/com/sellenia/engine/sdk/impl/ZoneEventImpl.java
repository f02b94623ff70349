/*
 * Represents a device entering or leaving a zone as an engine event, with the zone, a location
 * estimate, an event quality and a time. The base constructor must run first because
 * getEventType() chooses between the current-zone keys for ZONEENTERED and the old-zone keys for
 * any other type. Quality prefers eventquality and falls back to posquality, and the time comes
 * from postime. callListener passes the device and estimate to newEvent and then to the entered or
 * exited callback.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.ZoneEvent;

class ZoneEventImpl extends EngineEventImpl implements ZoneEvent {

    private final Device mDevice;
    private final int mZoneId;
    private final String mZoneName;
    private final LocationEstimate mLocation;
    private final int mEventQuality;
    private final long mTimestamp;

    ZoneEventImpl(EMsg msg) throws EException {
        super(msg);
        mDevice = new Device(msg);
        if (getEventType().equals("ZONEENTERED")) {
            mZoneId = msg.getInt("poszoneid");
            mZoneName = msg.get("poszonename", null);
        } else {
            mZoneId = msg.getInt("oldzoneid");
            mZoneName = msg.get("oldzonename", null);
        }
        mLocation = parseLocation(msg);
        // For example, a message with eventquality 80 and posquality 60 reports 80, and without
        // eventquality it reports 60.
        if (msg.containsKey("eventquality")) {
            mEventQuality = msg.getInt("eventquality");
        } else {
            mEventQuality = msg.getInt("posquality");
        }
        mTimestamp = msg.getLong("postime");
    }

    /**
     * Any EException raised while reading location keys yields null, so the event is still built
     * without a position. With eventquality, the estimate is assembled from the pos coordinates
     * and map plus the zone that matches the event direction. Otherwise LocationEstimateImpl reads
     * the message itself.
     */
    private LocationEstimate parseLocation(EMsg msg) {
        try {
            if (getEventType().equals("ZONEENTERED")) {
                if (msg.containsKey("eventquality")) {
                    return new LocationEstimateImpl(msg.getInt("posx"),
                            msg.getInt("posy"),
                            msg.getLong("posmodelid").longValue(),
                            msg.getInt("posmapid"),
                            msg.get("posmapname", null),
                            msg.getInt("poszoneid"),
                            msg.get("poszonename", null),
                            msg.getInt("eventquality"));
                }
                return new LocationEstimateImpl(msg);
            } else {
                if (msg.containsKey("eventquality")) {
                    // Exits still take coordinates and map from the pos keys; only the zone comes
                    // from the old keys.
                    return new LocationEstimateImpl(msg.getInt("posx"),
                            msg.getInt("posy"),
                            msg.getLong("posmodelid").longValue(),
                            msg.getInt("posmapid"),
                            msg.get("posmapname", null),
                            msg.getInt("oldzoneid"),
                            msg.get("oldzonename", null),
                            msg.getInt("eventquality"));
                }
                return new LocationEstimateImpl(msg);
            }
        } catch (EException ex) {
            return null;
        }
    }

    @Override
    public int getEventQuality() {
        return mEventQuality;
    }

    @Override
    public long getZoneChangeTime() {
        return mTimestamp;
    }

    @Override
    public int getZoneId() {
        return mZoneId;
    }

    @Override
    public String getZoneName() {
        return mZoneName;
    }

    /**
     * The generic callback precedes the entered or exited one, and any type other than ZONEENTERED
     * is treated as an exit.
     */
    @Override
    protected void callListener(IEngineEventListener listener) {
        listener.newEvent(this, mDevice, mLocation);
        if ("ZONEENTERED".equals(getEventType())) {
            listener.newZoneEnteredEvent(this, mDevice, mLocation);
        } else {
            listener.newZoneExitedEvent(this, mDevice, mLocation);
        }
    }

    @Override
    public String toString() {
        return super.toString()
                + " ["
                + " zoneid=" + mZoneId
                + " zonename=" + mZoneName
                + " timestamp=" + mTimestamp
                + " quality=" + mEventQuality
                + "]";
    }
}
