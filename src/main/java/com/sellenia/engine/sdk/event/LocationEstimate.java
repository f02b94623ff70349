package com.sellenia.engine.sdk.event;

/**
 * Location of a device that goes with an event.
 */
public interface LocationEstimate {

    /** Get X position in meters. */
    public int getX();

    /** Get Y position in meters. */
    public int getY();

    /** Get model id. */
    public long getModelId();

    /** Get map id. */
    public int getMapId();

    /** Get map name. */
    public String getMapName();

    /** Get zone id. */
    public int getZoneId();

    /** Get zone name. */
    public String getZoneName();

    /** Get location quality. */
    public int getQuality();
}
