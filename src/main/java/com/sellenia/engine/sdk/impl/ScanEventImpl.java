/*
 * Represents one device scan report as an engine event. The constructor reads scan time and reason
 * without a default. It reads menu item, battery level, charging and safety switch as optional
 * keys, and also builds the device and a location estimate. callListener hands the device and
 * estimate first to the generic newEvent callback and then to newScanEvent.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.event.IEngineEventListener;
import com.sellenia.engine.sdk.event.LocationEstimate;
import com.sellenia.engine.sdk.event.ScanEvent;

class ScanEventImpl extends EngineEventImpl implements ScanEvent {

    private final Device mDevice;
    private final LocationEstimate mLocation;
    private final long mTimeStamp;
    private final int mScanReason;
    private final boolean mChargingStatus;
    private final boolean mSafetySwitchStatus;
    private final Integer mMenuItem;
    private final Integer mBatteryLevel;

    public ScanEventImpl(EMsg msg) throws EException {
        super(msg);
        mDevice = new Device(msg);
        // Unlike the map and zone events, the estimate comes from LocationEstimateImpl's static
        // parser rather than a local one.
        mLocation = LocationEstimateImpl.parseLocation(msg);
        mTimeStamp = msg.getLong("postime");
        mScanReason = msg.getInt("posreason");
        mMenuItem = msg.getInt("menuitem", null);
        mBatteryLevel = msg.getInt("batterylevel", null);
        String charging = msg.get("charging", null);
        String safetySwitch = msg.get("safetyswitch", null);
        // Calling equals on the constant handles a missing key. A null value or any string other
        // than exactly "TRUE" or "ALARM" gives false.
        mChargingStatus = "TRUE".equals(charging);
        mSafetySwitchStatus = "ALARM".equals(safetySwitch);
    }

    @Override
    public String getScanReasonString() {
        return DeviceLocationImpl.getReasonString(mScanReason);
    }

    @Override
    public int getScanReason() {
        return mScanReason;
    }

    @Override
    public boolean getChargingStatus() {
        return mChargingStatus;
    }

    /**
     * May be null, because batterylevel is read with a null default.
     */
    @Override
    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public Integer getMenuItemSelection() {
        return mMenuItem;
    }

    @Override
    public boolean getSafetySwitchStatus() {
        return mSafetySwitchStatus;
    }

    @Override
    public long getScanTime() {
        return mTimeStamp;
    }

    @Override
    protected void callListener(IEngineEventListener listener) {
        listener.newEvent(this, mDevice, mLocation);
        listener.newScanEvent(this, mDevice, mLocation);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + "postime=" + mTimeStamp + " scanreason=" + mScanReason + " charging="
                + mChargingStatus + " safetyswitch=" + mSafetySwitchStatus + " menuitem=" + mMenuItem
                + " battery=" + mBatteryLevel + "]";
    }
}
