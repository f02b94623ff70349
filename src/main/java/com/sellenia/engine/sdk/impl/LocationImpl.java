/*
 * Builds a fixed snapshot of a device position from one engine message. The constructor copies the
 * time, reason, zone, map, coordinates, model and quality keys into final fields, and the getters
 * only return them. Time and reason are read without a default. Every other key is read with a
 * null default, so those getters can return null. The charging and safety-switch strings become
 * booleans at construction, and the reason code is turned into text through DeviceLocationImpl's
 * shared lookup.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Location;

class LocationImpl implements Location {

    private final long mTimeStamp;
    private final int mEventType;
    private final Integer mZoneId;
    private final String mZoneName;
    private final Integer mQuality;
    private final Integer mX;
    private final Integer mY;
    private final Long mModelId;
    private final Integer mMapId;
    private final String mMapName;
    private final boolean mChargingStatus;
    private final boolean mSafetySwitchStatus;
    private final Integer mMenuItem;

    public LocationImpl(EMsg msg) throws EException {
        mTimeStamp = msg.getLong("postime");
        mEventType = msg.getInt("posreason");
        mZoneId = msg.getInt("poszoneid", null);
        mZoneName = msg.get("poszonename", null);
        mQuality = msg.getInt("posquality", null);
        mMenuItem = msg.getInt("menuitem", null);
        mX = msg.getInt("posx", null);
        mY = msg.getInt("posy", null);
        mModelId = msg.getLong("posmodelid", null);
        mMapId = msg.getInt("posmapid", null);
        mMapName = msg.get("posmapname", null);
        // The status flags are exact, case-sensitive string matches. Only "TRUE" marks charging
        // and only "ALARM" marks the safety switch, so a missing key, "true" or any other value
        // gives false.
        String charging = msg.get("charging", null);
        String safetySwitch = msg.get("safetyswitch", null);
        mChargingStatus = charging != null && charging.equals("TRUE");
        mSafetySwitchStatus = safetySwitch != null && safetySwitch.equals("ALARM");
    }

    public boolean getChargingStatus() {
        return mChargingStatus;
    }

    public int getEventType() {
        return mEventType;
    }

    /**
     * Uses the same reason lookup as the scan and temperature classes, so one code yields the same
     * text in all of them.
     */
    public String getEventTypeString() {
        return DeviceLocationImpl.getReasonString(mEventType);
    }

    public Integer getMenuItemSelection() {
        return mMenuItem;
    }

    public Integer getQuality() {
        return mQuality;
    }

    public boolean getSafetySwitchStatus() {
        return mSafetySwitchStatus;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public Integer getZoneId() {
        return mZoneId;
    }

    public String getZoneName() {
        return mZoneName;
    }

    @Override
    public Integer getX() {
        return mX;
    }

    @Override
    public Integer getY() {
        return mY;
    }

    @Override
    public Long getModelId() {
        return mModelId;
    }

    @Override
    public Integer getMapId() {
        return mMapId;
    }

    @Override
    public String getMapName() {
        return mMapName;
    }

    @Override
    public String toString() {
        // The coordinate, model and map fields are left out of this text.
        return super.toString() + " [timestamp=" + mTimeStamp + " scanreason=" + mEventType + " zoneid=" + mZoneId
                + " zonename=" + mZoneName + " quality=" + mQuality + " charging=" + mChargingStatus
                + " safetyswitch=" + mSafetySwitchStatus
                + " menuitem=" + mMenuItem
                + "]";
    }
}
