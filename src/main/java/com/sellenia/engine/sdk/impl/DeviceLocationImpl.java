/*
 * Builds an immutable snapshot of one device's reported position and status from a message,
 * reading the device identity through Device and every other field once in the constructor.
 * Optional fields stay null when absent, while the timestamp and reason code fall back to 0.
 * getReasonString turns the reason code into a readable name, and both getEventTypeString and
 * toString use it.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.Location;

class DeviceLocationImpl implements Location, DeviceLocation {

    DeviceLocationImpl (EMsg msg) throws EException {
        // Unlike the event classes, the device comes from the Device(EMsg) constructor rather than
        // from separate mac, name and type reads.
        mDevice = new Device(msg);
        // A missing "postime" yields the default 0, which is then unboxed into the primitive
        // field; the same holds for "posreason" below.
        mTimeStamp = msg.getLong("postime", new Long(0));
        mEventType = msg.getInt("posreason", new Integer(0));
        // Position fields have null defaults, so a message without coordinates gives null getters
        // rather than zeros.
        mX = msg.getInt("posx", null);
        mY = msg.getInt("posy", null);
        mModelId = msg.getLong("posmodelid", null);
        mMapId = msg.getInt("posmapid", null);
        mZoneId = msg.getInt("poszoneid", null);
        mMapName = msg.get("posmapname", null);
        mZoneName = msg.get("poszonename", null);
        mQuality = msg.getInt("posquality", null);
        // The battery level is read from "battery" first and from "batterylevel" only when that is
        // absent; for example, a message with only batterylevel=40 gives 40, and one with both
        // fields takes the "battery" value.
        Integer battery = msg.getInt("battery", null);
        if (battery == null) {
            battery = msg.getInt("batterylevel", null);
        }
        mBatteryLevel = battery;
        String charging = msg.get("charging", null);
        String safetySwitch = msg.get("safetyswitch", null);
        // Both flags are true only for one exact, case-sensitive value: "TRUE" for charging and
        // "ALARM" for the safety switch; absence or any other text gives false.
        mChargingStatus = (charging!=null && charging.equals("TRUE"));
        mSafetySwitchStatus = (safetySwitch!=null && safetySwitch.equals("ALARM"));
        mMenuItem = msg.getInt("menuitem", null);
    }

    public String getMAC() {
        return mDevice.getMAC();
    }

    public Long getDeviceId() {
        return mDevice.getId();
    }

    public String getName() {
        return mDevice.getName();
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public int getEventType() {
        return mEventType;
    }

    public Integer getX() {
        return mX;
    }

    public Integer getY() {
        return mY;
    }

    public Long getModelId() {
        return mModelId;
    }

    public Integer getMapId() {
        return mMapId;
    }

    public Integer getZoneId() {
        return mZoneId;
    }

    public String getMapName() {
        return mMapName;
    }

    public String getZoneName() {
        return mZoneName;
    }

    public Integer getQuality() {
        return mQuality;
    }

    public String getType() {
        return mDevice.getType();
    }


    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }


    public boolean getChargingStatus() {
        return mChargingStatus;
    }

    public boolean getSafetySwitchStatus() {
        return mSafetySwitchStatus;
    }

    public Integer getMenuItemSelection() {
        return mMenuItem;
    }

    /**
     * Maps a reason code to its display name using the EVENT_TYPE_ constants inherited from the
     * implemented interfaces; any code outside them returns "Unknown".
     */
    static String getReasonString(int reason)
    {
        switch (reason) {
            case EVENT_TYPE_NONE: return "None";
            case EVENT_TYPE_BUTTON: return "Button";
            case EVENT_TYPE_MOTION_START: return "MotionStart";
            case EVENT_TYPE_PERIODIC: return "Periodic";
            case EVENT_TYPE_CALIBRATE: return "Calibrate";
            case EVENT_TYPE_AFTER_MOTION: return "AfterMotion";
            case EVENT_TYPE_BUTTON2: return "Button2";
            case EVENT_TYPE_TAMPER_ALARM: return "TamperAlarm";
            case EVENT_TYPE_BUTTON3: return "Button3";
            case EVENT_TYPE_CHARGER_STATUS: return "ChargerStatus";
            case EVENT_TYPE_SAFETY_SWITCH_STATUS: return "SafetySwitchStatus";
            case EVENT_TYPE_LOW_BATTERY: return "LowBattery";
            case EVENT_TYPE_MOTION_STAGNANT: return "MotionStagnant";
            case EVENT_TYPE_MENU_SELECTION: return "MenuSelection";
            case EVENT_TYPE_SUPPLEMENTARY: return "Supplementary";
            case EVENT_TYPE_LOCATION_BEACON: return "LocationBeacon";
            case EVENT_TYPE_PRIORITY_MESSAGE_ACK: return "PriorityMessageAck";
            case EVENT_TYPE_NETWORK: return "Network";
            default: return "Unknown";
        }
    }


    public String getEventTypeString() {
        return getReasonString(mEventType);
    }

    /**
     * Fields print their raw values, so absent optional fields appear as "null" and the reason
     * appears by name rather than number.
     */
    public String toString()
    {
        return "[MAC="+mDevice.getMAC()+" name="+mDevice.getName()+" timestamp="+mTimeStamp+" " +
                "event="+getEventTypeString()+" x="+mX+" y="+mY+" modelid="+mModelId+" mapid="+mMapId+" zoneid="+mZoneId+
                " mapname="+mMapName+" zonename="+mZoneName+" quality="+mQuality+" type="+mDevice.getType()+
                " battery="+mBatteryLevel+" charging="+mChargingStatus+" safetyswitch="+mSafetySwitchStatus+" menuitem="+mMenuItem+"]";
    }


    private final Device mDevice;
    private final long mTimeStamp;
    private final int mEventType;
    private final Integer mX;
    private final Integer mY;
    private final Long mModelId;
    private final Integer mMapId;
    private final Integer mZoneId;
    private final String mMapName;
    private final String mZoneName;
    private final Integer mQuality;
    private final Integer mBatteryLevel;
    private final boolean mChargingStatus;
    private final boolean mSafetySwitchStatus;
    private final Integer mMenuItem;
}
