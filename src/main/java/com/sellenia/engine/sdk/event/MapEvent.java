package com.sellenia.engine.sdk.event;

/**
 * A device entered or left a map.
 */
public interface MapEvent extends EngineEvent {

    /** Get id of the map entered or left. */
    public int getMapId();

    /** Get name of the map entered or left. */
    public String getMapName();

    /** Get quality of the event. */
    public int getEventQuality();

    /** Get time of the map change. */
    public long getMapChangeTime();
}
