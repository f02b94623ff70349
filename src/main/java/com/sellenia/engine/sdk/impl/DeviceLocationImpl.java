package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.DeviceLocation;
import com.sellenia.engine.sdk.Location;

/**
 * A device position read from one message. Position, map, zone and quality fields are optional and
 * stay null when absent. Only the time stamp and reason are primitives.
 */
class DeviceLocationImpl implements Location, DeviceLocation {

    DeviceLocationImpl (EMsg msg) throws EException {
        mDevice = new Device(msg);
        // A missing time stamp or reason defaults to 0, and reason 0 reads as "None".
        mTimeStamp = msg.getLong("postime", new Long(0));
        mEventType = msg.getInt("posreason", new Integer(0));
        mX = msg.getInt("posx", null);
        mY = msg.getInt("posy", null);
        mModelId = msg.getLong("posmodelid", null);
        mMapId = msg.getInt("posmapid", null);
        mZoneId = msg.getInt("poszoneid", null);
        mMapName = msg.get("posmapname", null);
        mZoneName = msg.get("poszonename", null);
        mQuality = msg.getInt("posquality", null);
        // The level may arrive as "battery" or "batterylevel". "battery" wins when both are
        // present, and the level is null when neither is.
        Integer battery = msg.getInt("battery", null);
        if (battery == null) {
            battery = msg.getInt("batterylevel", null);
        }
        mBatteryLevel = battery;
        String charging = msg.get("charging", null);
        String safetySwitch = msg.get("safetyswitch", null);
        // Only the exact string "TRUE" means charging, and only "ALARM" means the safety switch is
        // set. Any other or missing value gives false.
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
     * Maps a position reason code to a name. Codes 17 to 19, negatives and anything above 20 give
     * "Unknown". For example, 7 gives "TamperAlarm" and 20 gives "Network".
     */
    static String getReasonString(int reason)
    {
        switch (reason) {
            case 0: return "None";
            case 1: return "Button";
            case 2: return "MotionStart";
            case 3: return "Periodic";
            case 4: return "Calibrate";
            case 5: return "AfterMotion";
            case 6: return "Button2";
            case 7: return "TamperAlarm";
            case 8: return "Button3";
            case 9: return "ChargerStatus";
            case 10: return "SafetySwitchStatus";
            case 11: return "LowBattery";
            case 12: return "MotionStagnant";
            case 13: return "MenuSelection";
            case 14: return "Supplementary";
            case 15: return "LocationBeacon";
            case 16: return "PriorityMessageAck";
            case 20: return "Network";
            default: return "Unknown";
        }
    }


    public String getEventTypeString() {
        return getReasonString(mEventType);
    }

    public String toString()
    {
        // Null optional fields print as "null". The reason is printed by name, not by number.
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
