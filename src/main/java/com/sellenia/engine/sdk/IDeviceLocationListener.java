package com.sellenia.engine.sdk;

/**
 * Implemented by client applications to receive device location updates.
 */
public interface IDeviceLocationListener {

    /** New location of a device. */
    public void newDeviceLocation(DeviceLocation location);

    /** Connection to the engine closed; the cause is null when the stream ended. */
    public void connectionClosed(Exception ex);
}
