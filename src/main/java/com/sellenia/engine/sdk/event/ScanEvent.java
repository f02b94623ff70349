package com.sellenia.engine.sdk.event;

/**
 * A device reported with a scan reason that a rule watches.
 */
public interface ScanEvent extends EngineEvent {

    /** Get the scan reason as text. */
    public String getScanReasonString();

    /** Get the scan reason (one of the DeviceLocation.EVENT_TYPE_* values). */
    public int getScanReason();

    /** Current charging status of the device. */
    public boolean getChargingStatus();

    /** Get battery level in percent, or null. */
    public Integer getBatteryLevel();

    /** Get the selected menu item index, or null. */
    public Integer getMenuItemSelection();

    /** Current safety switch status of the device. */
    public boolean getSafetySwitchStatus();

    /** Get time of the scan. */
    public long getScanTime();
}
