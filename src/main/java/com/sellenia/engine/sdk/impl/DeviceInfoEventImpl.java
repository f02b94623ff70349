/*
 * Wraps a device-info-changed message, copying the serial number and three version strings, each
 * null when its field is absent, and notifies listeners with the generic callback and then the
 * info-changed callback.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.DeviceInfoEvent;
import com.sellenia.engine.sdk.event.IEngineEventListener;

class DeviceInfoEventImpl extends DeviceEventImpl implements DeviceInfoEvent {

    DeviceInfoEventImpl(EMsg msg) throws EException {
        super(msg);
        mSerialNumber = msg.get("serialnumber", null);
        mSwVersion = msg.get("swversion", null);
        mHwVersion = msg.get("hwversion", null);
        mWlanFirmware = msg.get("wlanfirmware", null);
    }

    public String getHwVersion() {
        return mHwVersion;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public String getWlanFirmware() {
        return mWlanFirmware;
    }

    /**
     * Overrides the parent so listeners get the info-changed callback instead of the
     * device-deleted one.
     */
    protected void callListener(IEngineEventListener l) {
        l.newEvent(this, getDevice(), null);
        l.newDeviceInfoChangedEvent(this, getDevice());
    }

    /**
     * Absent fields print as "null" because string concatenation renders null references that way.
     */
    public String toString() {
        return super.toString()+" ["+
                " serial="+mSerialNumber+
                " SW version="+mSwVersion+
                " HW version="+mHwVersion+
                " WLAN firmware="+mWlanFirmware+
                "]";
    }

    private final String mSerialNumber;
    private final String mSwVersion;
    private final String mHwVersion;
    private final String mWlanFirmware;
}
