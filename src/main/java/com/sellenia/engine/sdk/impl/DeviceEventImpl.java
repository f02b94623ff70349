/*
 * Base for events about a single device, built from the "mac", "name" and "type" fields; without a
 * MAC the device is null and listeners receive null.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.event.IEngineEventListener;

class DeviceEventImpl extends EngineEventImpl {

    DeviceEventImpl(EMsg msg) throws EException {
        super(msg);
        String mac = msg.get("mac", null);
        if (mac != null) {
            mDevice = new Device(mac, msg.get("name", null), msg.get("type", null));
        } else {
            mDevice = null;
        }
    }

    Device getDevice() {
        return mDevice;
    }

    /**
     * EventHub uses this class directly only for DEVICEDELETED; subclasses override this method so
     * they don't fire the deletion callback.
     */
    protected void callListener(IEngineEventListener l) {
        l.newEvent(this, mDevice, null);
        l.newDeviceDeletedEvent(this, mDevice);
    }

    private final Device mDevice;
}
