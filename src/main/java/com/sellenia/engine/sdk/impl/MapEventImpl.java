/*
 * Wraps a map-entered or map-exited message as an engine event that carries the device, the map
 * and a location estimate, and routes it to a listener. The base constructor runs first so that
 * getEventType() is ready when the constructor and parseLocation choose between the current-map
 * keys (posmapid, posmapname) and the previous-map keys (oldmapid, oldmapname). Any event type
 * other than MAPENTERED is handled as an exit.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.MapEvent;

class MapEventImpl extends EngineEventImpl implements MapEvent {

    private final Device mDevice;
    private final int mMapId;
    private final String mMapName;
    private final LocationEstimate mLocation;

    MapEventImpl(EMsg msg) throws EException {
        super(msg);
        mDevice = new Device(msg);
        mLocation = parseLocation(msg);
        if (getEventType().equals("MAPENTERED")) {
            mMapId = msg.getInt("posmapid");
            mMapName = msg.get("posmapname", null);
        } else {
            mMapId = msg.getInt("oldmapid");
            mMapName = msg.get("oldmapname", null);
        }
    }

    /**
     * Any EException raised while reading location keys yields null, so the event is still built
     * without a position. When eventquality is present, the estimate is assembled field by field,
     * with -1 and an empty string in the zone slots and eventquality as its quality. Otherwise
     * LocationEstimateImpl reads the message itself.
     */
    private LocationEstimate parseLocation(EMsg msg) {
        try {
            if (getEventType().equals("MAPENTERED")) {
                if (msg.containsKey("eventquality")) {
                    return new LocationEstimateImpl(msg.getInt("posx"),
                            msg.getInt("posy"),
                            msg.getLong("posmodelid").longValue(),
                            msg.getInt("posmapid"),
                            msg.get("posmapname", null),
                            -1,
                            "",
                            msg.getInt("eventquality"));
                }
                return new LocationEstimateImpl(msg);
            } else {
                if (msg.containsKey("eventquality")) {
                    return new LocationEstimateImpl(msg.getInt("posx"),
                            msg.getInt("posy"),
                            msg.getLong("posmodelid").longValue(),
                            msg.getInt("oldmapid"),
                            msg.get("oldmapname", null),
                            -1,
                            "",
                            msg.getInt("eventquality"));
                }
                return new LocationEstimateImpl(msg);
            }
        } catch (EException ex) {
            return null;
        }
    }

    @Override
    protected void callListener(IEngineEventListener listener) {
        // The generic newEvent callback is always fired before the specific entered or exited
        // callback.
        listener.newEvent(this, mDevice, mLocation);
        if ("MAPENTERED".equals(getEventType())) {
            listener.newMapEnteredEvent(this, mDevice, mLocation);
        } else {
            listener.newMapExitedEvent(this, mDevice, mLocation);
        }
    }

    @Override
    public int getMapId() {
        return mMapId;
    }

    @Override
    public String getMapName() {
        return mMapName;
    }

    /**
     * Always reports 100, whatever eventquality the message carries.
     */
    @Override
    public int getEventQuality() {
        return 100;
    }

    @Override
    public long getMapChangeTime() {
        return getEventTime();
    }

    @Override
    public String toString() {
        return super.toString() + " [" + "mapid=" + mMapId + " mapname=" + mMapName + "]";
    }
}
