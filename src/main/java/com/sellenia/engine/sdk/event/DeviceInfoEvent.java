package com.sellenia.engine.sdk.event;

/**
 * Information of a device changed.
 */
public interface DeviceInfoEvent extends EngineEvent {

    /** Get hardware version. */
    public String getHwVersion();

    /** Get serial number. */
    public String getSerialNumber();

    /** Get software version. */
    public String getSwVersion();

    /** Get WLAN firmware version. */
    public String getWlanFirmware();
}
