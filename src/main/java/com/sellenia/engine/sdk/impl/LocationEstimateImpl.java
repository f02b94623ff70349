/*
 * Holds an immutable position estimate, built either from a message or from explicit values.
 * parseLocation wraps the message constructor and turns an EException into null, so callers must
 * check for null instead of catching.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.LocationEstimate;

class LocationEstimateImpl implements LocationEstimate {

    static final LocationEstimate parseLocation(EMsg msg)
    {
        try {
            return new LocationEstimateImpl(msg);
        } catch (EException e) {
            return null;
        }
    }

    /**
     * The coordinates, model, map, zone and quality use the single-argument getters with no
     * fallback, while the map and zone names are optional and may be null.
     */
    LocationEstimateImpl(EMsg msg) throws EException
    {
        mX = msg.getInt("posx");
        mY = msg.getInt("posy");
        // Converted with longValue() because the getter returns an object while the field is a
        // primitive long.
        mModelId = msg.getLong("posmodelid").longValue();
        mMapId = msg.getInt("posmapid");
        mMapName = msg.get("posmapname", null);
        mZoneId = msg.getInt("poszoneid");
        mZoneName = msg.get("poszonename", null);
        mQuality = msg.getInt("posquality");
    }

    /**
     * Stores every value as given with no checks; the names may be null.
     */
    LocationEstimateImpl(int x, int y, long modelId, int mapId, String mapName, int zoneId, String zoneName, int quality) {
        mX = x;
        mY = y;
        mModelId = modelId;
        mMapId = mapId;
        mMapName = mapName;
        mZoneId = zoneId;
        mZoneName = zoneName;
        mQuality = quality;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public long getModelId() {
        return mModelId;
    }

    public int getMapId() {
        return mMapId;
    }

    public String getMapName() {
        return mMapName;
    }

    public int getZoneId() {
        return mZoneId;
    }

    public String getZoneName() {
        return mZoneName;
    }

    public int getQuality() {
        return mQuality;
    }

    public String toString()
    {
        return "[x="+mX+" y="+mY+" modelid="+mModelId+" mapid="+mMapId+
                " mapname="+mMapName+" zoneid="+mZoneId+" zonename="+mZoneName+" quality="+mQuality+"]";
    }

    private final int mX;
    private final int mY;
    private final long mModelId;
    private final int mMapId;
    private final String mMapName;
    private final int mZoneId;
    private final String mZoneName;
    private final int mQuality;
}
