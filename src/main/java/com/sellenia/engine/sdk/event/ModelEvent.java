package com.sellenia.engine.sdk.event;

/**
 * The active model changed.
 */
public interface ModelEvent extends EngineEvent {

    /** Get id of the new active model. */
    public long getActiveModelId();
}
