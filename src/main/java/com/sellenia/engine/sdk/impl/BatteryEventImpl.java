/*
 * Wraps a battery-level message as a device event and notifies each listener with the generic
 * callback followed by either the low or the high battery callback.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.event.BatteryEvent;
import com.sellenia.engine.sdk.event.IEngineEventListener;

class BatteryEventImpl extends DeviceEventImpl implements BatteryEvent {

    BatteryEventImpl(EMsg msg) throws EException {
        super(msg);
        mBatteryLevel = msg.getInt("batterylevel");
    }

    public int getBatteryLevel() {
        return mBatteryLevel.intValue();
    }

    /**
     * Any event type other than BATTERYLOW takes the high branch; EventHub builds this class only
     * for BATTERYLOW or BATTERYHIGH.
     */
    protected void callListener(IEngineEventListener l) {
        l.newEvent(this, getDevice(), null);
        if (EventHub.BATTERYLOW.equals(getEventType())) {
            l.newBatteryLowEvent(this, getDevice());
        } else {
            l.newBatteryHighEvent(this, getDevice());
        }
    }

    public String toString() {
        return super.toString() + " [battery="+mBatteryLevel+"]";
    }

    private final Integer mBatteryLevel;
}
