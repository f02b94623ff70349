package com.sellenia.engine.sdk.event;

/**
 * A device reported a temperature that a rule watches.
 */
public interface TemperatureEvent extends EngineEvent {

    /** Get the temperature. */
    public float getTemperature();
}
