package com.sellenia.engine.sdk.event;

/**
 * Battery level of a device went low or high.
 */
public interface BatteryEvent extends EngineEvent {

    /** Get battery level in percent. */
    public int getBatteryLevel();
}
