package com.sellenia.engine.sdk.event;

/**
 * Commands were sent to a device.
 */
public interface CommandsSentEvent extends EngineEvent {

    /** Whether the commands were sent successfully. */
    public boolean getSuccess();
}
