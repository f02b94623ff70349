package com.sellenia.engine.sdk;

/**
 * Current location of a specific device.
 *
 */
public interface DeviceLocation {

    /** Get MAC address. */
    public String getMAC();

    /** Get Device tag id. */
    public Long getDeviceId();

    /** Get name. */
    public String getName();

    /** Get Timestamp for Location. */
    public long getTimeStamp();

    /** Location update was triggered by (likely) user
     * interaction (button push).
     */
    public final static int EVENT_TYPE_BUTTON = 1;

    /** Location update was triggered by (likely) event
     * indicating that device started to move.
     */
    public final static int EVENT_TYPE_MOTION_START = 2;

    /** Location update was triggered by a periodic timer.
     */
    public final static int EVENT_TYPE_PERIODIC = 3;

    /** Location update was triggered by a calibration event
     * (setting a fixed location).
     */
    public final static int EVENT_TYPE_CALIBRATE = 4;

    /** Location update was triggered by (likely) event
     * indicating that device stopped moving after some movement.
     */
    public final static int EVENT_TYPE_AFTER_MOTION = 5;

    /** Location update was triggered by (likely) two button push
     * user interaction.
     */
    public final static int EVENT_TYPE_BUTTON2 = 6;

    /** Location update was triggered by (likely) tamper alarm event.
     */
    public final static int EVENT_TYPE_TAMPER_ALARM = 7;

    /** Location update was triggered by (likely) three button push
     * user interaction.
     */
    public final static int EVENT_TYPE_BUTTON3 = 8;

    /** Location update was triggered by (likely) device charger status change
     * event indicating that charger status has changed.
     */
    public final static int EVENT_TYPE_CHARGER_STATUS = 9;

    /** Location update was triggered by (likely) safety switch status change
     * event indicating that safety switch status has changed.
     */
    public final static int EVENT_TYPE_SAFETY_SWITCH_STATUS = 10;

    /** Location update was triggered by (likely) low battery event.
     */
    public final static int EVENT_TYPE_LOW_BATTERY = 11;

    /** Location update was triggered by (likely) event
     * indicating that device has stopped moving.
     */
    public final static int EVENT_TYPE_MOTION_STAGNANT = 12;

    /** Location update was triggered by (likely) event
     * indicating that the user selected a menu item.
     */
    public final static int EVENT_TYPE_MENU_SELECTION = 13;

    /** Supplementary message which contains (approximate) location
     * but is not created by device.
     */
    public final static int EVENT_TYPE_SUPPLEMENTARY = 14;

    /**
     * Location update was triggered because a location beacon was detected for this device.
     */
    public final static int EVENT_TYPE_LOCATION_BEACON = 15;

    /**
     * Acknowledge of a priority message.
     */
    public final static int EVENT_TYPE_PRIORITY_MESSAGE_ACK = 16;

    /**
     * Reason for location update from network.
     */
    public final static int EVENT_TYPE_NETWORK = 20;

    /** No location update happen.
     */
    public final static int EVENT_TYPE_NONE = 0;


    /** Get numerical event type (one of the EVENT_TYPE_* value).
     * @see #getEventTypeString()
     */
    public int getEventType();
    /**
     * Text form of the same event as getEventType(). The codes defined above run from 0 to 16 and
     * then 20, leaving 17 to 19 unassigned, so code that matches event types should not assume the
     * range is contiguous.
     */
    public String getEventTypeString();

    /** Get X position in meters. */
    public Integer getX();

    /** Get Y position in meters. */
    public Integer getY();

    /** Get Model id for location. */
    public Long getModelId();

    /** Get Map id for location. */
    public Integer getMapId();

    /** Get Zone id for location. */
    public Integer getZoneId();

    /** Get Map name for location. */
    public String getMapName();

    /** Get Zone name for location. */
    public String getZoneName();

    /** Get location quality. */
    public Integer getQuality();

    /** Get Tag type, e.g. "Employee". */
    public String getType();

    /** Get battery level in percent. */
    public Integer getBatteryLevel();

    /** Current charging status of the device. */
    public boolean getChargingStatus();

    /** Current safety switch status of the device. */
    public boolean getSafetySwitchStatus();

    /**
     * Get the selected menu item index according to EVENT_TYPE_MENU_SELECTION.
     *
     * Menu item index will be null if current event does not contain selection.
     */
    public Integer getMenuItemSelection();



}
