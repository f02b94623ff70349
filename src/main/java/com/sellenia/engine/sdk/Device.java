package com.sellenia.engine.sdk;

import com.sellenia.common.sdk.EException;
import com.sellenia.common.sdk.EMsg;

/**
 * Representation of a device, by MAC address.
 */
public class Device {

    private final String mMac;
    private final String mName;
    private final String mType;

    /** Creates {@link Device} of given mac address, name and type.
     * 
     * @param mac device MAC address
     * @param name device name
     * @param type device type
     */
    public Device(final String mac, final String name, final String type) {
        mMac = mac;
        mName = name;
        mType = type;
    }

    /**
     * Reads the fields from an engine message. "mac" is read with no fallback, while name and type
     * become null when the message lacks them.
     */
    public Device(final EMsg msg) throws EException {
        mMac = msg.get("mac");                
        mName = msg.get("name", null);
        mType = msg.get("type", null);
    }

    /** Returns device mac address. */
    public String getMAC() {
        return mMac;
    }

    /** Returns device tag id. */
    public Long getId() {
        // Recomputed from the MAC on every call. It is null unless the MAC has six colon-separated
        // hex fields, each between 0 and FF.
        return PositioningEngine.macToTagId(mMac);
    }

    /**
     * Returns Device name.
     * 
     * @return Device name.
     */
    public String getName() {
        return mName;
    }

    /** Returns device type. */
    public String getType() {
        return mType;
    }

    /** Returns human readable version. */
    public String toString() {
        return("[MAC=" + mMac + " name=" + mName + " type=" + mType + "]");
    }

}
