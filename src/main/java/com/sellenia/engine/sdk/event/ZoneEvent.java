package com.sellenia.engine.sdk.event;

/**
 * A device entered or left a zone.
 */
public interface ZoneEvent extends EngineEvent {

    /** Get quality of the event. */
    public int getEventQuality();

    /** Get time of the zone change. */
    public long getZoneChangeTime();

    /** Get id of the zone entered or left. */
    public int getZoneId();

    /** Get name of the zone entered or left. */
    public String getZoneName();
}
