package com.sellenia.engine.sdk.event;

/**
 * An event raised by the engine.
 */
public interface EngineEvent {

    /** Get id of the rule that raised the event, 0 for a system event. */
    public long getRuleId();

    /** Get time of the event. */
    public long getEventTime();

    /** Get event type, e.g. "SCAN". */
    public String getEventType();
}
