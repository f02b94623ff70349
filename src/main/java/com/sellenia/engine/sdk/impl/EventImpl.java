/*
 * Builds the flat event handed to deprecated listeners, copying every field any event type may
 * carry, so the object-typed getters return null for fields the message lacks. The device exists
 * only when "mac" is present, and the location only when "posx" is present too; in that case
 * DeviceLocationImpl parses the same message again. Which field supplies the previous area id
 * depends on whether the event concerns a map or a zone.
 */
package com.sellenia.engine.sdk.impl;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;
import com.sellenia.engine.sdk.Device;
import com.sellenia.engine.sdk.Event;
import com.sellenia.engine.sdk.Location;

class EventImpl implements Event {

    EventImpl(EMsg msg) throws EException {
        // The rule id and event time have no defaults, unlike the optional fields read below.
        mRuleId = msg.getLong("ruleid");
        mEventTime = msg.getLong("eventtime");
        mEventType = msg.getMsgType();
        // For example, a message with mac and name but no posx gets a Device and a null Location;
        // one without mac gets neither, whatever position fields it has.
        if (msg.get("mac", null) != null) {
            mDevice = new Device(msg.get("mac", null), msg.get("name", null), msg.get("type", null));
            if (msg.getInt("posx", null) != null) {
                mLocation = new DeviceLocationImpl(msg);
            } else {
                mLocation = null;
            }
        } else {
            mDevice = null;
            mLocation = null;
        }
        mActiveModelId = msg.getLong("activemodelid", null);
        mBatteryLevel = msg.getInt("batterylevel", null);
        mSerialNumber = msg.get("serialnumber", null);
        mSwVersion = msg.get("swversion", null);
        mHwVersion = msg.get("hwversion", null);
        mWlanFirmware = msg.get("wlanfirmware", null);
        mTagGroupId = msg.getLong("taggroupid", null);
        mTagGroupAction = msg.get("action", null);
        // MAP events read "oldmapid", ZONE events read "oldzoneid", and every other type, site
        // events included, leaves the old area id null.
        if (mEventType.equals(EventHub.MAPENTERED) || mEventType.equals(EventHub.MAPEXITED))
        {
            mOldAreaId = msg.getLong("oldmapid", null);
        }
        else if (mEventType.equals(EventHub.ZONEENTERED) || mEventType.equals(EventHub.ZONEEXITED))
        {
            mOldAreaId = msg.getLong("oldzoneid", null);
        }
        else {
            mOldAreaId = null;
        }
    }

    public long getRuleId() {
        return mRuleId;
    }

    public long getEventTime() {
        return mEventTime;
    }

    public String getEventType() {
        return mEventType;
    }

    public Location getLocation() {
        return mLocation;
    }

    public Device getDevice() {
        return mDevice;
    }

    public Long getActiveModelId() {
        return mActiveModelId;
    }

    public Long getOldAreaId() {
        return mOldAreaId;
    }

    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public String getHwVersion() {
        return mHwVersion;
    }

    public String getWlanFirmware() {
        return mWlanFirmware;
    }

    public Long getTagGroupId() {
        return mTagGroupId;
    }

    public String getTagGroupAction() {
        return mTagGroupAction;
    }

    /**
     * Prefers the location text, which already includes MAC and name, then the device, and
     * otherwise just the rule and type.
     */
    public String toString() {
        if (mLocation != null) {
            return "Rule "+mRuleId+": event="+mEventType+" "+mLocation.toString();
        }
        else if (mDevice != null) {
            return "Rule "+mRuleId+": event="+mEventType+" "+mDevice.toString();
        }
        else {
            return "Rule "+mRuleId+": event="+mEventType;
        }
    }

    private final long mRuleId;

    private final long mEventTime;

    private final String mEventType;

    private final Location mLocation;

    private final Device mDevice;

    private final Long mActiveModelId;

    private final Long mOldAreaId;

    private final Integer mBatteryLevel;

    private final String mSerialNumber;

    private final String mSwVersion;

    private final String mHwVersion;

    private final String mWlanFirmware;

    private final Long mTagGroupId;

    private final String mTagGroupAction;
}
