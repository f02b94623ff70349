package com.sellenia.engine.sdk;

/**
 * Location of a device at one time.
 */
public interface Location {

    /** Current charging status of the device. */
    public boolean getChargingStatus();

    /** Get numerical event type (one of the DeviceLocation.EVENT_TYPE_* values). */
    public int getEventType();

    /** Get event type as text. */
    public String getEventTypeString();

    /** Get the selected menu item index, or null. */
    public Integer getMenuItemSelection();

    /** Get location quality. */
    public Integer getQuality();

    /** Current safety switch status of the device. */
    public boolean getSafetySwitchStatus();

    /** Get Timestamp for Location. */
    public long getTimeStamp();

    /** Get Zone id for location. */
    public Integer getZoneId();

    /** Get Zone name for location. */
    public String getZoneName();

    /** Get X position in meters. */
    public Integer getX();

    /** Get Y position in meters. */
    public Integer getY();

    /** Get Model id for location. */
    public Long getModelId();

    /** Get Map id for location. */
    public Integer getMapId();

    /** Get Map name for location. */
    public String getMapName();
}
