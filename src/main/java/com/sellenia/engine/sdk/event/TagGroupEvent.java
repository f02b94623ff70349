package com.sellenia.engine.sdk.event;

/**
 * A tag group changed.
 */
public interface TagGroupEvent extends EngineEvent {

    /** Get the change, e.g. "create". */
    public String getTagGroupAction();

    /** Get tag group id. */
    public long getTagGroupId();
}
