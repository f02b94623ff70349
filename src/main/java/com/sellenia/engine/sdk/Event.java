package com.sellenia.engine.sdk;

/**
 * An engine event in the older form, with every field any event type can carry. The fields that
 * the event lacks are null.
 */
public interface Event {

    /** Get id of the rule that raised the event, 0 for a system event. */
    public long getRuleId();

    /** Get time of the event. */
    public long getEventTime();

    /** Get event type, e.g. "ZONEENTERED". */
    public String getEventType();

    /** Get location of the device, or null. */
    public Location getLocation();

    /** Get the device, or null. */
    public Device getDevice();

    /** Get the id of the active model, or null. */
    public Long getActiveModelId();

    /** Get the id of the map or zone left, or null. */
    public Long getOldAreaId();

    /** Get battery level in percent, or null. */
    public Integer getBatteryLevel();

    /** Get device serial number, or null. */
    public String getSerialNumber();

    /** Get device software version, or null. */
    public String getSwVersion();

    /** Get device hardware version, or null. */
    public String getHwVersion();

    /** Get device WLAN firmware version, or null. */
    public String getWlanFirmware();

    /** Get tag group id, or null. */
    public Long getTagGroupId();

    /** Get tag group action, or null. */
    public String getTagGroupAction();
}
