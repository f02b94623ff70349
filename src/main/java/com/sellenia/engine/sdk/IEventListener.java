package com.sellenia.engine.sdk;

/**
 * Implemented by client applications to receive engine events in the older form.
 *
 * @see com.sellenia.engine.sdk.event.IEngineEventListener
 */
public interface IEventListener {

    /** New event of any type. */
    public void newEvent(Event event);

    /** Connection to the engine closed; the cause is null when the stream ended. */
    public void connectionClosed(Exception ex);
}
